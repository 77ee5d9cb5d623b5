/*
 * Checks DocumentSigner's output with Bouncy Castle's own CMS parser. It covers attached and
 * detached signatures with an extra signed attribute, and user2 co-signing user1's detached and
 * attached signatures, where both signer infos must verify.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static uz.yt.cams.us.common.pki.TestKeys.BC;
import static uz.yt.cams.us.common.pki.TestKeys.DOCUMENT;
import static uz.yt.cams.us.common.pki.TestKeys.assertSignedBy;
import static uz.yt.cams.us.common.pki.TestKeys.certificate;

import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

class DocumentSignerTest {

    private static DocumentSigner signer(String alias) throws Exception {
        return new DocumentSigner(BC, TestKeys.chain(alias), TestKeys.key(alias));
    }

    @Test
    void signsAttachedAndDetachedWithExtraAttributes() throws Exception {
        // A signing-description attribute with a UTF-8 value, passed as an extra signed attribute;
        // the asserts expect it back unchanged among the signer's signed attributes.
        Attribute description = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription, new DERSet(new DERUTF8String("Договор")));
        DocumentSigner signer = signer("user1");

        CMSSignedData attached = new CMSSignedData(signer.getPkcs7(DOCUMENT, true, List.of(description)));
        // The attached form carries the exact document bytes as its content.
        assertArrayEquals(DOCUMENT, (byte[]) attached.getSignedContent().getContent());
        assertSignedBy(attached, certificate("user1"));
        assertEquals(description, attached.getSignerInfos().iterator().next().getSignedAttributes().get(description.getAttrType()));

        byte[] detached = signer.getPkcs7(DOCUMENT, false, List.of(description));
        // Parsed alone, the detached form has no content; it verifies only after the document is
        // joined to it again on the next line.
        assertNull(new CMSSignedData(detached).getSignedContent());
        CMSSignedData withContent = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), detached);
        assertSignedBy(withContent, certificate("user1"));
        assertEquals(description, withContent.getSignerInfos().iterator().next().getSignedAttributes().get(description.getAttrType()));
    }

    @Test
    void coSignsDetached() throws Exception {
        // user2 appends to user1's detached signature and must be given the document, which that
        // signature does not carry.
        byte[] both = signer("user2").appendPkcs7Detached(signer("user1").getPkcs7(DOCUMENT, false), DOCUMENT);

        assertNull(new CMSSignedData(both).getSignedContent());
        // assertSignedBy demands exactly two signer infos, so the append must add one and keep
        // user1's.
        assertSignedBy(new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), both), certificate("user1"), certificate("user2"));
    }

    @Test
    void coSignsAttached() throws Exception {
        // No document is passed here, yet the result must still hold it as content.
        CMSSignedData both = new CMSSignedData(signer("user2").appendPkcs7Attached(signer("user1").getPkcs7(DOCUMENT, true)));

        assertArrayEquals(DOCUMENT, (byte[]) both.getSignedContent().getContent());
        assertSignedBy(both, certificate("user1"), certificate("user2"));
    }
}
