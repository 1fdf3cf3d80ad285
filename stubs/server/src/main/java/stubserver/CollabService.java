// Part of the stand-in server (stubs/server): stands in for the collaboration server's mobile API calls
// beside COSS signing: students' authorizations and passwords, auto-sign, the server certificate and
// the identity checks of the COSS certificate request.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

/**
 * /mobile/v1/ calls named in CALLS (StubServer routes each here, the rest stay with CossService).
 * Student calls take a student's token (CollabStore), auto-sign calls a COSS user's (CossStore);
 * an unknown or expired token is answered 89005009. The identity calls find the COSS user by
 * activation code and answer {resultCode, resultMessage, ...} inside data.
 */
public class CollabService extends JsonService {

    static final String[] CALLS = {"queryDepartmentUser", "addAuthorization", "queryAuthorList", "authorizeSign",
            "updateUserPwd", "queryPerAutoSignRegion", "autoSignSwitchAndUpdateTime",
            "checkMobileAndGenSMSCode", "getAppCert", "userIdentity"};

    static final int AUTHORIZATION_EXPIRED = 890070009, NO_AUTHORIZATION = 890070010, WRONG_PASSWORD = 89005011,
            AUTO_SIGN_CLOSED = 89003070, BAD_ENVELOPE = 89002003;

    private static final String AUTHORIZE_TIME = "yyyy-MM-dd HH:mm:ss", AUTO_SIGN_TIME = "yyyy-MM-dd HH:mm";

    private final CollabStore store;
    private final CossStore coss;
    private final FaceRecords faces;
    private final ServerKey key;

    public CollabService(CollabStore store, CossStore coss, FaceRecords faces, ServerKey key) {
        this.store = store;
        this.coss = coss;
        this.faces = faces;
        this.key = key;
    }

    @Override
    protected JsonObject call(String name, JsonObject body) throws Exception {
        synchronized (coss) {
            switch (name) {
                case "getAppCert":
                    JsonObject data = new JsonObject();
                    data.addProperty("cert", key.cert);
                    return ok(data);
                case "userIdentity":
                    return userIdentity(body);
                case "checkMobileAndGenSMSCode":
                    return checkMobile(body);
                case "queryPerAutoSignRegion":
                case "autoSignSwitchAndUpdateTime":
                    CossStore.User user = coss.userByToken(str(body, "accessToken"));
                    return user == null ? fail(CossService.TOKEN_EXPIRED, "登录已失效，请重新登录") : autoSign(name, user, body);
                case "queryDepartmentUser":
                case "addAuthorization":
                case "queryAuthorList":
                case "authorizeSign":
                case "updateUserPwd":
                    CollabStore.Student student = store.studentByToken(str(body, "accessToken"));
                    return student == null ? fail(CossService.TOKEN_EXPIRED, "登录已失效，请重新登录") : student(name, student, body);
                default:
                    return null;
            }
        }
    }

    private static JsonObject result(String code, String message, CossStore.User user) {
        JsonObject data = new JsonObject();
        data.addProperty("resultCode", code);
        data.addProperty("resultMessage", message);
        if (user != null) {
            data.addProperty("mobile", user.mobile);
            data.addProperty("msspId", user.msspId);
        }
        return ok(data);
    }

    /**
     * userPhoto is the Base64 PKCS#7 envelope, made for getAppCert's certificate, of the live
     * check's face picture; the face must pass the check for the user's ID number.
     */
    private JsonObject userIdentity(JsonObject body) {
        CossStore.User user = coss.userByAuthCode(str(body, "authCode"));
        if (user == null) {
            return result(String.valueOf(CossService.BAD_AUTH_CODE), "激活码无效", null);
        }
        byte[] face = key.open(str(body, "userPhoto"));
        if (face == null) {
            return result(String.valueOf(BAD_ENVELOPE), "人脸数据无法解密", null);
        }
        if (!faces.check(user.idNumber, face)) {
            return result(String.valueOf(CossService.IDENTITY_MISMATCH), "人脸核验未通过", null);
        }
        user.identityVerified = true;
        return result("200", "成功", null);
    }

    /**
     * The SMS fallback: sends a code to the mobile of the activation code's user.
     */
    private JsonObject checkMobile(JsonObject body) {
        CossStore.User user = coss.userByAuthCode(str(body, "authCode"));
        if (user == null) {
            return result(String.valueOf(CossService.BAD_AUTH_CODE), "激活码无效", null);
        }
        store.sendSms(user.mobile);
        return result("200", "短信验证码已发送", user);
    }

    /**
     * @return the time, when it lies ahead and at most limitSeconds from now; else null
     */
    private static Date ahead(String text, String pattern, long limitSeconds) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            Date time = format.parse(text);
            long now = System.currentTimeMillis();
            return time.getTime() > now && time.getTime() <= now + limitSeconds * 1000 ? time : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private JsonObject autoSign(String name, CossStore.User user, JsonObject body) {
        boolean started = user.autoSignStarted && user.autoSignEnd.after(new Date());
        if ("queryPerAutoSignRegion".equals(name)) {
            JsonObject data = new JsonObject();
            data.addProperty("endTime", started ? new SimpleDateFormat(AUTO_SIGN_TIME).format(user.autoSignEnd) : "");
            data.addProperty("autoSignStatus", started ? "STARTED" : "CLOSED");
            return ok(data);
        }
        String operateType = str(body, "operateType");
        if (!operateType.equals("START") && !started) {
            return fail(AUTO_SIGN_CLOSED, "自动签名未开启");
        }
        if (operateType.equals("CLOSED")) {
            user.autoSignStarted = false;
            return ok(null);
        }
        Date end = ahead(str(body, "endTime"), AUTO_SIGN_TIME, store.autoSignExpireSeconds);
        if (!operateType.equals("START") && !operateType.equals("UPDATE") || end == null) {
            return fail(CossService.BAD_REQUEST, "自动签名截止时间有误");
        }
        user.autoSignStarted = true;
        user.autoSignEnd = end;
        return ok(null);
    }

    private CossStore.User departmentUser(CollabStore.Student student, String name, String mobile) {
        for (CossStore.User user : store.departments.getOrDefault(student.department, Collections.emptyList())) {
            if (user.name.equals(name) && user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject student(String name, CollabStore.Student student, JsonObject body) throws Exception {
        switch (name) {
            case "queryDepartmentUser":
                JsonArray users = new JsonArray();
                for (CossStore.User user : store.departments.getOrDefault(student.department, Collections.emptyList())) {
                    if (user.name.contains(str(body, "usernameKeyword"))) {
                        JsonObject out = new JsonObject();
                        out.addProperty("name", user.name);
                        out.addProperty("mobile", user.mobile);
                        users.add(out);
                    }
                }
                return ok(users);
            case "addAuthorization":
                CossStore.User authorizer = departmentUser(student, str(body, "name"), str(body, "mobile"));
                if (authorizer == null) {
                    return fail(CossService.NO_USER, "授权人不存在");
                }
                Date end = ahead(str(body, "endTime"), AUTHORIZE_TIME, store.authorizeExpireSeconds);
                if (end == null) {
                    return fail(CossService.BAD_REQUEST, "授权截止时间有误");
                }
                store.ask(student, authorizer, end);
                return ok(null);
            case "queryAuthorList":
                JsonArray list = new JsonArray();
                for (CollabStore.Authorization authorization : store.authorizations) {
                    if (authorization.authorizee == student && authorization.status().equals(str(body, "status"))) {
                        JsonObject out = new JsonObject();
                        out.addProperty("authorizerName", authorization.authorizer.name);
                        out.addProperty("authorizeeName", student.name);
                        out.addProperty("authorizerId", authorization.authorizer.msspId);
                        out.addProperty("authorizerPhone", authorization.authorizer.mobile);
                        out.addProperty("businessId", authorization.businessId);
                        out.addProperty("endTime", new SimpleDateFormat(AUTHORIZE_TIME).format(authorization.endTime));
                        list.add(out);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("dataList", list);
                return ok(data);
            case "authorizeSign":
                return authorizeSign(student, body);
            default:
                if (!student.password.equals(str(body, "oldUserPwd"))) {
                    return fail(WRONG_PASSWORD, "原密码错误");
                }
                if (str(body, "userPwd").isEmpty()) {
                    return fail(CossService.BAD_REQUEST, "新密码不能为空");
                }
                student.password = str(body, "userPwd");
                return ok(null);
        }
    }

    /**
     * Signs the authorizer's sign job with the key of a granted authorization of the authorizer to
     * this student, only while it runs.
     */
    private JsonObject authorizeSign(CollabStore.Student student, JsonObject body) throws Exception {
        String authorizerId = str(body, "authorizerId");
        CollabStore.Authorization granted = null;
        for (CollabStore.Authorization authorization : store.authorizations) {
            if (authorization.authorizee == student && authorization.authorizer.msspId.equals(authorizerId)
                    && authorization.key != null && (granted == null || "AUTHORIZE".equals(authorization.status()))) {
                granted = authorization;
            }
        }
        if (granted == null) {
            return fail(NO_AUTHORIZATION, "未获得该授权人的授权");
        }
        if (!"AUTHORIZE".equals(granted.status())) {
            return fail(AUTHORIZATION_EXPIRED, "授权已过期，请重新申请");
        }
        CossStore.SignJob job = coss.signJobs.get(str(body, "signJobId"));
        if (job == null || !job.msspId.equals(authorizerId) || job.signature != null) {
            return fail(CossService.NO_SIGN_JOB, "签名任务不存在或已签署");
        }
        job.signature = Base64.getEncoder().encodeToString(granted.key.sign(job.data));
        granted.signedJobs.add(job.id);
        return ok(null);
    }
}
