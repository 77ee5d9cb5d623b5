package uz.yt.cams.us.common.pki.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;
import uz.yt.cams.us.common.pki.exception.PKIFailureException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

/**
 * Returns {@link TimeStampToken} to given data.
 * <p>Makes POST request to TSP Server URL and parses response.
 */
public class TsaClient {
	private static final Logger LOG = Logger.getLogger(TsaClient.class.getName());
	private final Provider provider;
	private final URL tsaUrl;
	private final TimeStamper timeStamper;
	private TrustedCertificateProvider rootCertificateProvider;

	public TsaClient(Provider provider, URL tsaUrl, TimeStamper timeStamper, TrustedCertificateProvider rootCertificateProvider) {
		this.provider = provider;
		this.tsaUrl = tsaUrl;
		this.timeStamper = timeStamper;
		this.rootCertificateProvider = rootCertificateProvider;
	}

	public TsaClient(Provider provider, URL tsaUrl,TimeStamper timeStamper) {
		this.provider = provider;
		this.tsaUrl = tsaUrl;
		this.timeStamper = timeStamper;
	}

	/**
	 * Returns {@link TimeStampToken} to given {@link TimeStampRequest} .
	 * <p>Makes POST request to TSP Server URL and parses response.
	 */
	public TimeStampToken getTimeStampToken(Context ctx, TimeStampRequest request) throws Exception {
		byte[] req_b = request.getEncoded();

		URLConnection urlConn = tsaUrl.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setRequestProperty("Content-Type", "application/timestamp-query");
		// The body is written in one piece, so its length is known up front.
		urlConn.setRequestProperty("Content-Length", String.valueOf(req_b.length));

		// Context headers starting with x- or X- are forwarded, one header value per list element.
		for (String k : ctx.keySet()) {
			if (k.startsWith("x-") || k.startsWith("X-")) {
				for (String v : (List<String>) (List) ctx.get(k)) {
					urlConn.addRequestProperty(k, v);
				}
			}
		}

		try (DataOutputStream output = new DataOutputStream(urlConn.getOutputStream())) {
			output.write(req_b);
			output.flush();
		}

		TimeStampResponse response;
		try (DataInputStream input = new DataInputStream(urlConn.getInputStream())) {
			response = new TimeStampResponse(input);
		}

		// Throws if the response does not correspond to this request. The failure info is checked
		// only after this call.
		response.validate(request);

		if (response.getFailInfo() != null) {
			throw new PKIFailureException(response.getFailInfo().intValue(), response.getStatusString());
		}

		TimeStampToken token = response.getTimeStampToken();

		// Signer and root checks run only when a root provider is set. With the three-argument
		// constructor the token is returned as parsed.
		if (rootCertificateProvider != null) {
			// The TSA certificate must be embedded in the token and match its signer ID. Only the
			// first match is used.
			Iterator<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID()).iterator();
			if (certs.hasNext()) {
				X509Certificate tsaCert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certs.next());
				DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
				SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv)
						.setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator())
						.build(tsaCert);
				if (token.isSignatureValid(verifier)) {
					// TSA certificate must be for time-stamping and valid at the token's time
					token.validate(verifier);
					boolean valid = false;
					// Candidate roots are looked up by the TSA certificate's issuer name and start
					// of validity.
					X509Certificate[] rootCertificates = rootCertificateProvider.get(ctx, new CertificateMatch(tsaCert.getIssuerDN().getName(), tsaCert.getNotBefore()));
					if (rootCertificates != null) {
						// TSA certificate must be issued by one of the trusted roots
						for (X509Certificate rootCert : rootCertificates) {
							try {
								// verify throws SignatureException when this root's key did not
								// sign the certificate, so the loop moves on. Any other exception
								// from verify leaves the method.
								tsaCert.verify(rootCert.getPublicKey());
								valid = true;
								break;
							} catch (SignatureException skip) {
							}
						}
					}
					// Also reached when the provider returns null or no roots.
					if (!valid) throw new SignatureException();
				} else {
					throw new SignatureException();
				}
			} else {
				throw new SignatureException();
			}
		}

		return token;
	}


	/**
	 * Delivers document and its digest algorithm to <code>timeStamper</code> for creating {@link TimeStampRequest}.
	 * <p>Then delivers result to {@link #getTimeStampToken(Context, TimeStampRequest)} method.
	 *
	 * @param document     byte array of document
	 * @param digAlgorithm set of special constants to indicate the digest algorithms recommended for use with CMS.
	 * @return {@link TimeStampToken}
	 * @throws Exception if error occurs while making request or response
	 */
	public TimeStampToken getTimeStampToken(Context ctx, byte[] document, String digAlgorithm) throws Exception {
		TimeStampRequest req = timeStamper.generateTimeStampRequest(provider, document, digAlgorithm);
		return getTimeStampToken(ctx, req);
	}


}
