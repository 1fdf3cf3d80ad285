/*
 * Checks and refreshes a user's certificate state from a list of state codes saved in preferences
 * under "certStateList_" plus the user id. If the list holds "89003038", it asks the server for
 * the certificate; when the certificate is active, it stores it and clears the saved waiting and
 * list entries. Otherwise it runs a CertFlow authentication and reports according to its outcome.
 * Every path ends in one activity.returnResult call carrying an error code and a cert state. The
 * constructor reads the saved list, so checkCertState acts on the list as it was at construction.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.FlowCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.AskForCertData;
import cn.org.bjca.signet.coss.impl.bean.protocol.AskForCertRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.AskForCertResponse;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CertUtil;
import cn.org.bjca.signet.coss.impl.utils.JsonUtil2;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

import java.util.List;

public class CertStateFlow {

    private SignetCossApiActivity activity;

    private String userId;
    private String pin;

    private CoreDataBaseDao dao;
    private String appId;

    /**
     * Parsed once in the constructor and never reassigned, so later removals of the preference
     * entry do not change it.
     */
    private List<String> certStateList;

    public CertStateFlow(SignetCossApiActivity activity, String userId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
        this.pin = pin;

        appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);

        certStateList = JsonUtil2.fromJsonList(
                PreferenceUtil.getString(activity, "certStateList_" + userId, ""), String.class);
    }

    // 结果返回给开发者
    private void reportSuccess(String certState) {
        // Always reports the success code; the caller picks the cert state, null when none is
        // reported.
        CossResultBase result = new CossResultBase();
        result.setErrCode("0x00000000");
        result.setErrMsg("\u6210\u529f");
        result.setCertState(certState);
        activity.returnResult(result);
    }

    /**
     * Unlike reportSuccess, this carries a caller-given error code.
     */
    private void reportResult(String errCode, String errMsg, String certState) {
        // Every failure path uses this; requestCert passes "89003038" as the state, while the
        // CertFlow error path passes the state chosen in checkCertState.
        CossResultBase result = new CossResultBase();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        result.setCertState(certState);

        activity.returnResult(result);
    }

    private void requestCert() {
        AskForCertRequest request = new AskForCertRequest();
        request.setUserId(userId);
        request.setAppId(appId);
        // The server identifies the key by the stored "_KEY_ID" value for this user and app.
        request.setKeyId(dao.getInfo(userId, appId, "_KEY_ID"));

        ApiClient.sendRequest(activity, "/mobile/v1/askForCert", request, AskForCertResponse.class, new ApiCallback<AskForCertResponse>() {
            @Override
            public void onSuccess(AskForCertResponse response) {
                int status = response.getStatus();

                if (status == 200) {
                    AskForCertData askForCertData = response.getData();

                    // The status match ignores case, so "active" also counts.
                    if ("ACTIVE".equalsIgnoreCase(askForCertData.getCertStatus())) {
                        try {
                            // The certificate is stored before the preference entries are cleared,
                            // so a storage failure leaves both entries in place and reports
                            // "0x12200000" with state "89003038".
                            dao.updateInfo(userId, appId, "_SM2_SIGN_CERT", askForCertData.getCert());

                            // 已经拿到了证书, 清掉状态
                            PreferenceUtil.remove(activity, "isWaiting_" + userId);
                            PreferenceUtil.remove(activity, "certStateList_" + userId);

                            reportSuccess(null);
                        } catch (CossException e) {
                            e.printStackTrace();
                            reportResult("0x12200000", e.getMessage(), "89003038");
                        }
                    }
                    else {
                        // A 200 response with a certificate that is not active is still a success
                        // to the caller, but keeps the state "89003038" and the saved entries.
                        reportSuccess("89003038");
                    }
                }
                else {
                    // Non-200 statuses and transport failures both report "89003038" and leave
                    // saved preferences untouched.
                    reportResult(String.valueOf(status), response.getMessage(), "89003038");
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                reportResult(errorCode, errorMsg, "89003038");
            }
        });
    }

    public void checkCertState() {
        // Example: a saved list ["A","B"] takes this branch; a list holding "89003038" anywhere
        // goes to requestCert instead.
        if(!certStateList.contains("89003038")) {
            String certState = "";
            // Since this branch runs only when the list lacks "89003038", the loop takes the first
            // element, or leaves "" for an empty list.
            for (String state : certStateList) {
                if (!state.equals("89003038")) {
                    certState = state;
                    break;
                }
            }

            // Copied into a final local so the anonymous callback can read it.
            final String fState = certState;
            CertFlow certFlow = new CertFlow(activity, userId, pin, new FlowCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    String cState = fState;

                    // Only the "89004041" error clears the saved list and reports an empty state;
                    // other errors keep the list and report the state picked above.
                    if ("89004041".equals(errorCode)) {
                        PreferenceUtil.remove(activity, "certStateList_" + userId);
                        cState = "";
                    }
                    reportResult(errorCode, errorMsg, cState);
                }

                @Override
                public void onComplete(boolean certStateChanged) {
                    // Completion always clears the saved list; when the state changed, "89003038"
                    // is saved through CertUtil and reported, otherwise the state is null.
                    PreferenceUtil.remove(activity, "certStateList_" + userId);

                    if (certStateChanged) {
                        CertUtil.saveCertState(activity, userId, "89003038");
                        reportSuccess("89003038");
                    }
                    else {
                        reportSuccess(null);
                    }
                }
            });

            certFlow.authenticate();
        }
        // 去请求证书
        else {
            requestCert();
        }
    }
}
