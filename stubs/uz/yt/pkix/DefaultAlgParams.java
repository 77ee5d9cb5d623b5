package uz.yt.pkix;

/**
 * Stand-in for the maker's provider library, which no registry serves: the default algorithms for
 * a key's algorithm name, here for EC keys, as BouncyCastle implements them.
 */
public class DefaultAlgParams {

    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        checkKeyAlgorithm(keyAlgorithm);
        return "SHA256withECDSA";
    }

    public static String getDefaultDigestAlg(String keyAlgorithm) {
        checkKeyAlgorithm(keyAlgorithm);
        return "SHA-256";
    }

    public static String getDefaultKeyExchangeAlg(String keyAlgorithm) {
        checkKeyAlgorithm(keyAlgorithm);
        return "ECDH";
    }

    private static void checkKeyAlgorithm(String keyAlgorithm) {
        if (!"EC".equals(keyAlgorithm))
            throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithm);
    }
}
