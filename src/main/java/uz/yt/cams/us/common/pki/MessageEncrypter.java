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
 * Шифрование ГОСТ 28147-89 в режиме CBC с дополнением PKCS#7. Ключ A каждого конверта новый, а
 * вектора инициализации в конверте нет, поэтому вектор нулевой (см. MessageDecrypter).
 */
public class MessageEncrypter {

    /**
     * Encrypts data under the 256-bit key.
     */
    protected byte[] gostEncryptPKCS7Padding(byte[] data, byte[] key) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new GOST28147Engine()), new PKCS7Padding());
        // Encrypt mode with the same zero 8-byte IV that MessageDecrypter uses.
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        // Padding always adds 1 to 8 bytes, so 20 bytes become 24 and 16 become 24, a full extra
        // block.
        byte[] encrypted = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, encrypted, 0);
        try {
            length += cipher.doFinal(encrypted, length);
        } catch (InvalidCipherTextException e) {
            // Only removing the padding can fail, and encryption adds it.
            throw new IllegalStateException(e);
        }
        // Trims the buffer to the bytes actually written.
        return Arrays.copyOf(encrypted, length);
    }
}
