package uz.yt.cams.us.common.pki.dto;

import java.util.Date;

/**
 * Criteria for a trusted certificate: the distinguished name of the issuer it must match and the
 * date it must be valid at.
 */
public class CertificateMatch {

    private final String issuerDN;
    private final Date date;

    /**
     * issuerDN is compared as a string with no normalisation. CertificatePathBuilderValidator
     * passes the getIssuerDN().getName() form.
     */
    public CertificateMatch(final String issuerDN, final Date date) {
        this.issuerDN = issuerDN;
        this.date = date;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public Date getDate() {
        return date;
    }
}
