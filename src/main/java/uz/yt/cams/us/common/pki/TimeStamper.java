package uz.yt.cams.us.common.pki;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.provider.TimeStampTokenProvider;

/**
 * Builds RFC 3161 time-stamp requests and adds signature time-stamp tokens to CMS signatures.
 */
public class TimeStamper {

    /**
     * One generator per instance supplies the request nonces.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Digests the document with digAlgorithm, a CMS digest algorithm OID, and returns a request for
     * that imprint with a random nonce. The TSA certificate is requested, so that the token can be
     * checked by it.
     */
    public TimeStampRequest generateTimeStampRequest(Provider provider, byte[] document, String digAlgorithm) throws NoSuchAlgorithmException {
        // digAlgorithm is an OID string, so the provider must know the digest by its OID.
        byte[] digest = MessageDigest.getInstance(digAlgorithm, provider).digest(document);

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        // The nonce is 64 random bits, non-negative, from 0 to 2^64 - 1.
        return generator.generate(new ASN1ObjectIdentifier(digAlgorithm), digest, new BigInteger(64, random));
    }

    /**
     * Adds a time-stamp token over the signature value of signerCert's signer info, as its unsigned
     * attribute id-aa-signatureTimeStampToken. Other signer infos, the content and whether it is
     * detached stay as they are.
     */
    public CMSSignedData attachTimeStampToken(Context ctx, CMSSignedData signedData, X509Certificate signerCert,
            TimeStampTokenProvider tokenProvider) throws Exception {
        X509CertificateHolder signer = new JcaX509CertificateHolder(signerCert);
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation si : signedData.getSignerInfos().getSigners()) {
            if (si.getSID().match(signer)) {
                // The imprint covers the signature value, using the signer info's own digest
                // algorithm, and that OID goes to the provider.
                DigestCalculator calculator = new BcDigestCalculatorProvider().get(si.getDigestAlgorithmID());
                calculator.getOutputStream().write(si.getSignature());
                TimeStampToken token = tokenProvider.get(ctx, calculator.getDigest(), si.getDigestAlgOID());

                AttributeTable unsigned = si.getUnsignedAttributes();
                // A signer info without unsigned attributes starts from an empty table.
                if (unsigned == null)
                    unsigned = new AttributeTable(new ASN1EncodableVector());
                unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
                // This gives a new signer info. The signed attributes and signature are untouched,
                // so the signature still verifies.
                si = SignerInformation.replaceUnsignedAttributes(si, unsigned);
            }
            // Every signer info is kept in its order. If none matches signerCert, the result
            // carries no new token.
            signers.add(si);
        }
        // replaceSigners keeps the content and certificates of signedData.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }
}
