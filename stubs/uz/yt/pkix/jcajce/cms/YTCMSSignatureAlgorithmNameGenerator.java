package uz.yt.pkix.jcajce.cms;

import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

/**
 * Stand-in for the maker's provider library, which no registry serves: BouncyCastle's default
 * generator names the signature algorithms.
 */
public class YTCMSSignatureAlgorithmNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {
}
