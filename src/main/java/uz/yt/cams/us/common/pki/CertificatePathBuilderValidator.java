package uz.yt.cams.us.common.pki;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

/**
 * Builds and validates a PKIX certification path from a target certificate to a trusted root.
 * Revocation is not checked here, since OCSP checks rest on this class.
 */
public class CertificatePathBuilderValidator {

    protected Provider provider;
    protected TrustedCertificateProvider trustedCertificateProvider;

    private PKIXBuilderParameters params;
    private CertPath certPath;
    private X509Certificate root;

    public CertificatePathBuilderValidator(final Provider provider, final TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * Builds the path from target through certs to a root that the trusted certificate provider
     * gives for the issuer at the top of the chain, valid at date.
     */
    public void buildCertPath(Context ctx, X509Certificate target, List<X509Certificate> certs, Date date) throws Exception {
        // Climbs from target by issuer names; a self-signed certificate ends the climb.
        X509Certificate top = target;
        // The climb is capped at certs.size() steps, so issuer names that form a cycle cannot loop
        // forever. With 3 certificates it takes at most 3 steps.
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate issuer = null;
            for (X509Certificate c : certs) {
                // Skipping top itself means a self-signed certificate finds no issuer. If several
                // certificates share the subject, the last one wins.
                if (!c.equals(top) && c.getSubjectX500Principal().equals(top.getIssuerX500Principal()))
                    issuer = c;
            }
            if (issuer == null)
                break;
            top = issuer;
        }

        // Roots are asked for by the issuer of the highest certificate found, in the string form
        // of getIssuerDN.
        X509Certificate[] roots = trustedCertificateProvider.get(ctx, new CertificateMatch(top.getIssuerDN().getName(), date));
        Set<TrustAnchor> anchors = new HashSet<>();
        // A null or empty answer leaves anchors empty, and PKIXBuilderParameters then throws
        // InvalidAlgorithmParameterException.
        if (roots != null) {
            for (X509Certificate root : roots)
                anchors.add(new TrustAnchor(root, null));
        }

        X509CertSelector selector = new X509CertSelector();
        // The selector makes target the end of the path.
        selector.setCertificate(target);
        params = new PKIXBuilderParameters(anchors, selector);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), provider));
        params.setRevocationEnabled(false);
        // Validity is checked at date, not at the current time.
        params.setDate(date);

        // Throws CertPathBuilderException when no path leads to one of the anchors.
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", provider).build(params);
        certPath = result.getCertPath();
        // The root is kept because the path excludes the trust anchor.
        root = result.getTrustAnchor().getTrustedCert();
    }

    /**
     * Returns the issuer of the target in the path made by buildCertPath: the next certificate of
     * the path, or the root.
     */
    public X509Certificate getTargetIssuer() {
        // Only valid after a successful buildCertPath. A path of size 1 means the root issued the
        // target directly.
        List<? extends Certificate> path = certPath.getCertificates();
        return path.size() > 1 ? (X509Certificate) path.get(1) : root;
    }

    /**
     * Validates the path made by buildCertPath against the same roots, at the same date.
     */
    public void validateCertPath() throws GeneralSecurityException {
        // params is reused, so revocation stays off and anchors and date are those of the build.
        CertPathValidator.getInstance("PKIX", provider).validate(certPath, params);
    }
}
