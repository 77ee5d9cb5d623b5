/*
 * Produces CMS signatures that also carry a time-stamp token. Each public method first calls the
 * inherited DocumentSigner routine: a new signature, a co-signature over a detached document, or a
 * co-signature over an attached one. It then parses the resulting bytes back into CMSSignedData
 * and passes that object to the TimeStamper, together with the request context, the first chain
 * certificate and the token provider. The encoding of the stamped structure is what the method
 * returns.
 */
package uz.yt.cams.us.common.pki;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.provider.TimeStampTokenProvider;

public class DocumentOnlineSigner extends DocumentSigner {
    protected TimeStamper timeStamper;
    protected TimeStampTokenProvider timeStampTokenProvider;

    public DocumentOnlineSigner(final Provider provider,final
    X509Certificate[] chain, final PrivateKey privateKey, final TimeStampTokenProvider timeStampTokenProvider, final TimeStamper
    timeStamper) {
        super(provider, chain, privateKey);
        this.timeStampTokenProvider = timeStampTokenProvider;
        this.timeStamper = timeStamper;
    }


    /**
     * Подписывает сообщение и добавляет метку времени.
     * @param document документ для подписи
     * @param attached добавлять ли контент подписанным сообщением
     * @return PKCS#7
     */
    public byte[] getPkcs7WithTimeStamp(Context ctx, byte[] document, boolean attached) throws Exception {
        // The signed bytes are parsed again because the time stamper takes a CMSSignedData object,
        // not raw encoding; any signing failure throws before a stamp is requested.
        CMSSignedData signedData = new CMSSignedData(getPkcs7(document, attached));
        return timeStamper.attachTimeStampToken(ctx, signedData, chain[0], this.timeStampTokenProvider).getEncoded();
    }

    public byte[] appendPkcs7DetachedWithTimeStamp(Context ctx, byte[] pkcs7, byte[] originalDocument) throws Exception {
        CMSSignedData signedData = new CMSSignedData(appendPkcs7Detached(pkcs7, originalDocument));
        return timeStamper.attachTimeStampToken(ctx, signedData, chain[0], this.timeStampTokenProvider).getEncoded();
    }

    public byte[] appendPkcs7AttachedWithTimeStamp(Context ctx, byte[] pkcs7) throws Exception {
        CMSSignedData signedData = new CMSSignedData(appendPkcs7Attached(pkcs7));
        return timeStamper.attachTimeStampToken(ctx, signedData, chain[0], this.timeStampTokenProvider).getEncoded();
    }
}
