package uz.yt.cams.us.common.pki;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.Arrays;

import uz.yt.cams.us.common.pki.dto.EnvelopInfo;
import uz.yt.cams.us.common.pki.exception.DecryptionException;
import uz.yt.cams.us.common.pki.exception.EnvelopFormatException;
import uz.yt.pkix.DefaultAlgParams;

/**
 * Алгоритм дешифрования. <br/>
 * 1. Закрытый ключ получателя, сертификат X отправителя из конверта. <br/>
 * 2. Вычисление общего секрета H согласованием ключей. <br/>
 * 3. Расчет ключа A = Hash( S || H ), где S - случайная строка из конверта. <br/>
 * 4. Дешифрование SR ключом A с удалением дополнения PKCS#7, на выходе M. <br/>
 * 5. Проверка контрольной суммы CS (Hash(M) == CS). <br/>
 * 6. На выходе имеем M. <br/>
 */
public class DocumentDecrypter extends MessageDecrypter {
    /**
     * The magic and version constants must match the values DocumentEncrypter writes, or every
     * envelope it produces is rejected here.
     */
    private static final int ENVELOP_MAGIC = 0xDEADC0DE;
    private static final int ENVELOP_VERSION = 2;

    protected Provider provider;
    protected PrivateKey privateKey;

    public DocumentDecrypter(final Provider provider, final PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    /**
     * Reads the layout written by createEnvelop: magic, version, five big-endian int lengths, then
     * the five fields in the same order. Any failure, including a short stream, is rethrown as
     * EnvelopFormatException.
     */
    public static EnvelopInfo getEnvelopInfo(final byte[] envelop) throws EnvelopFormatException {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(envelop);
            DataInputStream dis = new DataInputStream(bis);

            int magic = dis.readInt();
            int version = dis.readInt();

            if (magic != ENVELOP_MAGIC)
                throw new Exception("Неверный формат зашифрованных данных");
            if (version != ENVELOP_VERSION)
                throw new Exception("Неверная версия формата зашифрованных данных");

            // All five lengths come before any field bytes, so they must be read in exactly this
            // order before the fields are read.
            int certSize = dis.readInt();

            int snSize = dis.readInt();

            int seedSize = dis.readInt();

            int encryptedSize = dis.readInt();

            int checksumSize = dis.readInt();

            // Fields are read in the same order as the lengths above; swapping two reads would
            // misassign sizes without any error.
            byte[] certificate = readField(dis, certSize);

            byte[] sn = readField(dis, snSize);

            byte[] seed = readField(dis, seedSize);

            byte[] encrypted = readField(dis, encryptedSize);

            byte[] checksum = readField(dis, checksumSize);

            X509CertificateHolder cert = new X509CertificateHolder(certificate);
            // The serial number is stored as hex ASCII text, so it is decoded as a string and
            // parsed in base 16. Example: bytes "1a2f" give 6703.
            String snHex = new String(sn);
            BigInteger serialNumber = new BigInteger(snHex, 16);

            return new EnvelopInfo(version, cert, serialNumber, seed, encrypted, checksum);
        } catch (Throwable t) {
            throw new EnvelopFormatException(t.getMessage(), t);
        }
    }

    /**
     * Rejects negative sizes and sizes larger than the remaining bytes before allocating. This
     * keeps a corrupt length from causing a huge allocation. A size of zero yields an empty array.
     */
    private static byte[] readField(final DataInputStream dis, final int size) throws IOException {
        if (size < 0 || size > dis.available())
            throw new IOException("Неверный формат зашифрованных данных");
        byte[] field = new byte[size];
        dis.readFully(field);
        return field;
    }

    /*
     * Верификация данных и возврат содержимого:
     * word verification(encryptedInfo):
     *     K ← GenerateSharedSecret(encryptedInfo.senderCertificate, privateKey)
     *     S ← encryptedInfo.seed
     *     A ← Hash(S || K)
     *     M ← DecryptGost28147Padding(encryptedInfo.encrypted, A)
     *     CS ← Hash(M)
     *     if CS == encryptedInfo.checksum then
     *         return M
     *     end if
     *     throw DecryptionException // Контрольные суммы не совпадают
     * end
     */
    public byte[] openEnvelop(final EnvelopInfo encryptedInfo) throws DecryptionException {
        try {
            // Получаем отправителя
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(encryptedInfo.getSenderCertificate());

            // Получаем алгоритм согласования ключей
            KeyAgreement kb = null;
            // Key agreement is only possible when the recipient private key and the sender
            // certificate key share an algorithm; otherwise kb stays null.
            if (privateKey.getAlgorithm().equals(cert.getPublicKey().getAlgorithm())) {
                kb = KeyAgreement.getInstance(DefaultAlgParams.getDefaultKeyExchangeAlg(privateKey.getAlgorithm()), provider);
            }
            if (kb == null)
                throw new DecryptionException("Несоответствующий закрытый или открытый ключ");

            // Согласование ключей, H
            kb.init(privateKey);
            // A single phase with lastPhase true completes a two-party agreement, which must match
            // the one the sender ran.
            kb.doPhase(cert.getPublicKey(), true);
            byte[] sharedSecret = kb.generateSecret();

            // Расчет ключа A ← Hash(S || H)
            MessageDigest digest = MessageDigest.getInstance(DefaultAlgParams.getDefaultDigestAlg(cert.getPublicKey().getAlgorithm()), provider);
            // The seed must be fed before the shared secret; this order, Hash(S || H), has to
            // match the encrypter or the key differs.
            digest.update(encryptedInfo.getSeed());
            digest.update(sharedSecret);
            byte[] cryptKeyB = digest.digest();

            byte[] message = gostDecryptPKCS7Padding(encryptedInfo.getEncrypted(), cryptKeyB);

            // Проверка контрольной суммы CS ← Hash(M)
            digest.reset();
            digest.update(message);
            byte[] computedChecksum = digest.digest();
            // A wrong key usually fails in padding removal; this checksum comparison catches any
            // corruption that still decrypts.
            if (Arrays.areEqual(encryptedInfo.getChecksum(), computedChecksum) == false)
                throw new Exception("Данные повреждены");

            return message;
        } catch (Throwable t) {
            // Every failure, including the checksum mismatch, surfaces as DecryptionException with
            // the original cause kept.
            throw new DecryptionException(t.getMessage(), t);
        }
    }
}
