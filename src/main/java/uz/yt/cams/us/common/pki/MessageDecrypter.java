package uz.yt.cams.us.common.pki;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * Дешифрование ГОСТ 28147-89 в режиме CBC с нулевым вектором и удалением дополнения PKCS#7, как
 * шифрует MessageEncrypter.
 */
public class MessageDecrypter {

    /**
     * Decrypts data under the 256-bit key; a wrong key usually fails in the padding.
     */
    protected byte[] gostDecryptPKCS7Padding(byte[] data, byte[] key) throws InvalidCipherTextException {
        // Cipher, mode, padding and IV must stay the same as in MessageEncrypter.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new GOST28147Engine()), new PKCS7Padding());
        // Decrypt mode with a zero 8-byte IV, the GOST 28147 block size.
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        // The output size is an upper bound. doFinal strips 1 to 8 padding bytes, so 24 bytes in
        // give at most 23 out, and the copy trims the rest.
        byte[] message = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, message, 0);
        length += cipher.doFinal(message, length);
        return Arrays.copyOf(message, length);
    }
}
