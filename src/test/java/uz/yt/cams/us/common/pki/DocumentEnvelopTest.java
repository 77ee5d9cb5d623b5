/*
 * Checks that an envelope from user1 to user2 opens to the original document. It also checks that
 * opening or parsing fails with the expected exception when the key is wrong, a ciphertext bit is
 * flipped, or the layout is cut short or altered.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uz.yt.cams.us.common.pki.TestKeys.BC;
import static uz.yt.cams.us.common.pki.TestKeys.DOCUMENT;
import static uz.yt.cams.us.common.pki.TestKeys.certificate;
import static uz.yt.cams.us.common.pki.TestKeys.key;

import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.jupiter.api.Test;

import uz.yt.cams.us.common.pki.dto.EnvelopInfo;
import uz.yt.cams.us.common.pki.exception.DecryptionException;
import uz.yt.cams.us.common.pki.exception.EnvelopFormatException;

class DocumentEnvelopTest {

    /**
     * Each call builds a fresh envelope, so tests that damage bytes do not affect each other.
     */
    private static byte[] envelop() throws Exception {
        return new DocumentEncrypter(BC, certificate("user1"), key("user1")).createEnvelop(certificate("user2"), DOCUMENT);
    }

    @Test
    void recipientOpensEnvelop() throws Exception {
        EnvelopInfo info = DocumentDecrypter.getEnvelopInfo(envelop());

        assertEquals(new JcaX509CertificateHolder(certificate("user1")), info.getSenderCertificate());
        assertEquals(certificate("user2").getSerialNumber(), info.getRecipientSerialNumber());
        assertArrayEquals(DOCUMENT, new DocumentDecrypter(BC, key("user2")).openEnvelop(info));
    }

    @Test
    void wrongKeyOrDamagedDataDoesNotOpen() throws Exception {
        byte[] envelop = envelop();
        EnvelopInfo info = DocumentDecrypter.getEnvelopInfo(envelop);
        // user1 is the sender, not the recipient, so its key must not open the envelope.
        assertThrows(DecryptionException.class, () -> new DocumentDecrypter(BC, key("user1")).openEnvelop(info));

        // The first byte of the encrypted part, which lies just before the checksum.
        envelop[envelop.length - info.getChecksum().length - info.getEncrypted().length] ^= 1;
        // Flipping a ciphertext bit keeps the layout readable, so parsing succeeds and only
        // opening must fail.
        EnvelopInfo damaged = DocumentDecrypter.getEnvelopInfo(envelop);
        assertThrows(DecryptionException.class, () -> new DocumentDecrypter(BC, key("user2")).openEnvelop(damaged));
    }

    @Test
    void badLayoutIsRejected() throws Exception {
        byte[] envelop = envelop();
        // One byte short is a layout error, caught by parsing before any key is used.
        assertThrows(EnvelopFormatException.class, () -> DocumentDecrypter.getEnvelopInfo(Arrays.copyOf(envelop, envelop.length - 1)));

        // A change to the leading byte is likewise rejected at parsing time, not at opening.
        envelop[0] ^= 1;
        assertThrows(EnvelopFormatException.class, () -> DocumentDecrypter.getEnvelopInfo(envelop));
    }
}
