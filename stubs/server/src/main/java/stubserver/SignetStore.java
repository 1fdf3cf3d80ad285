// Part of the stand-in server (stubs/server): stands in for what the Signet back office holds: users,
// certificate requests with their SMS codes, sign jobs, files, enterprises' seals, documents, app configuration.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the Signet back office holds, in memory: users (personal, or enterprise with an
 * organisation number) with their activation codes, open certificate requests with their SMS
 * codes, sign jobs, uploaded files, enterprises with their seals, cloud documents and the app
 * configuration. Tests fill it with addUser, addSignJob, addSeal and addDocument and read the SMS
 * sent to a mobile with lastSms.
 */
public class SignetStore {

    public static class User {
        /** Personal users' ids start with "P", enterprise users' with "E". */
        public final String msspId;
        public final String name, mobile, idCard, idCardType, enterOrg;
        /** The activation code; used up once the first certificate is issued. */
        public String authCode;
        /** The certified SM2 public key (04 || x || y), its certificate (Base64) and the device holding it. */
        public byte[] publicKey;
        public String cert, deviceId;
        /** "0", or the state code userstate answers (e.g. 0x8000100C frozen, 0x8000100D revoked). */
        public String state = "0";
        /** The devices a certificate was issued to, by device id, with the time of issue (ms); the hand-written signature (Base64 PNG). */
        public final Map<String, Long> devices = new LinkedHashMap<>();
        public String signImage;
        /** Set by the back office: this user's certificate requests need the face check (live check). */
        public boolean liveCheck;

        User(String authCode, String name, String mobile, String idCard, String idCardType, String enterOrg) {
            this.msspId = (enterOrg == null ? "P" : "E") + newId();
            this.authCode = authCode;
            this.name = name;
            this.mobile = mobile;
            this.idCard = idCard;
            this.idCardType = idCardType;
            this.enterOrg = enterOrg;
        }
    }

    /** A certificate request waiting for the SMS code sent to the user. */
    public static class CertRequest {
        public final User user;
        public String otp;

        CertRequest(User user) {
            this.user = user;
        }
    }

    public static class SignJob {
        public final String id, msspId, businessId;
        public final byte[] data;
        /** The verified signature (Base64 DER) once signed. */
        public String signature;

        SignJob(String msspId, String businessId, byte[] data) {
            this.id = "SJ" + newId();
            this.msspId = msspId;
            this.businessId = businessId;
            this.data = data;
        }
    }

    /** An enterprise (by organisation number) and the seals its users sign with. */
    public static class Enterprise {
        public final String enterOrg, name;
        public final List<Seal> seals = new ArrayList<>();

        Enterprise(String enterOrg, String name) {
            this.enterOrg = enterOrg;
            this.name = name;
        }
    }

    public static class Seal {
        public final String id, name, type;
        /** The seal picture, Base64 PNG. */
        public final String image;

        Seal(String name, String type, String image) {
            this.id = "S" + newId();
            this.name = name;
            this.type = type;
            this.image = image;
        }
    }

    /** A document in the cloud, signed through its sign job. */
    public static class Document {
        public final String id, msspId, url, location;
        public final SignJob job;

        Document(String msspId, String url, String location, SignJob job) {
            this.id = "D" + newId();
            this.msspId = msspId;
            this.url = url;
            this.location = location;
            this.job = job;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, CertRequest> requests = new HashMap<>();
    public final Map<String, SignJob> signJobs = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, Enterprise> enterprises = new HashMap<>();
    public final Map<String, Document> documents = new HashMap<>();
    /** Uploaded head photos by ID number. */
    public final Map<String, String> idCardImages = new HashMap<>();
    /** The SMS codes sent, by mobile, oldest first. */
    public final Map<String, List<String>> sms = new HashMap<>();
    public String appConfig = "{\"idcardType\":[\"SF\",\"HZ\",\"GA\"],\"ocrRetryTime\":2}";

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }

    /**
     * @param enterOrg the enterprise's organisation number, or null for a personal user
     */
    public synchronized User addUser(String authCode, String name, String mobile, String idCard, String idCardType,
                                     String enterOrg) {
        User user = new User(authCode, name, mobile, idCard, idCardType, enterOrg);
        users.put(user.msspId, user);
        return user;
    }

    public synchronized SignJob addSignJob(String msspId, String businessId, byte[] data) {
        SignJob job = new SignJob(msspId, businessId, data);
        signJobs.put(job.id, job);
        return job;
    }

    /**
     * A seal of the enterprise with that organisation number (named name the first time).
     */
    public synchronized Seal addSeal(String enterOrg, String name, String sealName, String sealType, String image) {
        Seal seal = new Seal(sealName, sealType, image);
        enterprises.computeIfAbsent(enterOrg, org -> new Enterprise(org, name)).seals.add(seal);
        return seal;
    }

    /**
     * A document of the user, with a sign job over its content.
     */
    public synchronized Document addDocument(String msspId, String url, String location, byte[] content) {
        Document document = new Document(msspId, url, location, addSignJob(msspId, "DOCU", content));
        documents.put(document.id, document);
        return document;
    }

    /**
     * @return the last SMS code sent to the mobile, or null
     */
    public synchronized String lastSms(String mobile) {
        List<String> sent = sms.get(mobile);
        return sent == null ? null : sent.get(sent.size() - 1);
    }

    synchronized void sendSms(CertRequest request) {
        request.otp = String.format("%06d", random.nextInt(1000000));
        sms.computeIfAbsent(request.user.mobile, mobile -> new ArrayList<>()).add(request.otp);
    }

    synchronized User userByAuthCode(String authCode) {
        for (User user : users.values()) {
            if (user.authCode != null && user.authCode.equals(authCode)) {
                return user;
            }
        }
        return null;
    }

    /**
     * @param enterOrg an enterprise user needs its organisation number, a personal one none ("")
     */
    synchronized User userByIdentity(String name, String idCard, String idCardType, String enterOrg) {
        for (User user : users.values()) {
            if (user.name.equals(name) && user.idCard.equalsIgnoreCase(idCard) && user.idCardType.equals(idCardType)
                    && (user.enterOrg == null ? enterOrg.isEmpty() : user.enterOrg.equals(enterOrg))) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByIdCard(String idCard) {
        for (User user : users.values()) {
            if (user.idCard.equalsIgnoreCase(idCard)) {
                return user;
            }
        }
        return null;
    }
}
