// Part of the stand-in server (stubs/server): stands in for the WAN H5 pages' back end .../signJob
// (the paperless web flow's sign jobs).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Flat answers as WanService's, for the WAN accounts' tokens (82000201 when unknown or expired).
 * queryjobid answers the Signet sign job behind an H5 sign id of the account; sign takes the
 * signature back once it verifies over that job's data against its user's certified key.
 */
public class H5Service extends JsonService {

    private final WanStore store;
    private final SignetStore signet;

    public H5Service(WanStore store, SignetStore signet) {
        this.store = store;
        this.signet = signet;
    }

    @Override
    protected JsonObject call(String name, JsonObject body) throws Exception {
        if (!name.equals("queryjobid") && !name.equals("sign")) {
            return null;
        }
        synchronized (signet) {
            WanStore.Account account = store.accountByToken(str(body, "accessToken"));
            if (account == null) {
                return WanService.tokenExpired();
            }
            WanStore.H5Job h5Job = store.h5Jobs.get(str(body, "signId"));
            if (h5Job == null || h5Job.account != account) {
                return WanService.status(WanService.NO_SIGN_JOB, "签署任务不存在");
            }
            if (name.equals("queryjobid")) {
                JsonObject reply = WanService.status(WanService.OK, "成功");
                reply.addProperty("signId", h5Job.signId);
                reply.addProperty("signJobId", h5Job.job.id);
                return reply;
            }
            byte[] signature;
            try {
                signature = Base64.getDecoder().decode(str(body, "signResult"));
            } catch (IllegalArgumentException e) {
                signature = new byte[0];
            }
            SignetStore.User user = signet.users.get(h5Job.job.msspId);
            if (user == null || user.publicKey == null
                    || !TestCa.verify(TestCa.publicKey(user.publicKey), h5Job.job.data, signature)) {
                return WanService.status(WanService.BAD_SIGNATURE, "签名验证失败");
            }
            h5Job.signResult = str(body, "signResult");
            return WanService.status(WanService.OK, "签署成功");
        }
    }
}
