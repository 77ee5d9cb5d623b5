/*
 * Tests OcspClient against a local HTTP OCSP responder that is started once for the whole class
 * and reports user2's serial as revoked. The first test expects the same answer, good and then
 * revoked, from an unsigned client and a signed client through both getOCSPResp overloads. The
 * second test expects errors for an untrusted responder, a response signed by the wrong
 * certificate, a reused response and a closed port. trusting() builds the trust provider that each
 * client receives.
 */
package uz.yt.cams.us.common.pki.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uz.yt.cams.us.common.pki.TestKeys.BC;
import static uz.yt.cams.us.common.pki.TestKeys.certificate;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.TestKeys;
import uz.yt.cams.us.common.pki.exception.ConnectionException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

class OcspClientTest {

    private static HttpServer server;
    private static URL ocspUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 binds a free port. Only user2's serial is in the revoked set, so the serials
        // [user1, user2] should come back as good and then revoked.
        server = StandInServer.start(0, Set.of(certificate("user2").getSerialNumber()));
        // The URL is built from the port the server actually bound, and its path matches the
        // server's /ocsp context.
        ocspUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The provider ignores both of its arguments and answers every lookup with the certificate of
     * the given alias. trusting("user1") therefore trusts user1's certificate in place of the
     * root.
     */
    private static TrustedCertificateProvider trusting(String alias) throws Exception {
        X509Certificate root = certificate(alias);
        return (ctx, match) -> new X509Certificate[]{root};
    }

    /**
     * Expects one answer per serial, in the order the serials were asked.
     */
    private static void assertGoodThenRevoked(BasicOCSPResp resp) {
        assertEquals(2, resp.getResponses().length);
        assertEquals(CertificateStatus.GOOD, resp.getResponses()[0].getCertStatus());
        assertInstanceOf(RevokedStatus.class, resp.getResponses()[1].getCertStatus());
    }

    @Test
    void reportsGoodAndRevokedForUnsignedAndSignedRequests() throws Exception {
        X509CertificateHolder root = new JcaX509CertificateHolder(certificate("root"));
        BigInteger[] serials = {certificate("user1").getSerialNumber(), certificate("user2").getSerialNumber()};
        Context ctx = new Context();
        ctx.put("X-Request-Id", List.of("ocsp-test"));

        OcspClient unsigned = new OcspClient(BC, ocspUrl, trusting("root"));
        // This client gets user1's certificate and private key in addition to the arguments the
        // unsigned client receives.
        OcspClient signed = new OcspClient(BC, ocspUrl, trusting("root"),
                new JcaX509CertificateHolder(certificate("user1")), TestKeys.key("user1"));
        // Each client is checked through both overloads: one issuer with a serial array, and a map
        // from that issuer to the same array.
        for (OcspClient client : List.of(unsigned, signed)) {
            assertGoodThenRevoked(client.getOCSPResp(ctx, root, serials));
            assertGoodThenRevoked(client.getOCSPResp(ctx, Map.of(root, serials)));
        }
    }

    @Test
    void untrustedUnauthorisedOrStaleResponseOrNoServerFails() throws Exception {
        X509CertificateHolder root = new JcaX509CertificateHolder(certificate("root"));
        BigInteger[] serials = {certificate("user1").getSerialNumber()};

        OcspClient untrusting = new OcspClient(BC, ocspUrl, trusting("user1"));
        // The server signs with its responder certificate, which chains to the root, but this
        // client trusts only user1's certificate, so a SignatureException is expected.
        assertThrows(SignatureException.class, () -> untrusting.getOCSPResp(new Context(), root, serials));

        // user1's certificate chains to the root but is neither the root nor its OCSP responder
        X509CertificateHolder user1 = new JcaX509CertificateHolder(certificate("user1"));
        // This is a SHA-1 certificate ID for user1's serial under the root, the kind of ID the
        // server itself answers.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), root, serials[0]);
        // The response is built locally rather than fetched. Its responder ID names user1, it is
        // signed with user1's key, and it carries the chain user1, root.
        BasicOCSPResp byUser1 = new BasicOCSPRespBuilder(new RespID(user1.getSubject())).addResponse(id, CertificateStatus.GOOD)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(TestKeys.key("user1")), new X509CertificateHolder[]{user1, root}, new Date());
        // The test expects this check to return false rather than throw.
        assertFalse(new OcspClient(BC, ocspUrl, trusting("root")).isSignatureValid(new Context(), byUser1));

        // a cache that answers every request with the first response
        OcspClient cached = new OcspClient(BC, ocspUrl, trusting("root")) {
            private OCSPResp first;

            @Override
            protected OCSPResp postOcsp(Context ctx, OCSPReq req) throws ConnectionException {
                // Only the first request reaches the server. Every later request gets back the
                // response to that first request.
                if (first == null)
                    first = super.postOcsp(ctx, req);
                return first;
            }
        };
        // This first call must succeed, because it fills the cache.
        cached.getOCSPResp(new Context(), root, serials);
        // The second call gets a response that was made for a different request, and it must be
        // rejected with an OCSPException.
        assertThrows(OCSPException.class, () -> cached.getOCSPResp(new Context(), root, serials));

        int closedPort;
        // The port is bound and then released, so nothing listens on it when the client connects,
        // unless another process takes it in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        OcspClient unreachable = new OcspClient(BC, new URL("http://127.0.0.1:" + closedPort + "/ocsp"), trusting("root"));
        assertThrows(ConnectionException.class, () -> unreachable.getOCSPResp(new Context(), root, serials));
    }
}
