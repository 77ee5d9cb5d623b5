/*
 * Builds and extends CMS (PKCS#7) SignedData using the provider and private key held by the
 * MessageSigner base and the certificate chain kept here. Each method adds one new signer info
 * whose signing certificate is chain[0] and whose signature algorithm is chosen from the key's
 * algorithm name. It also embeds the whole chain in the certificate set. getPkcs7 starts a fresh
 * structure, while the two append methods parse an existing one, keep its certificates and signer
 * infos, and place the new signer beside them as a co-signature.
 */
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.pkix.DefaultAlgParams;

public class DocumentSigner extends MessageSigner {

    /**
     * The first element must be the certificate of privateKey, and the entire array is embedded in
     * every output; an empty array makes every signing method fail on chain[0].
     */
    protected X509Certificate[] chain;

    public DocumentSigner(final Provider provider, final X509Certificate[] chain, final PrivateKey privateKey) {
        super(provider, privateKey);
        this.chain = chain;
    }

    public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException,
            CMSException, IOException {
        // Passes no extra attributes, so the signer info builder keeps its default
        // signed-attribute generator.
        return getPkcs7(document, attached, null);
    }

    public byte[] getPkcs7(byte[] document, boolean attached, List<Attribute> extraSignedAttributes) throws CertificateEncodingException, OperatorCreationException,
            CMSException, IOException {
        CMSTypedData msg = new CMSProcessableByteArray(document);


        List<X509Certificate> certChain = Arrays.asList(this.chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();


        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        if (extraSignedAttributes != null && (!extraSignedAttributes.isEmpty())) {
            // Keyed by attribute type, so when two attributes share a type only the last one in
            // list order survives; the table is the base onto which
            // DefaultSignedAttributeTableGenerator adds its standard attributes.
            Hashtable ht = new Hashtable();
            for (Attribute attr : extraSignedAttributes) {
                ht.put(attr.getAttrType(), attr);
            }

            AttributeTable extraAttr = new AttributeTable(ht);
            signerInfoGeneratorBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(extraAttr));

        }

        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(this.privateKey);
        // The signer info is bound to chain[0]; if that certificate does not hold the public half
        // of privateKey, the signature will not verify against the embedded certificate.
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, this.chain[0]));

        gen.addCertificates(certs);
        // attached=true embeds the document in the output; with false it is left out, and a
        // verifier must be given the same bytes separately.
        CMSSignedData sigData = gen.generate(msg, attached);

        return sigData.getEncoded();
    }

    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException,
            CMSException, IOException {
        // pkcs7 is expected to be detached, and originalDocument must be the exact content its
        // signers covered. The new signer is computed over originalDocument and the old signer
        // infos are copied unchanged, so different bytes leave the old signatures unverifiable.
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);

        CMSTypedData msg = new CMSProcessableByteArray(originalDocument);


        List<X509Certificate> certChain = Arrays.asList(this.chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();


        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(this.privateKey);
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, this.chain[0]));

        // Certificates from the input are added first and the local chain after them, so the
        // output holds both sets.
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);
        SignerInformationStore signers = signedDocument.getSignerInfos();
        gen.addSigners(signers);


        // Generated without encapsulation, so the result stays detached like its input.
        return gen.generate(msg, false).getEncoded();
    }

    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException,
            CMSException, IOException {
        // The content is taken from the input itself, so pkcs7 must carry encapsulated content for
        // the new signer to have data to sign.
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);

        List<X509Certificate> certChain = Arrays.asList(this.chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();


        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(this.privateKey);
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, this.chain[0]));

        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);
        SignerInformationStore signers = signedDocument.getSignerInfos();
        gen.addSigners(signers);


        // Re-encapsulating the same content keeps the output attached and keeps the copied signer
        // infos matching it.
        return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
    }
}
