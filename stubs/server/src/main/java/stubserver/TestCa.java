// Part of the stand-in server (stubs/server): stands in for the CA behind the back ends (SM2; key and
// certificate ca-key.pem and ca-cert.pem), which certifies the users' keys and checks their signatures.
package stubserver;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The test CA (SM2; key and certificate in stubs/server, its chain is the app asset BJCASM2CA.p7b):
 * issues certificates over the public keys clients send and verifies SM3withSM2 signatures.
 */
public class TestCa {

    public static final Provider BC = new BouncyCastleProvider();

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    private static final byte[] USER_ID = "1234567812345678".getBytes();

    public final X509CertificateHolder cert;

    private final PrivateKey key;

    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public TestCa(File dir) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(new File(dir, "ca-cert.pem")))) {
            cert = (X509CertificateHolder) parser.readObject();
        }
        try (PEMParser parser = new PEMParser(new FileReader(new File(dir, "ca-key.pem")))) {
            key = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
    }

    private static SubjectPublicKeyInfo keyInfo(byte[] point) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), SM2.getCurve().decodePoint(point).getEncoded(false));
    }

    /**
     * @param point the uncompressed SM2 point 04 || x || y (checked to lie on the curve)
     */
    public static PublicKey publicKey(byte[] point) throws Exception {
        return KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(keyInfo(point).getEncoded()));
    }

    public X509CertificateHolder issue(String subject, byte[] point, Date notBefore, Date notAfter) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(cert.getSubject(),
                BigInteger.valueOf(serial.incrementAndGet()), notBefore, notAfter,
                new X500Name("CN=" + subject + ",O=Test,C=CN"), keyInfo(point));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key));
    }

    /**
     * @return SM3(Z || message), the value an SM2 signer signs for the key at point
     */
    public static byte[] sm2Digest(byte[] point, byte[] message) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : new byte[][]{{0, (byte) (USER_ID.length * 8)}, USER_ID, SM2.getCurve().getA().getEncoded(),
                SM2.getCurve().getB().getEncoded(), Arrays.copyOfRange(SM2.getG().getEncoded(false), 1, 65),
                Arrays.copyOfRange(point, 1, 65)}) {
            digest.update(part, 0, part.length);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(message, 0, message.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * @return the DER signature built from the raw r and s
     */
    public static byte[] der(byte[] r, byte[] s) throws Exception {
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(new BigInteger(1, r)),
                new ASN1Integer(new BigInteger(1, s))}).getEncoded();
    }

    /**
     * @return the DER signature of a client signature "r;s;publicKey" (Base64), empty when malformed
     */
    public static byte[] der(String clientSignature) throws Exception {
        String[] sign = clientSignature.split(";");
        return sign.length == 3 ? der(Base64.getDecoder().decode(sign[0]), Base64.getDecoder().decode(sign[1])) : new byte[0];
    }

    /**
     * SM3withSM2 verification of a DER signature over message
     */
    public static boolean verify(PublicKey publicKey, byte[] message, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SM3withSM2", BC);
            verifier.initVerify(publicKey);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return whether the signature (Base64 DER) over message verifies against the certificate (Base64 DER)
     */
    public static boolean verifies(String cert, byte[] message, String signature) throws Exception {
        java.util.Base64.Decoder base64 = java.util.Base64.getMimeDecoder();
        byte[] point = new X509CertificateHolder(base64.decode(cert)).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        return verify(publicKey(point), message, base64.decode(signature));
    }
}
