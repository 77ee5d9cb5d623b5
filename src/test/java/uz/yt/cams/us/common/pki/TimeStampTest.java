/*
 * Runs the TSA client and the time-stamping signer against a StandInServer HTTP server started
 * once for the class on a free port. It checks a token for a document and three failures: an
 * untrusted root, a token dated before the TSA certificate's validity, and a refused digest
 * algorithm. It also checks time-stamped signing and co-signing, where only the newly added signer
 * info gets a token over its signature value.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uz.yt.cams.us.common.pki.TestKeys.BC;
import static uz.yt.cams.us.common.pki.TestKeys.DOCUMENT;
import static uz.yt.cams.us.common.pki.TestKeys.assertSignedBy;
import static uz.yt.cams.us.common.pki.TestKeys.certificate;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.exception.PKIFailureException;
import uz.yt.cams.us.common.pki.provider.TimeStampTokenProvider;

class TimeStampTest {

    /**
     * The digest algorithm is named by its OID string, the form that TimeStamper and the client
     * take.
     */
    private static final String SHA256 = CMSAlgorithm.SHA256.getId();

    private static HttpServer server;
    private static URL tsaUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the URL is then built from the port actually
        // bound.
        server = StandInServer.start(0, Set.of());
        tsaUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The client trusts only the given alias's certificate as root, so tokens are accepted only if
     * their path ends there.
     */
    private static TsaClient tsaClient(String trustedAlias) throws Exception {
        X509Certificate root = certificate(trustedAlias);
        return new TsaClient(BC, tsaUrl, new TimeStamper(), (ctx, match) -> new X509Certificate[]{root});
    }

    private static DocumentOnlineSigner onlineSigner(String alias) throws Exception {
        TsaClient tsaClient = tsaClient("root");
        // Gets the signature digest and its OID ready made, so it builds the request from the hash
        // directly, with no nonce.
        TimeStampTokenProvider tokens = (ctx, hash, hashAlg) -> {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            return tsaClient.getTimeStampToken(ctx, generator.generate(new ASN1ObjectIdentifier(hashAlg), hash));
        };
        return new DocumentOnlineSigner(BC, TestKeys.chain(alias), TestKeys.key(alias), tokens, new TimeStamper());
    }

    private static SignerInformation signerInfo(CMSSignedData signedData, String alias) throws Exception {
        return signedData.getSignerInfos().get(new JcaSignerId(certificate(alias)));
    }

    /** Asserts that alias's signer info carries a token over its own signature value. */
    private static void assertStamped(CMSSignedData signedData, String alias) throws Exception {
        SignerInformation si = signerInfo(signedData, alias);
        Attribute attribute = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
        // The digest here is fixed to SHA-256, so this holds only while signer infos use SHA-256
        // as their digest algorithm.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void tsaGivesTokenForDocument() throws Exception {
        // This overload digests the document itself, so the token's imprint must equal SHA-256 of
        // the document.
        TimeStampToken token = tsaClient("root").getTimeStampToken(new Context(), DOCUMENT, SHA256);

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DOCUMENT), token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void untrustedTsaInvalidTokenOrRefusedAlgorithmFails() throws Exception {
        // With user1 as the only trusted root, the TSA's token is not accepted.
        assertThrows(SignatureException.class, () -> tsaClient("user1").getTimeStampToken(new Context(), DOCUMENT, SHA256));

        // a TSA that puts no signing time in its tokens dates one a day before its certificate's validity
        X509Certificate tsaCert = certificate("tsa");
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // The signed-attribute generator drops signingTime from the default attributes, giving the
        // kind of TSA the comment above describes.
        SignerInfoGenerator signer = new JcaSignerInfoGeneratorBuilder(digests)
                .setSignedAttributeGenerator(params -> new DefaultSignedAttributeTableGenerator().getAttributes(params).remove(CMSAttributes.signingTime))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(TestKeys.key("tsa")), tsaCert);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer,
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
        // The TSA certificate goes into the token so the client can find the certificate it has to
        // check.
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert)));
        // This same request object is sent at the end, so the prepared response matches its nonce
        // and imprint.
        TimeStampRequest request = new TimeStamper().generateTimeStampRequest(BC, DOCUMENT, SHA256);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, so the token time falls a day before the
        // certificate's notBefore.
        byte[] early = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.ONE, new Date(tsaCert.getNotBefore().getTime() - 86400000L)).getEncoded();
        // Serves the same response bytes to every request, whatever the request contains.
        server.createContext("/early", exchange -> {
            exchange.sendResponseHeaders(200, early.length);
            exchange.getResponseBody().write(early);
            exchange.close();
        });
        // Resolving /early against tsaUrl keeps the host and port and replaces only the path.
        TsaClient earlyTsa = new TsaClient(BC, new URL(tsaUrl, "/early"), new TimeStamper(), (ctx, match) -> new X509Certificate[]{certificate("root")});
        // The token's time lies outside the TSA certificate's validity, so validation fails.
        assertThrows(TSPValidationException.class, () -> earlyTsa.getTimeStampToken(new Context(), request));

        // The server refuses SHA-1, and the client surfaces the PKIFailureInfo bits, here exactly
        // badAlg.
        PKIFailureException e = assertThrows(PKIFailureException.class,
                () -> tsaClient("root").getTimeStampToken(new Context(), DOCUMENT, CMSAlgorithm.SHA1.getId()));
        assertEquals(PKIFailureInfo.badAlg, e.getFailInfo());
    }

    @Test
    void signsAndCoSignsAttachedWithTimeStamp() throws Exception {
        // true gives an attached signature whose single signer info is time-stamped.
        byte[] first = onlineSigner("user1").getPkcs7WithTimeStamp(new Context(), DOCUMENT, true);
        CMSSignedData signed = new CMSSignedData(first);
        assertSignedBy(signed, certificate("user1"));
        assertStamped(signed, "user1");

        // Co-signing works from user1's encoded signature alone, with no separate document.
        CMSSignedData both = new CMSSignedData(onlineSigner("user2").appendPkcs7AttachedWithTimeStamp(new Context(), first));
        assertArrayEquals(DOCUMENT, (byte[]) both.getSignedContent().getContent());
        assertSignedBy(both, certificate("user1"), certificate("user2"));
        assertStamped(both, "user2");
        // Appending and stamping user2 must leave user1's signer info, including its token, byte
        // for byte unchanged.
        assertArrayEquals(signerInfo(signed, "user1").toASN1Structure().getEncoded(), signerInfo(both, "user1").toASN1Structure().getEncoded());
    }

    @Test
    void coSignsDetachedWithTimeStamp() throws Exception {
        // user1 signs without a time-stamp, so its signer info starts with no unsigned attributes.
        byte[] first = onlineSigner("user1").getPkcs7(DOCUMENT, false);
        byte[] both = onlineSigner("user2").appendPkcs7DetachedWithTimeStamp(new Context(), first, DOCUMENT);

        assertNull(new CMSSignedData(both).getSignedContent());
        CMSSignedData withContent = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), both);
        assertSignedBy(withContent, certificate("user1"), certificate("user2"));
        assertStamped(withContent, "user2");
        // Only the signer added by the append gets a token; user1's unsigned attributes stay
        // absent.
        assertNull(signerInfo(withContent, "user1").getUnsignedAttributes());
    }
}
