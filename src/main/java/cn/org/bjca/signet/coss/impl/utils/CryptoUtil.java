/*
 * Derives the client's SM2 private key by xoring a random value with hashes of the device
 * identifier and the PIN. It then computes the public key and SM2 signatures from that key.
 * Signing derives its nonce from the key, the message hash and a server value, so equal inputs
 * always give an equal signature. A separate SM4-CBC helper encrypts stored strings under a key
 * taken from the device identifier, so encrypt and decrypt must see the same identifier.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;
import android.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 密钥派生与 SM2 签名. 签名私钥 K = random xor H(设备标识) xor H(PIN), 只在本地算出, 不保存;
 * 服务端持有其公钥的证书, PIN 码错误时签名无法通过服务端验证.
 */
public class CryptoUtil {

    /**
     * These curve parameters are shared by key derivation and signing; n is the group order used
     * in every modular reduction.
     */
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * A single shared SecureRandom supplies both the storage IVs and any random bytes that callers
     * request.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * The output length follows a, and b must be at least as long, so both operands should be
     * hashes or keys of equal length.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /**
     * 版本 "1" 或 20 字节的 random 用 hashV1, 否则用 hashV2
     */
    public static byte[] deriveKey(byte[] deviceId, byte[] random, byte[] pin, String algoVersion) {
        // A 20-byte random matches the 20-byte SHA-1 output of hashV1, so such values use it even
        // without the version flag; otherwise the 32-byte SM3 hashes are used. Any change in the
        // device id or PIN bytes gives a different key.
        if ("1".equals(algoVersion) || random.length == 20) {
            return xor(xor(random, DigestUtil.hashV1(deviceId)), DigestUtil.hashV1(pin));
        }
        return xor(xor(random, DigestUtil.hashV2(deviceId)), DigestUtil.hashV2(pin));
    }

    private static BigInteger privateKey(byte[] key) {
        // The bytes are read as an unsigned big-endian number and reduced mod n, so a 32-byte
        // value above n wraps into range.
        return new BigInteger(1, key).mod(SM2.getN());
    }

    /**
     * @return 私钥 key 的 SM2 公钥 (04 || x || y)
     */
    public static byte[] deriveClientSecret(byte[] key) {
        // The uncompressed encoding is 65 bytes: 0x04, then the 32-byte x and y coordinates.
        return SM2.getG().multiply(privateKey(key)).normalize().getEncoded(false);
    }

    /**
     * 以私钥 key 对杂凑值 hash 作 SM2 签名. 随机数 k 由 key, hash 与服务端随机数 signParam 经 HMAC-SM3 导出.
     *
     * @return r, s (各 32 字节) 与公钥
     */
    public static byte[][] sign(byte[] signParam, byte[] key, byte[] hash) {
        BigInteger n = SM2.getN();
        BigInteger d = privateKey(key);
        BigInteger e = new BigInteger(1, hash);
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        byte[] block = new byte[hmac.getMacSize()];
        // HMac resets to its keyed state after each doFinal, so every pass computes a fresh
        // HMAC-SM3 over hash, signParam and the counter; the counter changes k only after a
        // rejected candidate.
        for (byte counter = 0; ; counter++) {
            hmac.update(hash, 0, hash.length);
            hmac.update(signParam, 0, signParam.length);
            hmac.update(counter);
            hmac.doFinal(block, 0);
            // The 32-byte MAC is mapped into [1, n-1] as its remainder mod n-1 plus one, so a
            // remainder of 0 gives k = 1 and k is never zero.
            BigInteger k = new BigInteger(1, block).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
            ECPoint p = SM2.getG().multiply(k).normalize();
            // The hash is read unsigned as e and first reduced here, where r = (e + x1) mod n and
            // x1 is the x-coordinate of k·G.
            BigInteger r = e.add(p.getAffineXCoord().toBigInteger()).mod(n);
            // SM2 needs a new k when r = 0 or r + k = n; the next counter value supplies it.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // s = (1 + d)^-1 · (k − r·d) mod n, and a zero s is also retried.
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                // r and s are left-padded to 32 bytes each, so a small value still gives a fixed
                // 64-byte signature.
                return new byte[][]{BigIntegers.asUnsignedByteArray(32, r),
                        BigIntegers.asUnsignedByteArray(32, s), deriveClientSecret(key)};
            }
        }
    }

    private static byte[] storageKey(Context context) {
        // SM4 takes a 128-bit key, so only the first 16 of SM3's 32 bytes are used; a changed
        // stored device id makes earlier ciphertexts undecryptable.
        return Arrays.copyOf(DigestUtil.hashV2(DeviceInfoUtil.getDeviceId(context).getBytes()), 16);
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
        // PaddedBufferedBlockCipher defaults to PKCS7 padding, so a wrong key or IV on decrypt
        // typically ends in InvalidCipherTextException from doFinal.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is only an upper bound, so the buffer is trimmed to the bytes actually
        // written; for example, 5 plain bytes encrypt to 16.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    /**
     * 数据库字段加密存储: SM4-CBC, 密钥取自设备标识, 密文前附 IV
     */
    public static String encrypt(Context context, String plain) throws InvalidCipherTextException {
        byte[] iv = randomBytes(16);
        // A fresh IV on each call makes equal plaintexts encrypt differently; the text is turned
        // into bytes with the default charset, and decrypt uses the same charset.
        return Base64.encodeToString(Arrays.concatenate(iv, sm4(true, storageKey(context), iv, plain.getBytes())), Base64.NO_WRAP);
    }

    public static String decrypt(Context context, String cipherText) throws InvalidCipherTextException {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        // The first 16 decoded bytes are the IV, so the input must decode to at least 16 bytes.
        return new String(sm4(false, storageKey(context), Arrays.copyOf(data, 16),
                Arrays.copyOfRange(data, 16, data.length)));
    }
}
