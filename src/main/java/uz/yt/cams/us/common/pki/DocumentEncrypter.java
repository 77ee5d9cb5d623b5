package uz.yt.cams.us.common.pki;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import uz.yt.pkix.DefaultAlgParams;

/**
 * Алгоритм шифрования. <br/>
 * 1. Закрытый ключ отправителя, сертификат X получателя. <br/>
 * 2. Вычисление общего секрета H согласованием ключей. <br/>
 * 3. Формирование конверта: <br/>
 *     a) генерация 256-битной случайной строки S <br/>
 *     b) расчет ключа A = Hash(S || H) <br/>
 *     c) расчет контрольной суммы CS = Hash(M) <br/>
 *     d) шифрование M ключом A с дополнением PKCS#7, на выходе SR <br/>
 *     e) конверт = MAGIC || VERSION || длины полей || сертификат отправителя || серийный номер X || S || SR || CS <br/>
 */
public class DocumentEncrypter extends MessageEncrypter {
    /**
     * These must stay equal to the constants in DocumentDecrypter, which rejects any other magic
     * or version.
     */
    private static final int ENVELOP_MAGIC = 0xDEADC0DE;
    private static final int ENVELOP_VERSION = 2;

    protected Provider provider;
    protected X509Certificate certificate;
    protected PrivateKey privateKey;

    public DocumentEncrypter(final Provider provider, final X509Certificate certificate, final PrivateKey privateKey) {
        this.provider = provider;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * Builds an envelope readable by DocumentDecrypter.getEnvelopInfo and openEnvelop. The sender
     * private key and recipient key must use the same algorithm.
     */
    public byte[] createEnvelop(X509Certificate recipient, byte[] document) throws NoSuchAlgorithmException, InvalidKeyException, CertificateEncodingException, IOException {
        // Получаем алгоритм согласования ключей
        KeyAgreement ka = null;
        if (privateKey.getAlgorithm().equals(recipient.getPublicKey().getAlgorithm()))
            ka = KeyAgreement.getInstance(DefaultAlgParams.getDefaultKeyExchangeAlg(privateKey.getAlgorithm()), provider);

        if (ka == null)
            throw new InvalidKeyException("Несоответствующий закрытый или открытый ключ");

        // Согласование ключей, H
        ka.init(privateKey);
        ka.doPhase(recipient.getPublicKey(), true);
        byte[] sharedSecret = ka.generateSecret();

        // Расчет ключа A ← Hash(S || H)
        SecureRandom random = new SecureRandom();
        // Produces 32 bytes, 256 bits, of seed, so each envelope gets a fresh key A even for the
        // same sender and recipient.
        byte[] seed = random.generateSeed(32);  // 256-бит случайная строка
        MessageDigest digest = MessageDigest.getInstance(
                DefaultAlgParams.getDefaultDigestAlg(recipient.getPublicKey().getAlgorithm()), provider);
        // Seed first, then shared secret; the decrypter hashes in the same order.
        digest.update(seed);
        digest.update(sharedSecret);
        byte[] cryptKeyA = digest.digest();

        // Расчет контрольной суммы CS ← Hash(M)
        digest.reset();
        digest.update(document);
        byte[] checksum = digest.digest();

        // Шифрование M ключом A
        byte[] encrypted = gostEncryptPKCS7Padding(document, cryptKeyA);
        byte[] senderCert = certificate.getEncoded();

        // Written as hex text, for example serial 6703 gives "1a2f"; the decrypter parses it back
        // in base 16.
        byte[] recipSN = recipient.getSerialNumber().toString(16).getBytes();

        // Пишем в поток конверт для получателя
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(ENVELOP_MAGIC);
        dos.writeInt(ENVELOP_VERSION);

        // All lengths are written before any data, in the order the decrypter reads them.
        dos.writeInt(senderCert.length);
        dos.writeInt(recipSN.length);
        dos.writeInt(seed.length);
        dos.writeInt(encrypted.length);
        dos.writeInt(checksum.length);

        dos.write(senderCert, 0, senderCert.length);
        dos.write(recipSN, 0, recipSN.length);
        dos.write(seed, 0, seed.length);
        dos.write(encrypted, 0, encrypted.length);
        dos.write(checksum, 0, checksum.length);

        dos.flush();

        return bos.toByteArray();
    }
}
