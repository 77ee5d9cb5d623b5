/*
 * Supplies a Bouncy Castle time-stamp token for an already computed hash, given a context.
 */
package uz.yt.cams.us.common.pki.provider;

import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;

public interface TimeStampTokenProvider {
    /**
     * Takes the digest and its algorithm name, and any failure is thrown as a checked Exception.
     */
    TimeStampToken get(Context context, byte[] hash, String hashAlg) throws Exception;
}
