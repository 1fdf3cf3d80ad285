/*
 * Wraps Bouncy Castle for two certificate operations. One seals bytes into a CMS enveloped message
 * for a single recipient certificate; the other checks a certificate against the CA certificates
 * in a PKCS#7 bundle. Both decode the certificate from Base64 and catch every exception. Failure
 * therefore shows up only as null or false, after a printed stack trace.
 */
package cn.org.bjca.signet.component.core.util;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;

public class CryptoUtils {

    /**
     * Passed as a Provider object to each getInstance call and builder, so nothing has to be
     * registered in java.security.Security.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * PKCS#7 数字信封: 内容以 AES-128-CBC 加密, 内容密钥经 ECDH (临时密钥与证书的 SM2 公钥) 交给证书持有者
     *
     * @param certBase64 接收者证书
     * @return DER 编码的 EnvelopedData, 失败时为 null
     */
    public static byte[] encryptEnvelope(String certBase64, byte[] content) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(Base64Utils.decode(certBase64)));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            // Key agreement needs both keys on the same curve, so the ephemeral key is generated
            // with the recipient key's own curve parameters. A certificate without an EC key fails
            // the cast, and the method returns null.
            generator.initialize(((ECPublicKey) cert.getPublicKey()).getParams());
            KeyPair ephemeral = generator.generateKeyPair();
            CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                    ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES128_WRAP).addRecipient(cert).setProvider(BC));
            return envelope.generate(new CMSProcessableByteArray(content),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 证书链校验: 证书在有效期内, 且由 p7b (PKCS#7 证书集) 中的某张 CA 证书签发
     */
    public static boolean verifySignature(byte[] p7b, String certBase64) {
        try {
            X509CertificateHolder cert = new X509CertificateHolder(Base64Utils.decode(certBase64));
            if (!cert.isValidOn(new Date())) {
                return false;
            }
            // getMatches(null) selects every certificate in the bundle. The first CA whose subject
            // equals the certificate's issuer and whose key verifies the signature ends the search
            // with true. If no CA matches, the loop falls through to false.
            for (X509CertificateHolder ca : new CMSSignedData(p7b).getCertificates().getMatches(null)) {
                if (ca.getSubject().equals(cert.getIssuer())
                        && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(ca))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
