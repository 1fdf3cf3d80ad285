// Part of the stand-in server (stubs/server): stands in for the COSS cloud-signing service /mobile/v1/*
// (activation, key co-generation, certificates, login, PIN challenges, sign jobs, signature images).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The COSS (cloud signing) service, /mobile/v1/*. Keys are SM2: the client sends its public key
 * (clientSecret) and proves it by signing; the server certifies it and later accepts only
 * signatures that verify against that certificate, so a wrong PIN (another key) is refused.
 */
public class CossService extends JsonService {

    /** The one certificate policy issued: an SM2 signing key made with the client (the schema's _SM2_SIGN_*). */
    static final String POLICY = "{\"certPolicys\":[{\"id\":\"SM2_SIGN\",\"algoPolicy\":\"SM2\","
            + "\"signType\":\"SIGN\",\"certGenType\":\"COORDINATION\"}]}";

    static final int BAD_AUTH_CODE = 89002001, IDENTITY_MISMATCH = 89002002, NO_USER = 89001001,
            EXPIRED_OVER_MONTH = 89004041, EXPIRED = 89004042, TOKEN_EXPIRED = 89005009, WRONG_PIN = 89005010,
            NO_SIGN_JOB = 89006001, NO_SIGN_IMAGE = 89007001, BAD_REQUEST = 400;

    private static final long DAY = 24L * 3600 * 1000;

    private final CossStore store;
    private final TestCa ca;

    public CossService(CossStore store, TestCa ca) {
        this.store = store;
        this.ca = ca;
    }

    @Override
    protected JsonObject call(String name, JsonObject body) throws Exception {
        synchronized (store) {
            switch (name) {
                case "regwithauthcode":
                    return register(body, false);
                case "regWithAuthCodeWithIdenVerify":
                    return register(body, true);
                case "userlogin":
                    return login(body);
                case "askForCert":
                    return askForCert(body);
                case "authentication":
                    return authentication(body);
                case "signConfirm":
                    return signConfirm(body);
                case "genkey":
                case "reqcert":
                case "challengePin":
                case "signinit":
                case "signfinish":
                case "batchSignFinish":
                case "getSignImage":
                case "collectSignImage":
                case "getSignDataList":
                case "updatePerAutoSignRegion":
                    CossStore.User user = store.userByToken(str(body, "accessToken"));
                    return user == null ? fail(TOKEN_EXPIRED, "token失效") : withToken(name, user, body);
                default:
                    return null;
            }
        }
    }

    /**
     * The calls taking the access token, for its user.
     */
    private JsonObject withToken(String name, CossStore.User user, JsonObject body) throws Exception {
        switch (name) {
            case "genkey":
                return genKey(user, body);
            case "reqcert":
                return reqCert(user, body);
            case "challengePin":
                return challengePin(user, body);
            case "signinit":
                return signInit(user, body);
            case "signfinish":
                return signFinish(user, body);
            case "batchSignFinish":
                return batchSignFinish(user, body);
            case "getSignImage":
                return getSignImage(user, body);
            case "collectSignImage":
                return collectSignImage(user, body);
            case "getSignDataList":
                return getSignDataList(user, body);
            default:
                return updateAutoSignRegion(user, body);
        }
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * Certifies the key for a year from now.
     */
    private void issue(CossStore.User user, byte[] point, String keyId) throws Exception {
        Date now = new Date();
        user.certExpiry = new Date(now.getTime() + 365 * DAY);
        user.cert = ca.issue(user.name, point, now, user.certExpiry);
        user.publicKey = point;
        user.keyId = keyId;
    }

    /**
     * @return the user with a certificate under the request's msspId, keyId and device (imei), or null
     */
    private CossStore.User certifiedUser(JsonObject body) {
        CossStore.User user = store.users.get(str(body, "msspId"));
        return user == null || user.cert == null || !user.keyId.equals(str(body, "keyId"))
                || !user.imei.equals(str(body, "imei")) ? null : user;
    }

    private static boolean expiredOverMonth(CossStore.User user) {
        return user.certExpiry.getTime() < System.currentTimeMillis() - 30 * DAY;
    }

    /**
     * What registration and a renewal's signConfirm answer: a fresh token, the policy for genkey
     * and reqcert, and the user.
     */
    private JsonObject enrolment(CossStore.User user) {
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", store.newToken(user));
        data.addProperty("policy", POLICY);
        data.addProperty("msspId", user.msspId);
        data.addProperty("mobile", user.mobile);
        data.addProperty("name", user.name);
        return ok(data);
    }

    private JsonObject register(JsonObject body, boolean verifyIdentity) {
        CossStore.User user = store.userByAuthCode(str(body, "authCode"));
        if (user == null) {
            return fail(BAD_AUTH_CODE, "激活码无效");
        }
        if (verifyIdentity && !(user.name.equals(str(body, "userName")) && user.idNumber.equals(str(body, "idNumber"))
                && user.idType.equals(str(body, "idType")))) {
            return fail(IDENTITY_MISMATCH, "身份信息核验不通过");
        }
        user.imei = str(body, "imei");
        return enrolment(user);
    }

    /**
     * For each policy: keeps the client's public key and answers a nonce (signParam) and the SM2
     * digest of that nonce under the key (hash), which the client signs.
     */
    private JsonObject genKey(CossStore.User user, JsonObject body) throws Exception {
        JsonArray params = new JsonArray();
        for (JsonElement element : JsonParser.parseString(str(body, "data")).getAsJsonArray()) {
            JsonObject in = element.getAsJsonObject();
            byte[] point = unb64(str(in, "clientSecret"));
            TestCa.publicKey(point);
            byte[] nonce = CossStore.randomBytes(32);
            user.pendingKeys.put(str(in, "id"), point);
            user.pendingNonces.put(str(in, "id"), nonce);
            JsonObject out = new JsonObject();
            out.addProperty("id", str(in, "id"));
            out.addProperty("signParam", b64(nonce));
            out.addProperty("hash", b64(TestCa.sm2Digest(point, nonce)));
            params.add(out);
        }
        user.pendingKeyId = CossStore.newId("K");
        JsonObject data = new JsonObject();
        data.addProperty("keyId", user.pendingKeyId);
        data.addProperty("data", params.toString());
        return ok(data);
    }

    /**
     * clientSign is "r;s;publicKey" (Base64): the key must be the one sent to genkey and (r, s)
     * must verify over the nonce; then the CA certifies the key for a year, or, while the user's
     * certificate is on hold, answers it WAITING and keeps the key for askForCert.
     */
    private JsonObject reqCert(CossStore.User user, JsonObject body) throws Exception {
        JsonArray certs = new JsonArray();
        for (JsonElement element : JsonParser.parseString(str(body, "data")).getAsJsonArray()) {
            JsonObject in = element.getAsJsonObject();
            byte[] point = user.pendingKeys.get(str(in, "id"));
            String[] sign = str(in, "clientSign").split(";");
            if (point == null || sign.length != 3 || !Arrays.equals(point, unb64(sign[2]))
                    || !TestCa.verify(TestCa.publicKey(point), user.pendingNonces.get(str(in, "id")),
                    TestCa.der(str(in, "clientSign")))) {
                return fail(BAD_REQUEST, "签名验证失败");
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", str(in, "id"));
            if (user.certOnHold) {
                user.waitingKey = point;
                user.waitingKeyId = user.pendingKeyId;
                out.addProperty("certStatus", "WAITING");
            } else {
                issue(user, point, user.pendingKeyId);
                out.addProperty("cert", b64(user.cert.getEncoded()));
                out.addProperty("certStatus", "ACTIVE");
            }
            certs.add(out);
        }
        JsonObject data = new JsonObject();
        data.addProperty("keyId", user.pendingKeyId);
        data.addProperty("data", certs.toString());
        return ok(data);
    }

    private JsonObject login(JsonObject body) {
        CossStore.User user = certifiedUser(body);
        if (user == null) {
            return fail(NO_USER, "用户不存在或设备不匹配");
        }
        long now = System.currentTimeMillis();
        if (expiredOverMonth(user)) {
            return fail(EXPIRED_OVER_MONTH, "证书过期超过一个月");
        }
        if (user.certExpiry.getTime() < now) {
            return fail(EXPIRED, "证书已过期");
        }
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", store.newToken(user));
        data.addProperty("certStatus", user.certExpiry.getTime() < now + 30 * DAY ? "TEMPORARY" : "ACTIVE");
        return ok(data);
    }

    /**
     * What the client signs (Base64 data, CLEAR_DATA: hashed with the signer's key) and a fresh nonce.
     */
    private static JsonObject signScheme(CossStore.SignJob job) {
        JsonObject data = new JsonObject();
        data.addProperty("algoPolicy", "SM2");
        data.addProperty("signType", "SIGN");
        data.addProperty("data", b64(job.data));
        data.addProperty("signParame", b64(CossStore.randomBytes(32)));
        data.addProperty("dataType", "CLEAR_DATA");
        return data;
    }

    /**
     * The challenge is a nonce followed by the SM3 digests of the user's unsigned sign jobs, which
     * it covers: signed (signfinish), it lets batchSignFinish sign those jobs.
     */
    private JsonObject challengePin(CossStore.User user, JsonObject body) {
        ByteArrayOutputStream challengeData = new ByteArrayOutputStream();
        challengeData.write(CossStore.randomBytes(32), 0, 32);
        List<String> covers = new ArrayList<>();
        for (CossStore.SignJob job : store.signJobs.values()) {
            if (job.id.startsWith("SD_") && job.msspId.equals(user.msspId) && job.signature == null) {
                challengeData.write(sm3(job.data), 0, 32);
                covers.add(job.id);
            }
        }
        CossStore.SignJob challenge = store.addJob("CP_", user.msspId, challengeData.toByteArray());
        challenge.covers.addAll(covers);
        JsonObject data = signScheme(challenge);
        data.addProperty("chalPinId", challenge.id);
        return ok(data);
    }

    private JsonObject signInit(CossStore.User user, JsonObject body) {
        CossStore.SignJob job = store.signJobs.get(str(body, "signJobId"));
        if (job == null || !job.msspId.equals(user.msspId)) {
            return fail(NO_SIGN_JOB, "签名任务不存在");
        }
        if (!str(body, "image").isEmpty()) {
            job.signImgId = store.addImage(user.msspId, str(body, "image"));
        }
        return ok(signScheme(job));
    }

    /**
     * clientSignature "r;s;publicKey" must verify over the job's data against the user's
     * certificate; the DER signature is kept and answered.
     */
    private JsonObject signFinish(CossStore.User user, JsonObject body) throws Exception {
        CossStore.SignJob job = store.signJobs.get(str(body, "signJobId"));
        if (job == null || !job.msspId.equals(user.msspId)) {
            return fail(NO_SIGN_JOB, "签名任务不存在");
        }
        byte[] signature = TestCa.der(str(body, "clientSignature"));
        if (!TestCa.verify(TestCa.publicKey(user.publicKey), job.data, signature)) {
            return fail(WRONG_PIN, "PIN码错误");
        }
        job.signature = b64(signature);
        JsonObject data = new JsonObject();
        data.addProperty("signature", job.signature);
        return ok(data);
    }

    /**
     * A certificate on hold answers WAITING; once released it is issued over the key reqcert kept.
     */
    private JsonObject askForCert(JsonObject body) throws Exception {
        CossStore.User user = store.users.get(str(body, "userId"));
        String keyId = str(body, "keyId");
        if (user == null) {
            return fail(NO_USER, "用户不存在");
        }
        JsonObject data = new JsonObject();
        if (user.waitingKey != null && keyId.equals(user.waitingKeyId)) {
            if (user.certOnHold) {
                data.addProperty("certStatus", "WAITING");
                return ok(data);
            }
            issue(user, user.waitingKey, keyId);
            user.waitingKey = null;
        } else if (user.cert == null || !keyId.equals(user.keyId)) {
            return fail(NO_USER, "用户不存在或密钥不匹配");
        }
        data.addProperty("certStatus", "ACTIVE");
        data.addProperty("cert", b64(user.cert.getEncoded()));
        return ok(data);
    }

    /**
     * Before renewal the user proves the current key: the answer is data to sign (AU_ job) with a
     * nonce; a certificate expired over a month cannot be renewed.
     */
    private JsonObject authentication(JsonObject body) {
        CossStore.User user = certifiedUser(body);
        if (user == null) {
            return fail(NO_USER, "用户不存在或设备不匹配");
        }
        if (expiredOverMonth(user)) {
            return fail(EXPIRED_OVER_MONTH, "证书过期超过一个月");
        }
        CossStore.SignJob job = store.addJob("AU_", user.msspId, CossStore.randomBytes(32));
        JsonObject data = new JsonObject();
        data.addProperty("algoPolicy", "SM2");
        data.addProperty("signType", "SIGN");
        data.addProperty("waitSignJobHash", b64(job.data));
        data.addProperty("signParame", b64(CossStore.randomBytes(32)));
        data.addProperty("dataType", "CLEAR_DATA");
        data.addProperty("signJobId", job.id);
        return ok(data);
    }

    /**
     * The authentication data signed with the current key (keyId) opens a renewal: a fresh token and
     * the policy for genkey and reqcert.
     */
    private JsonObject signConfirm(JsonObject body) throws Exception {
        CossStore.SignJob job = store.signJobs.get(str(body, "signJobId"));
        CossStore.User user = job == null ? null : store.users.get(job.msspId);
        if (user == null || !job.id.startsWith("AU_") || job.used || !str(body, "keyId").equals(user.keyId)) {
            return fail(NO_SIGN_JOB, "签名任务不存在");
        }
        if (!TestCa.verify(TestCa.publicKey(user.publicKey), job.data, TestCa.der(str(body, "signature")))) {
            return fail(WRONG_PIN, "PIN码错误");
        }
        job.used = true;
        return enrolment(user);
    }

    /**
     * Signs the listed jobs with the PIN challenge the user signed (chalPinId), once: each job must
     * be one the challenge covers, and gets the challenge's signature over the digests of them all.
     */
    private JsonObject batchSignFinish(CossStore.User user, JsonObject body) {
        CossStore.SignJob challenge = store.signJobs.get(str(body, "chalPinId"));
        if (challenge == null || !challenge.id.startsWith("CP_") || !challenge.msspId.equals(user.msspId)
                || challenge.signature == null || challenge.used || !body.has("signJobList")) {
            return fail(NO_SIGN_JOB, "签名挑战不存在或未签署");
        }
        List<CossStore.SignJob> jobs = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("signJobList")) {
            CossStore.SignJob job = store.signJobs.get(id.getAsString());
            if (job == null || !challenge.covers.contains(job.id) || job.signature != null) {
                return fail(NO_SIGN_JOB, "签名任务不存在: " + id.getAsString());
            }
            jobs.add(job);
        }
        challenge.used = true;
        JsonArray list = new JsonArray();
        for (CossStore.SignJob job : jobs) {
            job.signature = challenge.signature;
            job.batchId = challenge.id;
            JsonObject out = new JsonObject();
            out.addProperty("signJobId", job.id);
            out.addProperty("signature", job.signature);
            list.add(out);
        }
        JsonObject data = new JsonObject();
        data.add("signDataList", list);
        return ok(data);
    }

    /**
     * signImgId "" is the user's hand-written seal ("" when none is set).
     */
    private JsonObject getSignImage(CossStore.User user, JsonObject body) {
        String id = str(body, "signImgId").isEmpty() ? user.sealImgId : str(body, "signImgId");
        if (id != null && !user.msspId.equals(store.imageOwners.get(id))) {
            return fail(NO_SIGN_IMAGE, "签名图片不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("signImage", id == null ? "" : store.signImages.get(id));
        return ok(data);
    }

    private JsonObject collectSignImage(CossStore.User user, JsonObject body) {
        String image = str(body, "image");
        try {
            unb64(image);
        } catch (IllegalArgumentException e) {
            image = "";
        }
        if (image.isEmpty()) {
            return fail(BAD_REQUEST, "签章图片格式错误");
        }
        user.sealImgId = store.addImage(user.msspId, image);
        JsonObject data = new JsonObject();
        data.addProperty("collectMessage", "设置手写签章成功");
        return ok(data);
    }

    /**
     * The user's sign jobs, unsigned (no status) or SIGNED, created within beginDate..endDate
     * (yyyy-MM-dd, either may be ""), newest first, one page of them.
     */
    private JsonObject getSignDataList(CossStore.User user, JsonObject body) {
        String status = str(body, "status");
        int pageNum = body.has("pageNum") ? body.get("pageNum").getAsInt() : 0;
        int pageSize = body.has("pageSize") ? body.get("pageSize").getAsInt() : 0;
        if (pageNum < 1 || pageSize < 1 || !(status.isEmpty() || status.equals("SIGNED"))) {
            return fail(BAD_REQUEST, "参数错误");
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<CossStore.SignJob> jobs = new ArrayList<>();
        for (CossStore.SignJob job : store.signJobs.values()) {
            String date = day.format(job.createTime);
            if (job.id.startsWith("SD_") && job.msspId.equals(user.msspId) && (job.signature != null) == !status.isEmpty()
                    && date.compareTo(str(body, "beginDate")) >= 0
                    && (str(body, "endDate").isEmpty() || date.compareTo(str(body, "endDate")) <= 0)) {
                jobs.add(job);
            }
        }
        jobs.sort(Comparator.comparing((CossStore.SignJob job) -> job.createTime).reversed().thenComparing(job -> job.id));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonArray signList = new JsonArray();
        for (CossStore.SignJob job : jobs.subList(Math.min((pageNum - 1) * pageSize, jobs.size()),
                Math.min(pageNum * pageSize, jobs.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("signJobId", job.id);
            item.addProperty("status", job.signature == null ? "UNSIGN" : "SIGNED");
            item.addProperty("createTime", time.format(job.createTime));
            item.addProperty("signImgId", job.signImgId);
            signList.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("currentNum", signList.size());
        data.addProperty("pageNum", pageNum);
        data.addProperty("pageSize", pageSize);
        data.addProperty("totalNum", jobs.size());
        data.addProperty("totalPage", (jobs.size() + pageSize - 1) / pageSize);
        data.add("signList", signList);
        return ok(data);
    }

    /**
     * timeRegion: the auto-sign time region in seconds.
     */
    private JsonObject updateAutoSignRegion(CossStore.User user, JsonObject body) {
        long seconds;
        try {
            seconds = Long.parseLong(str(body, "timeRegion"));
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        if (seconds <= 0) {
            return fail(BAD_REQUEST, "参数错误");
        }
        user.autoSignTimeRegion = seconds;
        return ok(null);
    }
}
