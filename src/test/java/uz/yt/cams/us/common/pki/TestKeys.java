/*
 * Gives tests the keys, certificates and chains of the aliases in the key store from
 * StandInServer.loadKeys, along with one shared provider and document. It also provides a check
 * that a signature has exactly the expected signers and that each of them verifies.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import standin.StandInServer;

/**
 * The key material of the stand-ins (stubs/keys/pki.p12) and checks shared by the tests.
 */
public final class TestKeys {

    public static final Provider BC = new BouncyCastleProvider();
    /**
     * Non-ASCII text, so the document's UTF-8 bytes include multi-byte characters.
     */
    public static final byte[] DOCUMENT = "Договор поставки № 17 от 12.12.2026, приложение 1".getBytes(StandardCharsets.UTF_8);

    private static KeyStore keys;

    private TestKeys() {
    }

    /**
     * Loads the key store on first use and returns the same one on every later call; synchronized
     * so tests on parallel threads load it only once.
     */
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null)
            keys = StandInServer.loadKeys();
        return keys;
    }

    /**
     * Entity certificate first, as KeyStore returns the chain, then its issuers.
     */
    public static X509Certificate[] chain(String alias) throws Exception {
        Certificate[] chain = keys().getCertificateChain(alias);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    public static X509Certificate certificate(String alias) throws Exception {
        return (X509Certificate) keys().getCertificate(alias);
    }

    public static PrivateKey key(String alias) throws Exception {
        // Every alias is read with the same password.
        return (PrivateKey) keys().getKey(alias, StandInServer.PASSWORD.toCharArray());
    }

    /**
     * Asserts that signedData has exactly one signer info for each of signers, and that each
     * verifies against its certificate.
     */
    public static void assertSignedBy(CMSSignedData signedData, X509Certificate... signers) throws Exception {
        // Comparing counts first rejects a signature that has extra signers besides the expected
        // ones.
        assertEquals(signers.length, signedData.getSignerInfos().size());
        for (X509Certificate signer : signers) {
            // Finds the signer info by the certificate's issuer and serial number; if none exists,
            // si is null and the verify call throws.
            SignerInformation si = signedData.getSignerInfos().get(new JcaSignerId(signer));
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer)));
        }
    }
}
