/*
 * Runs a batch signing. A ChallengePinFlow logs the user in, gets a PIN and signs one server
 * challenge. The resulting sign job id is then sent, together with the job list from the
 * activity's intent, to finish the batch on the server. Results and errors go back through the
 * activity, each carrying whether login reported a changed certificate state. The flag and the PIN
 * are fields that the PinCallback sets before finishBatchSign and deliverResult read them, so
 * start is the only entry point and is called once after construction.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.signet.coss.bean.CossBatchSignResult;
import cn.org.bjca.signet.coss.bean.SignatureInfo;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.PinCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossBatchSignData;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossBatchSignRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossBatchSignResponse;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;

import java.util.List;

public class BatchSignFlow {

    /**
     * Set by onCertStateChanged after a successful login; if login fails first it stays false, so
     * early errors report no change.
     */
    private boolean certStateChanged = false;

    private SignetCossApiActivity activity;

    private String userId;
    private String pin;

    private CoreDataBaseDao dao;
    private String appId;

    /**
     * Shows the loading indicator at once; it is hidden again only when the challenge flow signals
     * PIN input.
     */
    public BatchSignFlow(SignetCossApiActivity activity, String userId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
        this.pin = pin;

        // appId and dao together key every stored-value lookup below, always combined with userId.
        appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);
    }

    private void finishBatchSign(String signJobId) {
        // Finishes the batch under the challenge's id; the access token is read from storage here
        // rather than taken from the login callback.
        CossBatchSignRequest request = new CossBatchSignRequest();
        request.setAccessToken(dao.getInfo(userId, appId, "_TOKEN"));
        request.setChalPinId(signJobId);
        // The job list comes from the launching intent's extras under "signJobList"; a missing key
        // gives null, which is sent as is.
        request.setSignJobList(activity.getIntent().getExtras().getStringArrayList("signJobList"));

        ApiClient.sendRequest(activity, "/mobile/v1/batchSignFinish", request, CossBatchSignResponse.class, new ApiCallback<CossBatchSignResponse>() {
            @Override
            public void onSuccess(CossBatchSignResponse response) {
                // Only status 200 counts as success; any other status becomes a string error code,
                // e.g. 401 is reported as "401" with the server's message.
                int status = response.getStatus();

                // 签名成功
                if (status == 200) {
                    CossBatchSignData signData = response.getData();

                    deliverResult(signData.getSignDataList());
                }
                else {
                    reportError(String.valueOf(status), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                reportError(errorCode, errorMsg);
            }
        });
    }

    private void reportError(String code, String msg) {
        // Every failure after the flow starts comes here so the error carries the cert-state flag
        // recorded at login.
        activity.returnErrorWithCertState(code, msg, certStateChanged);
    }

    // 结果返回给开发者
    private void deliverResult(List<SignatureInfo> signList) {
        // Packs the signatures with the PIN actually used, which may have been typed or decrypted
        // during the flow rather than passed to the constructor.
        CossBatchSignResult result = new CossBatchSignResult();
        result.setErrCode("0x00000000");
        result.setErrMsg("\u6210\u529f");
        result.setPin(pin);
        result.setSignatureList(signList);

        // The cert-state code is set only when login reported a change; otherwise it is left
        // unset.
        if (certStateChanged) {
            result.setCertState("0x82400001");
        }

        activity.returnResult(result);
    }

    // 流程开始
    public void start() {
        // Only onSignSuccess continues the batch; the other callbacks toggle the loading
        // indicator, record the flag or end the flow.
        ChallengePinFlow challengePinFlow = new ChallengePinFlow(activity, userId, pin, new PinCallback() {
            @Override
            public void onSignStart() {
                activity.showLoading();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                reportError(errorCode, errorMsg);
            }

            @Override
            public void onSignSuccess(String signature, String cert, String signId, String pin) {
                // Keeps the PIN the challenge flow ended up using so deliverResult can return it.
                BatchSignFlow.this.pin = pin;
                // signId is the challenge's chalPinId, sent back as the batch request's chalPinId.
                finishBatchSign(signId);
            }

            @Override
            public void onCertStateChanged(boolean certStateChanged) {
                BatchSignFlow.this.certStateChanged = certStateChanged;
            }

            @Override
            public void onPinInput() {
                activity.hideLoading();
            }

            @Override
            public void onLoginError(String errorCode, String errorMsg) {
                // Login errors use a separate activity path that carries no cert-state flag.
                activity.returnLoginError(errorCode, errorMsg);
            }
        });

        challengePinFlow.start();
    }
}
