package uz.yt.cams.us.common.pki.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.CertificatePathBuilderValidator;
import uz.yt.cams.us.common.pki.exception.ConnectionException;
import uz.yt.cams.us.common.pki.exception.RequestGenerationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;

/**
 * Makes POST in calling {@link #getOCSPResp(Context, Map)} or
 * {@link #getOCSPResp(Context, X509CertificateHolder, BigInteger[])} to <code>ocspUrl</code> which is set in constructor.
 *
 */
public class OcspClient {
	private static final Logger LOG = Logger.getLogger(OcspClient.class.getName());
	private final URL ocspUrl;
	/**
	 * Root certificate provider.
	 * <p>Used for building certificate chain from certification path to top level CA.
	 */
	private final TrustedCertificateProvider rootCertificateProvider;
	private X509CertificateHolder signerCertificate;
	private PrivateKey signerPrivateKey;

	public static final String PROVIDER_NAME = "BC";

	protected Provider provider;

	/**
	 * Without a signer certificate and key, all requests are sent unsigned.
	 */
	public OcspClient(Provider provider, URL ocspUrl,
					  TrustedCertificateProvider rootCertificateProvider) {
		this.provider = provider;
		this.ocspUrl = ocspUrl;
		this.rootCertificateProvider = rootCertificateProvider;
	}

	public OcspClient(Provider provider, URL ocspUrl, TrustedCertificateProvider rootCertificateProvider,
					  X509CertificateHolder signerCertificate, PrivateKey signerPrivateKey) {
		this.provider = provider;
		this.ocspUrl = ocspUrl;
		this.rootCertificateProvider = rootCertificateProvider;
		this.signerCertificate = signerCertificate;
		this.signerPrivateKey = signerPrivateKey;
	}

	/**
	 * Generates OCSP Request with given certificate IDs.
	 */
	protected OCSPReq generateOCSPRequest(CertificateID[] cids)
			throws OperatorCreationException, OCSPException {
		OCSPReqBuilder ocspGen = new OCSPReqBuilder();
		for (CertificateID cid : cids) {
			ocspGen.addRequest(cid);
		}

		//  add a nonce extension
		BigInteger nonce = new BigInteger(128, new SecureRandom());
		Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));
		ocspGen.setRequestExtensions(new Extensions(new Extension[]{ext}));

		OCSPReq req;
		// Both the certificate and the key are needed to sign. If only one of them is set, the
		// request goes out unsigned.
		if (signerCertificate != null && signerPrivateKey != null) {
			//  sign the request
			ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(signerPrivateKey.getAlgorithm()))
					.setProvider(provider).build(signerPrivateKey);
			ocspGen.setRequestorName(signerCertificate.getSubject());
			// The signer certificate is attached so the responder can check the request signature.
			req = ocspGen.build(contentSigner, new X509CertificateHolder[]{signerCertificate});
		} else {
			//  unsigned version
			req = ocspGen.build();
		}

		return req;
	}

	/**
	 * Generates OCSP Request based on Issuer Certificates and lists of Serial Numbers of target certificates.
	 */
	protected OCSPReq generateOCSPRequest(Map<X509CertificateHolder, BigInteger[]> serialNumbers)
			throws OperatorCreationException, OCSPException {
		List<CertificateID> cids = new LinkedList<>();
		for (X509CertificateHolder issuer : serialNumbers.keySet()) {
			for (BigInteger serialNumber : serialNumbers.get(issuer)) {
				// The issuer name and key are hashed with SHA-1 into the CertID. The map's
				// iteration order sets the order of entries in the request.
				CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1), issuer, serialNumber);
				cids.add(id);
			}
		}

		return generateOCSPRequest(cids.toArray(new CertificateID[0]));
	}

	/**
	 * Generates OCSP Request based on Issuer Certificate and list of Serial Numbers of target certificates.
	 */
	protected OCSPReq generateOCSPRequest(X509CertificateHolder issuerCert, BigInteger[] serialNumbers)
			throws OCSPException, OperatorCreationException, IOException, CertificateEncodingException {
		List<CertificateID> cids = new LinkedList<>();
		for (BigInteger serialNumber : serialNumbers) {
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1), issuerCert, serialNumber);
			cids.add(id);
		}

		return generateOCSPRequest(cids.toArray(new CertificateID[0]));
	}

	/**
	 * Sends the OCSP request to the server and returns its response.
	 */
	protected OCSPResp postOcsp(Context ctx, OCSPReq req) throws ConnectionException {
		try {
			// POST REQ
			URLConnection connection = ocspUrl.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/ocsp-request");

			//to pass original headers
			for (String k : ctx.keySet()) {
				if (k.startsWith("x-") || k.startsWith("X-")) {
					// Values under x- headers are treated as lists of strings. Each element is
					// added as a separate header value, so repeated values are kept.
					for (String v : (List<String>) (List) ctx.get(k)) {
						connection.addRequestProperty(k, v);
					}
				}
			}

			try (OutputStream output = connection.getOutputStream()) {
				output.write(req.getEncoded());
			}

			//  Fine. request is sent. Next, receive response
			try (InputStream is = connection.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte b[] = new byte[1024];

				// RECEIVE HTTP RESPONSE
				int rd = 0;
				// Reads until end of stream, so the whole body is buffered in memory before
				// parsing.
				while ((rd = is.read(b)) != -1) {
					bos.write(b, 0, rd);
				}

				// Bytes that are not a valid OCSP response throw IOException, which becomes
				// ConnectionException below.
				return new OCSPResp(bos.toByteArray());
			}
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * All OCSP responses must be signed by properties of CertID or intermediate CA in certification chain.
	 * This method determines availability of certificates for building certificate chain and then
	 * verifies signature of OCSP response especially its signer certificate.
	 */
	protected boolean isSignatureValid(Context ctx, BasicOCSPResp br) {
		X509CertificateHolder[] certs = br.getCerts();
		// The responder certificate must be embedded in the response. A response that identifies
		// its signer only by name or key hash, with no certificates, always fails.
		if (certs == null || certs.length == 0) {
			LOG.log(Level.WARNING, "Basic OCSP Response has no certificates attached in.");
			return false;
		}
		try {
			List<X509Certificate> allCerts = new LinkedList<>();
			// responder cert is taken as the first one
			X509Certificate responder = new JcaX509CertificateConverter()
					.setProvider(provider)
					.getCertificate(certs[0]);

			for (X509CertificateHolder c : certs) {
				X509Certificate cert = new JcaX509CertificateConverter()
						.setProvider(provider)
						.getCertificate(c);
				allCerts.add(cert);

			}
			ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder()
					.setProvider(provider).build(responder);

			// The signature is checked against the first certificate's key before any path work. A
			// response signed by a key other than certs[0] fails here.
			if (br.isSignatureValid(verifier)) {
				CertificatePathBuilderValidator cpbv = new CertificatePathBuilderValidator(provider, rootCertificateProvider);
				// The path is built and validated at the current time, not at the response's
				// production time. All attached certificates are offered as intermediates.
				cpbv.buildCertPath(ctx, responder, allCerts, new Date());
				LOG.log(Level.INFO, "Successfully bilt path with target [{0}]", responder.getSubjectDN().getName());
				cpbv.validateCertPath();
				LOG.log(Level.INFO, "Successfully verified with target [{0}]", responder.getSubjectDN().getName());

				// responder must be the issuer of each certificate asked about, or be authorised by it for OCSP signing
				List<String> purposes = responder.getExtendedKeyUsage();
				boolean delegated = purposes != null && purposes.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
				X509CertificateHolder issuer = new JcaX509CertificateHolder(cpbv.getTargetIssuer());
				DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
				for (SingleResp resp : br.getResponses()) {
					// Each answer must name the responder certificate itself as issuer. Otherwise
					// the responder must carry the OCSPSigning extended key usage and its own
					// issuer must match the CertID issuer. One unmatched entry fails the whole
					// response.
					if (!resp.getCertID().matchesIssuer(certs[0], digCalcProv) && !(delegated && resp.getCertID().matchesIssuer(issuer, digCalcProv))) {
						LOG.log(Level.WARNING, "OCSP responder is not authorised for [{0}]", resp.getCertID().getSerialNumber());
						return false;
					}
				}

				return true;
			} else {
				LOG.log(Level.WARNING, "OCSP Signature invalid");
				return false;
			}
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "OCSP Signature verification fail", e);
			return false;
		}
	}

	private String getStatus(int statusCode) {
		String status = "UNKNOWN";
		switch (statusCode) {
			case OCSPResp.SUCCESSFUL:
				status = "SUCCESSFUL";
				break;
			case OCSPResp.MALFORMED_REQUEST:
				status = "MALFORMED_REQUEST";
				break;
			case OCSPResp.INTERNAL_ERROR:
				status = "INTERNAL_ERROR";
				break;
			case OCSPResp.TRY_LATER:
				status = "TRY_LATER";
				break;
			case OCSPResp.SIG_REQUIRED:
				status = "SIG_REQUIRED";
				break;
			case OCSPResp.UNAUTHORIZED:
				status = "UNAUTHORIZED";
				break;
			default:
				break;
		}

		return status;
	}

	private BasicOCSPResp parse(Context ctx, OCSPReq req, OCSPResp resp)
			throws OCSPException, OperatorCreationException, SignatureException {
		// Only a successful status carries a response body. Any other status is thrown as its
		// name, and an unlisted code is thrown as "UNKNOWN".
		if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
			throw new OCSPException(getStatus(resp.getStatus()));
		}
		// The cast assumes the basic OCSP response type.
		BasicOCSPResp br = (BasicOCSPResp) resp.getResponseObject();

		if (!isSignatureValid(ctx, br)) {
			throw new SignatureException();
		}

		// response must answer this request: a stale or replayed one carries another nonce
		Extension nonce = br.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// The request always carries a nonce, because generateOCSPRequest always adds one. A
		// response with no nonce extension, or with a different value, is rejected even when its
		// signature is valid.
		if (nonce == null || !nonce.getExtnValue().equals(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue())) {
			throw new OCSPException("OCSP response nonce does not match the request");
		}

		return br;
	}

	/**
	 * Generates OCSP Request based on Issuer Certificates and lists of Serial Numbers of target certificates.
	 * <p>Calls OCSP server and return status of multiple certificates.
	 */
	public BasicOCSPResp getOCSPResp(Context ctx, Map<X509CertificateHolder, BigInteger[]> serialNumbers)
			throws RequestGenerationException, ConnectionException, OCSPException, SignatureException, OperatorCreationException {
		OCSPReq req;
		try {
			// Only request building errors are wrapped here. Network errors surface as
			// ConnectionException, and signature or nonce failures propagate from parse.
			req = generateOCSPRequest(serialNumbers);
		} catch (OCSPException | OperatorCreationException e) {
			throw new RequestGenerationException(e);
		}

		OCSPResp resp = postOcsp(ctx, req);

		return parse(ctx, req, resp);
	}

	/**
	 * Generates OCSP Request based on Issuer Certificate and list of Serial Numbers of target certificates.
	 * <p>Calls OCSP server and return status of multiple certificates.
	 */
	public BasicOCSPResp getOCSPResp(Context ctx, X509CertificateHolder issuerCertificate, BigInteger[] serialNumbers)
			throws RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException, SignatureException {
		OCSPReq req;
		try {
			req = generateOCSPRequest(issuerCertificate, serialNumbers);
		} catch (CertificateEncodingException | IOException
				| OCSPException | OperatorCreationException e) {
			throw new RequestGenerationException(e);
		}

		OCSPResp resp = postOcsp(ctx, req);
		return parse(ctx, req, resp);
	}
}
