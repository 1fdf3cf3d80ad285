/*
 * Fetches one page of the user's sign list from the server and returns it through the activity.
 * start() first runs UserLoginTask, and only its onLoginSuccess goes on into fetchSignList with
 * the new access token. Both error callbacks end the call with returnError. Paging, date range and
 * list type come from the "signListInfo" extra of the intent that launched the activity, so that
 * extra must be present before start() is called.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.signet.coss.bean.CossGetSignListResult;
import cn.org.bjca.signet.coss.bean.SignListInfo;
import cn.org.bjca.signet.coss.enums.SignListType;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossGetSignDataListRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignListData;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignListResponse;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;

public class SignListLoader {

    private SignetCossApiActivity activity;
    private String msspId;

    public SignListLoader(SignetCossApiActivity activity, String msspId) {
        // The loading state shows as soon as the loader is built, before start() runs.
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
    }

    private void fetchSignList(String accessToken) {
        // A missing extras bundle or "signListInfo" entry would fail here, inside the login
        // callback, with no error return to the activity.
        SignListInfo signListInfo = (SignListInfo) activity.getIntent().getExtras().getSerializable("signListInfo");

        CossGetSignDataListRequest request = new CossGetSignDataListRequest();
        request.setAccessToken(accessToken);
        request.setPageNum(signListInfo.getPageNum());
        request.setPageSize(signListInfo.getPageSize());
        request.setBeginDate(signListInfo.getBeginDate());
        request.setEndDate(signListInfo.getEndDate());
        // The status field is sent only for list types other than UNSIGN, as the enum's string
        // form. For UNSIGN the request leaves it unset, so the server gets no status filter.
        if (!SignListType.UNSIGN.equals(signListInfo.getSignListType())) {
            request.setStatus(signListInfo.getSignListType() + "");
        }
        ApiClient.sendRequest(activity, "/mobile/v1/getSignDataList", request, GetSignListResponse.class, new ApiCallback<GetSignListResponse>() {
            @Override
            public void onSuccess(GetSignListResponse response) {
                // The body's status, not which callback ran, decides the outcome. 200 copies the
                // paging counts and the list into the result. Any other value is returned as its
                // decimal string with the server message, so 500 becomes error code "500".
                int status = response.getStatus();
                if (status == 200) {
                    GetSignListData data = response.getData();
                    CossGetSignListResult result = new CossGetSignListResult();
                    result.setErrCode("0x00000000");
                    result.setErrMsg("成功");
                    result.setCurrentNum(data.getCurrentNum());
                    result.setPageNum(data.getPageNum());
                    result.setPageSize(data.getPageSize());
                    result.setTotalNum(data.getTotalNum());
                    result.setTotalPage(data.getTotalPage());
                    result.setSignList(data.getSignList());
                    activity.returnResult(result);
                } else {
                    activity.returnError(String.valueOf(status), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // Request failures pass through with ApiClient's own code and message.
                activity.returnError(errCode, errMsg);
            }
        });
    }

    public void start() {
        new UserLoginTask(activity, msspId, new LoginCallback() {
            @Override
            public void onError(String errCode, String errMsg) {
                activity.returnError(errCode, errMsg);
            }

            @Override
            public void onLoginSuccess(boolean needQueryCert, String accessToken) {
                // needQueryCert is ignored here; only the token is passed on.
                fetchSignList(accessToken);
            }

            @Override
            public void onLoginError(String errCode, String errMsg) {
                activity.returnError(errCode, errMsg);
            }
        }).start();
    }
}
