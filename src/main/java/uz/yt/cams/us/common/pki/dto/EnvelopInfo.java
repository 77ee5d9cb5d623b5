/*
 * Carries the fields of one parsed envelope from the constructor to the getters unchanged; the
 * byte arrays are stored and returned as given, not copied, so a change made through a getter
 * reaches the info itself.
 */
package uz.yt.cams.us.common.pki.dto;

import java.math.BigInteger;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Fields of an envelope written by DocumentEncrypter and read by DocumentDecrypter.getEnvelopInfo.
 */
public class EnvelopInfo {

    private final int version;
    private final X509CertificateHolder senderCertificate;
    /**
     * Serial number of the certificate the envelope is meant for; the tests compare it with
     * user2's certificate serial.
     */
    private final BigInteger recipientSerialNumber;
    private final byte[] seed;
    /**
     * The encrypted bytes, which lie in the envelope directly before the checksum; the tests use
     * both lengths to find them.
     */
    private final byte[] encrypted;
    private final byte[] checksum;

    public EnvelopInfo(final int version, final X509CertificateHolder senderCertificate, final BigInteger recipientSerialNumber,
            final byte[] seed, final byte[] encrypted, final byte[] checksum) {
        this.version = version;
        this.senderCertificate = senderCertificate;
        this.recipientSerialNumber = recipientSerialNumber;
        this.seed = seed;
        this.encrypted = encrypted;
        this.checksum = checksum;
    }

    public int getVersion() {
        return version;
    }

    public X509CertificateHolder getSenderCertificate() {
        return senderCertificate;
    }

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public byte[] getSeed() {
        return seed;
    }

    public byte[] getEncrypted() {
        return encrypted;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}
