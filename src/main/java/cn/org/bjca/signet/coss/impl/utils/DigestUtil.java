/*
 * Provides SHA-1 and SM3 hashing helpers, plus the SM2 message digest whose Z prefix is computed
 * from a certificate's public key. hashV1 gives 20-byte SHA-1 and hashV2 gives 32-byte SM3,
 * matching the lengths CryptoUtil checks to pick a version.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.IOException;
import java.util.Arrays;

public class DigestUtil {

    /**
     * Its length in bits, 16 × 8 = 128, forms the two-byte prefix {0, 128} at the start of Z.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes();

    /**
     * Feeds the parts in order into a fresh digest; the output length is the digest's own size, 20
     * bytes for SHA-1 and 32 for SM3.
     */
    private static byte[] hash(Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * SM2 签名的杂凑值 SM3(Z || data), Z 由证书公钥与默认用户 ID 算出
     *
     * @param cert Base64 编码的证书
     */
    public static byte[] digest(String cert, byte[] data) throws IOException {
        // The certificate must be Base64 without line breaks; a malformed DER structure surfaces
        // as IOException.
        X509CertificateHolder holder = new X509CertificateHolder(Base64.decode(cert, Base64.NO_WRAP));
        byte[] publicKey = holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        // Z = SM3(length, id, a, b, Gx, Gy, Px, Py). The range copies drop the leading 0x04 byte,
        // so the certificate key must be an uncompressed 65-byte point.
        byte[] z = hash(new SM3Digest(), new byte[]{0, (byte) (USER_ID.length * 8)}, USER_ID,
                sm2.getCurve().getA().getEncoded(), sm2.getCurve().getB().getEncoded(),
                Arrays.copyOfRange(sm2.getG().getEncoded(false), 1, 65), Arrays.copyOfRange(publicKey, 1, 65));
        return hash(new SM3Digest(), z, data);
    }

    /**
     * 算法版本 "1" 的杂凑 (20 字节)
     */
    public static byte[] hashV1(byte[] data) {
        return hash(new SHA1Digest(), data);
    }

    /**
     * 算法版本 "2" 的杂凑 (SM3, 32 字节)
     */
    public static byte[] hashV2(byte[] data) {
        return hash(new SM3Digest(), data);
    }
}
