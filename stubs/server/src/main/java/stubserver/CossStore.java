// Part of the stand-in server (stubs/server): stands in for what the COSS back office holds: users with
// their activation codes, access tokens, sign jobs and signature images.
package stubserver;

import org.bouncycastle.cert.X509CertificateHolder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the COSS back office holds, in memory: users with their activation codes, access tokens and
 * sign jobs. Tests fill it with addUser and addSignJob.
 */
public class CossStore {

    public static class User {
        public final String msspId = newId("U");
        public final String authCode, name, mobile, idNumber, idType;
        /** Set by genkey, certified by reqcert: policy id to the client's public key and the nonce it signs. */
        public final Map<String, byte[]> pendingKeys = new HashMap<>(), pendingNonces = new HashMap<>();
        public String pendingKeyId, keyId, imei;
        public byte[] publicKey;
        public X509CertificateHolder cert;
        /** When the certificate expires; login refuses an expired one and marks one near expiry TEMPORARY. */
        public Date certExpiry;
        /** Auto-sign, kept by CollabService: on or off and until when. */
        public boolean autoSignStarted;
        public Date autoSignEnd;
        /** Set when userIdentity's face check accepted the identity for this user's activation code. */
        public boolean identityVerified;
        /**
         * While true, reqcert answers the certificate WAITING and keeps the key (waitingKey, under
         * waitingKeyId); askForCert issues it once the back office sets this false.
         */
        public boolean certOnHold;
        public byte[] waitingKey;
        public String waitingKeyId;
        /** The id of the hand-written seal (collectSignImage) in signImages, or null. */
        public String sealImgId;
        /** The auto-sign time region, in seconds (the app's and the COSS SDK's updatePerAutoSignRegion). */
        public long autoSignTimeRegion;

        User(String authCode, String name, String mobile, String idNumber, String idType) {
            this.authCode = authCode;
            this.name = name;
            this.mobile = mobile;
            this.idNumber = idNumber;
            this.idType = idType;
        }
    }

    /**
     * A sign job (id "SD_..."), a PIN challenge (id "CP_...") or a renewal proof (id "AU_..."): data
     * the user signs, and the signature once done. A challenge covers the user's unsigned sign jobs
     * (covers); a sign job signed in such a batch keeps the challenge's id (batchId).
     */
    public static class SignJob {
        public final String id, msspId;
        public final byte[] data;
        public final List<String> covers = new ArrayList<>();
        public String signImgId, signature, batchId;
        public Date createTime = new Date();
        public boolean used;

        SignJob(String id, String msspId, byte[] data) {
            this.id = id;
            this.msspId = msspId;
            this.data = data;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, SignJob> signJobs = new HashMap<>();
    /** Signature images (Base64) by id: seals and the images sign jobs were signed with; the owner's msspId in imageOwners. */
    public final Map<String, String> signImages = new HashMap<>(), imageOwners = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** When each token was issued; it runs for tokenLifetimeMillis as that stands when it is used. */
    private final Map<String, Long> tokenIssued = new HashMap<>();
    public long tokenLifetimeMillis = 30 * 60 * 1000;

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public synchronized User addUser(String authCode, String name, String mobile) {
        return addUser(authCode, name, mobile, "", "");
    }

    public synchronized User addUser(String authCode, String name, String mobile, String idNumber, String idType) {
        User user = new User(authCode, name, mobile, idNumber, idType);
        users.put(user.msspId, user);
        return user;
    }

    public synchronized SignJob addSignJob(String msspId, byte[] data) {
        return addJob("SD_", msspId, data);
    }

    synchronized SignJob addJob(String prefix, String msspId, byte[] data) {
        SignJob job = new SignJob(newId(prefix), msspId, data);
        signJobs.put(job.id, job);
        return job;
    }

    synchronized String addImage(String msspId, String image) {
        String id = newId("SI_");
        signImages.put(id, image);
        imageOwners.put(id, msspId);
        return id;
    }

    /**
     * @return the user holding this activation code, whose certificate is not yet issued
     */
    synchronized User userByAuthCode(String authCode) {
        for (User user : users.values()) {
            if (user.authCode.equals(authCode) && user.cert == null) {
                return user;
            }
        }
        return null;
    }

    synchronized String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        tokenIssued.put(token, System.currentTimeMillis());
        return token;
    }

    /**
     * @return the token's user, or null for an unknown or expired token
     */
    synchronized User userByToken(String token) {
        Long issued = tokenIssued.get(token);
        return issued == null || issued + tokenLifetimeMillis <= System.currentTimeMillis() ? null : tokens.get(token);
    }
}
