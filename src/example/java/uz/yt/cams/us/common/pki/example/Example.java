/*
 * Runs the library's jobs in turn on one file and prints one numbered line for each job. The jobs
 * are attached and detached signing, co-signing in both forms, a signature carrying a TSA
 * time-stamp, an envelope that user1 builds for user2 and user2 opens, and an OCSP query for both
 * user certificates. Keys and certificates come from StandInServer.loadKeys. The root certificate
 * is the only root trusted by the TSA and OCSP clients.
 */
package uz.yt.cams.us.common.pki.example;

import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;

import standin.StandInServer;
import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentDecrypter;
import uz.yt.cams.us.common.pki.DocumentEncrypter;
import uz.yt.cams.us.common.pki.DocumentOnlineSigner;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.client.OcspClient;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.dto.EnvelopInfo;
import uz.yt.cams.us.common.pki.provider.TimeStampTokenProvider;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

/**
 * A caller of the library: runs each job on a file with the key material of the stand-ins, user1
 * signing and sending, user2 co-signing and receiving, against the stand-in OCSP and TSA server of
 * stubs/ at the URLs of the settings ocsp.url and tsa.url.
 */
public class Example {

    /**
     * One provider instance, passed explicitly to every library object and to the verifier builder
     * rather than looked up by name.
     */
    private static final Provider BC = new BouncyCastleProvider();

    public static void main(String[] args) throws Exception {
        // Only the file path is an argument; the server URLs are read later as system properties,
        // so a missing one fails only when its client's URL is built, after steps 1 to 3 have
        // printed.
        if (args.length != 1) {
            System.err.println("Usage: Example FILE, with the settings -Docsp.url=http://127.0.0.1:PORT/ocsp -Dtsa.url=http://127.0.0.1:PORT/tsa");
            System.exit(2);
        }
        byte[] document = Files.readAllBytes(Paths.get(args[0]));
        KeyStore keys = StandInServer.loadKeys();
        // getCertificateChain puts the entity certificate first, so chain1[0] and chain2[0] are
        // the users' own certificates, used as envelope sender and recipient and for the OCSP
        // serials.
        X509Certificate[] chain1 = chain(keys, "user1");
        X509Certificate[] chain2 = chain(keys, "user2");
        PrivateKey key1 = (PrivateKey) keys.getKey("user1", StandInServer.PASSWORD.toCharArray());
        PrivateKey key2 = (PrivateKey) keys.getKey("user2", StandInServer.PASSWORD.toCharArray());
        X509Certificate root = (X509Certificate) keys.getCertificate("root");
        // Ignores both the context and the match, so every path the clients build must end at this
        // one root, whatever issuer or date is asked for.
        TrustedCertificateProvider trusted = (ctx, match) -> new X509Certificate[]{root};
        Context ctx = new Context();
        // The request id travels in ctx to the calls that take it: the time-stamped signature and
        // the OCSP query.
        ctx.put("X-Request-Id", List.of("example-1"));

        DocumentSigner signer1 = new DocumentSigner(BC, chain1, key1);
        DocumentSigner signer2 = new DocumentSigner(BC, chain2, key2);
        // true embeds the document in the signature; false leaves it out, so the detached form
        // verifies only once the document is supplied again through CMSProcessableByteArray.
        byte[] attached = signer1.getPkcs7(document, true);
        byte[] detached = signer1.getPkcs7(document, false);
        System.out.println("1. signed: attached " + attached.length + " bytes, " + verify(new CMSSignedData(attached))
                + "; detached " + detached.length + " bytes, " + verify(new CMSSignedData(new CMSProcessableByteArray(document), detached)));
        // A detached co-signature must be given the document again, since the signature it extends
        // does not carry it.
        byte[] coDetached = signer2.appendPkcs7Detached(detached, document);
        System.out.println("2. co-signed detached: " + coDetached.length + " bytes, " + verify(new CMSSignedData(new CMSProcessableByteArray(document), coDetached)));
        byte[] coAttached = signer2.appendPkcs7Attached(attached);
        System.out.println("3. co-signed attached: " + coAttached.length + " bytes, " + verify(new CMSSignedData(coAttached)));

        TsaClient tsaClient = new TsaClient(BC, new URL(System.getProperty("tsa.url")), new TimeStamper(), trusted);
        // Receives a digest already computed and its algorithm OID, so the request is built
        // straight from the hash; unlike TimeStamper.generateTimeStampRequest it digests nothing
        // and sets no nonce.
        TimeStampTokenProvider tokens = (context, hash, hashAlg) -> {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            return tsaClient.getTimeStampToken(context, generator.generate(new ASN1ObjectIdentifier(hashAlg), hash));
        };
        CMSSignedData stamped = new CMSSignedData(
                new DocumentOnlineSigner(BC, chain1, key1, tokens, new TimeStamper()).getPkcs7WithTimeStamp(ctx, document, true));
        // The signature has a single signer, so the first signer info is user1's; its unsigned
        // attribute holds the token as a ContentInfo, which the next line turns back into a
        // TimeStampToken to read its time.
        Attribute tokenAttribute = stamped.getSignerInfos().iterator().next().getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(tokenAttribute.getAttrValues().getObjectAt(0)));
        System.out.println("4, 9. time-stamped signature: " + verify(stamped) + ", token time " + token.getTimeStampInfo().getGenTime());

        byte[] envelop = new DocumentEncrypter(BC, chain1[0], key1).createEnvelop(chain2[0], document);
        System.out.println("5. envelope for user2: " + envelop.length + " bytes");
        // The header is parsed without any key, so it can be shown before user2's key opens the
        // envelope.
        EnvelopInfo info = DocumentDecrypter.getEnvelopInfo(envelop);
        System.out.println("6. envelope header: version " + info.getVersion() + ", sender " + info.getSenderCertificate().getSubject()
                + ", recipient serial " + info.getRecipientSerialNumber().toString(16));
        byte[] opened = new DocumentDecrypter(BC, key2).openEnvelop(info);
        System.out.println("7. opened by user2: " + opened.length + " bytes, equal to the file: " + Arrays.equals(document, opened));

        OcspClient ocspClient = new OcspClient(BC, new URL(System.getProperty("ocsp.url")), trusted);
        // One request asks about both user serials, with root named as the issuer of each.
        BasicOCSPResp statuses = ocspClient.getOCSPResp(ctx, new JcaX509CertificateHolder(root),
                new BigInteger[]{chain1[0].getSerialNumber(), chain2[0].getSerialNumber()});
        StringBuilder line = new StringBuilder("8. OCSP:");
        for (SingleResp status : statuses.getResponses()) {
            // Bouncy Castle reports a good status as null and other states as objects, so a
            // RevokedStatus prints as revoked and an UnknownStatus as unknown.
            Object value = status.getCertStatus();
            line.append(" ").append(status.getCertID().getSerialNumber().toString(16)).append(" ")
                    .append(value == null ? "good" : value.getClass().getSimpleName().replace("Status", "").toLowerCase());
        }
        System.out.println(line);
    }

    private static X509Certificate[] chain(KeyStore keys, String alias) throws Exception {
        Certificate[] chain = keys.getCertificateChain(alias);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /** Verifies each signer info against its certificate in the signature. */
    private static String verify(CMSSignedData signedData) throws Exception {
        // Counts the signer infos that verify; the result reads, for example, 2 signer(s), 1
        // verified when one of two fails.
        int verified = 0;
        for (SignerInformation si : signedData.getSignerInfos()) {
            X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(si.getSID()).iterator().next();
            if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)))
                verified++;
        }
        return signedData.getSignerInfos().size() + " signer(s), " + verified + " verified";
    }
}
