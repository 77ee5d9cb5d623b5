package uz.yt.cams.us.common.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;

/**
 * Source of trusted root certificates.
 */
public interface TrustedCertificateProvider {
    /**
     * Returns the trusted roots that may have issued certificates of match's issuer, valid at its date.
     */
    X509Certificate[] get(Context context, CertificateMatch match) throws Exception;
}
