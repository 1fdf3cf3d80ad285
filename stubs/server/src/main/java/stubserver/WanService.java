// Part of the stand-in server (stubs/server): stands in for the WAN service .../ASMSServer (real-name
// check, activation, certificate find-back).
package stubserver;

import com.google.gson.JsonObject;

/**
 * JSON POST bodies, flat answers {"status": "0000" or a code, "message": .., ...}; an unknown or
 * expired token is answered 82000201. The face data (encPhoto) is a PKCS#7 envelope made for the
 * anti-fraud service's certificate, opened with its key. Users, activation codes and certificates
 * are the Signet store's: verifyuser answers the activation code of the identity's Signet user
 * (registering one for a new identity), or none once that user holds a certificate, to be found back.
 */
public class WanService extends JsonService {

    static final String OK = "0000", TOKEN_EXPIRED = "82000201", BAD_ENVELOPE = "82000301", NO_ACCOUNT = "82000302",
            NO_USER = "82000303", NO_SIGN_JOB = "82000304", BAD_SIGNATURE = "82000305";

    private final WanStore store;
    private final SignetStore signet;
    private final FaceRecords faces;
    private final ServerKey key;

    public WanService(WanStore store, SignetStore signet, FaceRecords faces, ServerKey key) {
        this.store = store;
        this.signet = signet;
        this.faces = faces;
        this.key = key;
    }

    static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    static JsonObject tokenExpired() {
        return status(TOKEN_EXPIRED, "本次登录时效已到期，请重新登录");
    }

    @Override
    protected JsonObject call(String name, JsonObject body) {
        synchronized (signet) {
            switch (name) {
                case "identity/verifyuser":
                    return verifyUser(body);
                case "user/active":
                    return active(body);
                case "user/findbackcert":
                    if (store.accountByToken(str(body, "accessToken")) == null) {
                        return tokenExpired();
                    }
                    return signet.userByIdentity(str(body, "realName"), str(body, "idNumber"), str(body, "idCardType"), "") == null
                            ? status(NO_USER, "用户不存在") : status(OK, "成功");
                default:
                    return null;
            }
        }
    }

    private JsonObject verifyUser(JsonObject body) {
        WanStore.Account account = store.accountByToken(str(body, "accessToken"));
        if (account == null) {
            return tokenExpired();
        }
        byte[] face = key.open(str(body, "encPhoto"));
        if (face == null) {
            return status(BAD_ENVELOPE, "人脸数据无法解密");
        }
        String idNumber = str(body, "idNumber");
        SignetStore.User user = signet.userByIdCard(idNumber);
        JsonObject reply = status(OK, "成功");
        if (!faces.check(idNumber, face) || user != null && (!user.name.equals(str(body, "realName")) || user.enterOrg != null)) {
            reply.addProperty("verifyResult", "0");
            return reply;
        }
        if (user == null) {
            user = signet.addUser("AC" + SignetStore.newId(), str(body, "realName"), account.mobile, idNumber, "SF", null);
        }
        reply.addProperty("verifyResult", "1");
        reply.addProperty("activeCode", user.authCode == null ? "" : user.authCode);
        return reply;
    }

    /**
     * Binds the Signet user, once it holds its certificate, to the mobile's account.
     */
    private JsonObject active(JsonObject body) {
        WanStore.Account account = store.accounts.get(str(body, "mobile"));
        SignetStore.User user = signet.users.get(str(body, "msspId"));
        if (account == null) {
            return status(NO_ACCOUNT, "账户不存在");
        }
        if (user == null || user.cert == null) {
            return status(NO_USER, "用户未下载证书");
        }
        account.msspId = user.msspId;
        return status(OK, "成功");
    }
}
