package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the certification service's OCSP responder and RFC 3161 time-stamp authority, which
 * can't be had here: an HTTP server on 127.0.0.1 with the key material of stubs/keys/pki.p12.
 * <ul>
 * <li>/ocsp answers each certificate ID: unknown when its issuer is not the root, revoked when its
 * serial is in the revoked list, else good; signed by the responder key, with the nonce echoed.</li>
 * <li>/tsa grants SHA-256 time-stamp requests and refuses other digest algorithms.</li>
 * </ul>
 * Each request's path and X- headers are printed.
 * Usage: StandInServer port [alias of a revoked certificate ...]; port 0 takes a free one.
 */
public class StandInServer {

    public static final String KEYSTORE = "stubs/keys/pki.p12";
    public static final String PASSWORD = "changeit";
    /** Policy of the tokens, an OID of no real policy. */
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

    private interface Answer {
        byte[] apply(byte[] request) throws Exception;
    }

    private final Set<BigInteger> revoked;
    private final Date revocationDate = new Date();
    private final DigestCalculatorProvider digests;
    private final X509CertificateHolder root;
    private final X509CertificateHolder ocspCert;
    private final PrivateKey ocspKey;
    private final TimeStampTokenGenerator tokens;
    private final AtomicLong tokenSerial = new AtomicLong();

    private StandInServer(KeyStore keys, Set<BigInteger> revoked) throws Exception {
        this.revoked = revoked;
        digests = new JcaDigestCalculatorProviderBuilder().build();
        root = new JcaX509CertificateHolder((X509Certificate) keys.getCertificate("root"));
        ocspCert = new JcaX509CertificateHolder((X509Certificate) keys.getCertificate("ocsp"));
        ocspKey = (PrivateKey) keys.getKey("ocsp", PASSWORD.toCharArray());

        X509Certificate tsaCert = (X509Certificate) keys.getCertificate("tsa");
        tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", (PrivateKey) keys.getKey("tsa", PASSWORD.toCharArray()), tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TSA_POLICY);
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
    }

    public static KeyStore loadKeys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, Set<BigInteger> revoked) throws Exception {
        StandInServer standIn = new StandInServer(loadKeys(), revoked);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ocsp", exchange -> standIn.serve(exchange, "application/ocsp-response", standIn::ocsp));
        server.createContext("/tsa", exchange -> standIn.serve(exchange, "application/timestamp-reply", standIn::timeStamp));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: StandInServer port [alias of a revoked certificate ...]");
            System.exit(2);
        }
        KeyStore keys = loadKeys();
        Set<BigInteger> revoked = new HashSet<>();
        for (int i = 1; i < args.length; i++)
            revoked.add(((X509Certificate) keys.getCertificate(args[i])).getSerialNumber());
        HttpServer server = start(Integer.parseInt(args[0]), revoked);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("OCSP: " + url + "/ocsp, TSA: " + url + "/tsa, revoked: " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    private void serve(HttpExchange exchange, String contentType, Answer answer) throws IOException {
        Map<String, Object> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.regionMatches(true, 0, "x-", 0, 2))
                headers.put(name, values);
        });
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + headers);
        try {
            byte[] response = answer.apply(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] ocsp(byte[] request) throws Exception {
        OCSPReq req = new OCSPReq(request);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ocspCert.getSubject()));
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            CertificateStatus status = CertificateStatus.GOOD;
            if (!id.matchesIssuer(root, digests))
                status = new UnknownStatus();
            else if (revoked.contains(id.getSerialNumber()))
                status = new RevokedStatus(revocationDate, CRLReason.keyCompromise);
            builder.addResponse(id, status);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null)
            builder.setResponseExtensions(new Extensions(nonce));
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ocspKey),
                        new X509CertificateHolder[]{ocspCert, root}, new Date())).getEncoded();
    }

    private byte[] timeStamp(byte[] request) throws Exception {
        // A response generator keeps the fail info of a refused request, so each request gets its own
        TimeStampResponseGenerator tsa = new TimeStampResponseGenerator(tokens, Collections.singleton(TSPAlgorithms.SHA256));
        return tsa.generate(new TimeStampRequest(request), BigInteger.valueOf(tokenSerial.incrementAndGet()), new Date()).getEncoded();
    }
}
