package uz.yt.cams.us.common.pki;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * Base of the signers: the provider that does the cryptography and the signer's private key.
 */
public abstract class MessageSigner {

    protected Provider provider;
    protected PrivateKey privateKey;

    /**
     * The provider and key are kept as given; neither is checked for null.
     */
    public MessageSigner(final Provider provider, final PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }
}
