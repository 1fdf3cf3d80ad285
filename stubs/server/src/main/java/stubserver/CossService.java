// Part of the stand-in server (stubs/server) that stands in for the app's back ends in tests.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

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
            NO_SIGN_JOB = 89006001, BAD_REQUEST = 400;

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
                case "genkey":
                    return genKey(body);
                case "reqcert":
                    return reqCert(body);
                case "userlogin":
                    return login(body);
                case "challengePin":
                    return challengePin(body);
                case "signinit":
                    return signInit(body);
                case "signfinish":
                    return signFinish(body);
                default:
                    return null;
            }
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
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
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", store.newToken(user));
        data.addProperty("policy", POLICY);
        data.addProperty("msspId", user.msspId);
        data.addProperty("mobile", user.mobile);
        data.addProperty("name", user.name);
        return ok(data);
    }

    /**
     * For each policy: keeps the client's public key and answers a nonce (signParam) and the SM2
     * digest of that nonce under the key (hash), which the client signs.
     */
    private JsonObject genKey(JsonObject body) throws Exception {
        CossStore.User user = store.userByToken(str(body, "accessToken"));
        if (user == null) {
            return fail(TOKEN_EXPIRED, "token失效");
        }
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
     * must verify over the nonce; then the CA certifies the key for a year.
     */
    private JsonObject reqCert(JsonObject body) throws Exception {
        CossStore.User user = store.userByToken(str(body, "accessToken"));
        if (user == null) {
            return fail(TOKEN_EXPIRED, "token失效");
        }
        JsonArray certs = new JsonArray();
        for (JsonElement element : JsonParser.parseString(str(body, "data")).getAsJsonArray()) {
            JsonObject in = element.getAsJsonObject();
            byte[] point = user.pendingKeys.get(str(in, "id"));
            String[] sign = str(in, "clientSign").split(";");
            if (point == null || sign.length != 3 || !Arrays.equals(point, unb64(sign[2]))
                    || !TestCa.verify(TestCa.publicKey(point), user.pendingNonces.get(str(in, "id")),
                    TestCa.der(unb64(sign[0]), unb64(sign[1])))) {
                return fail(BAD_REQUEST, "签名验证失败");
            }
            Date now = new Date();
            user.certExpiry = new Date(now.getTime() + 365 * DAY);
            X509CertificateHolder cert = ca.issue(user.name, point, now, user.certExpiry);
            user.cert = cert;
            user.publicKey = point;
            user.keyId = user.pendingKeyId;
            JsonObject out = new JsonObject();
            out.addProperty("id", str(in, "id"));
            out.addProperty("cert", b64(cert.getEncoded()));
            out.addProperty("certStatus", "ACTIVE");
            certs.add(out);
        }
        JsonObject data = new JsonObject();
        data.addProperty("keyId", user.keyId);
        data.addProperty("data", certs.toString());
        return ok(data);
    }

    private JsonObject login(JsonObject body) {
        CossStore.User user = store.users.get(str(body, "msspId"));
        if (user == null || user.cert == null || !user.keyId.equals(str(body, "keyId"))
                || !user.imei.equals(str(body, "imei"))) {
            return fail(NO_USER, "用户不存在或设备不匹配");
        }
        long now = System.currentTimeMillis();
        if (user.certExpiry.getTime() < now - 30 * DAY) {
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

    private JsonObject challengePin(JsonObject body) {
        CossStore.User user = store.userByToken(str(body, "accessToken"));
        if (user == null) {
            return fail(TOKEN_EXPIRED, "token失效");
        }
        CossStore.SignJob challenge = store.addJob("CP_", user.msspId, CossStore.randomBytes(32));
        JsonObject data = signScheme(challenge);
        data.addProperty("chalPinId", challenge.id);
        return ok(data);
    }

    private JsonObject signInit(JsonObject body) {
        CossStore.User user = store.userByToken(str(body, "accessToken"));
        if (user == null) {
            return fail(TOKEN_EXPIRED, "token失效");
        }
        CossStore.SignJob job = store.signJobs.get(str(body, "signJobId"));
        if (job == null || !job.msspId.equals(user.msspId)) {
            return fail(NO_SIGN_JOB, "签名任务不存在");
        }
        job.image = str(body, "image");
        return ok(signScheme(job));
    }

    /**
     * clientSignature "r;s;publicKey" must verify over the job's data against the user's
     * certificate; the DER signature is kept and answered.
     */
    private JsonObject signFinish(JsonObject body) throws Exception {
        CossStore.User user = store.userByToken(str(body, "accessToken"));
        if (user == null) {
            return fail(TOKEN_EXPIRED, "token失效");
        }
        CossStore.SignJob job = store.signJobs.get(str(body, "signJobId"));
        if (job == null || !job.msspId.equals(user.msspId)) {
            return fail(NO_SIGN_JOB, "签名任务不存在");
        }
        String[] sign = str(body, "clientSignature").split(";");
        byte[] signature = sign.length == 3 ? TestCa.der(unb64(sign[0]), unb64(sign[1])) : new byte[0];
        if (!TestCa.verify(TestCa.publicKey(user.publicKey), job.data, signature)) {
            return fail(WRONG_PIN, "PIN码错误");
        }
        job.signature = b64(signature);
        JsonObject data = new JsonObject();
        data.addProperty("signature", job.signature);
        return ok(data);
    }
}
