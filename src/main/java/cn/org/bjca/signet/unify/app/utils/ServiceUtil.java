/*
 * Wraps two asynchronous POST calls to the mobile API and turns their callbacks into Handler
 * messages, so callers get results on the thread that owns the handler. queryAuthorList works out
 * a base URL from shared preferences, posts a JSON request built from the token and status, and
 * keeps a progress dialog up until either callback closes it. checkMobileAndGenSMSCode takes the
 * base URL from the caller and sorts the reply into success or failure codes by checking two
 * nested status fields.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.org.bjca.signet.unify.app.bean.CheckMobileRequest;
import cn.org.bjca.signet.unify.app.bean.CheckMobileResponse;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.consts.AppConsts;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListRequest;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;

public class ServiceUtil {

    /**
     * Results arrive through the handler. Success sends the response with what set to queryType,
     * and failure sends the error string with what set to AppConsts.QUERY_AUTHOR_FAILED. queryType
     * is never sent to the server; it only tags the reply message.
     */
    public static void queryAuthorList(Context context, String accessToken , String status, int queryType, Handler handler) {
        String serviceUrl = AppShareUtil.getInfo(context, "SERVICE_URL");
        String baseUrl = AppShareUtil.getInfo(context, "BASE_URL");


        // When no BASE_URL is stored yet, it is derived from SERVICE_URL and saved. A URL
        // containing "getServiceInfo" is trimmed first by StringUtil.urlSubstringCoss, so later
        // calls skip this step.
        if(baseUrl.equals("")) {
            baseUrl = serviceUrl;
            if(baseUrl.contains("getServiceInfo")){
                baseUrl = StringUtil.urlSubstringCoss(baseUrl);
            }
            AppShareUtil.setInfo(context, "BASE_URL", baseUrl);
        }

        QueryAuthorListRequest request = new QueryAuthorListRequest();
        request.setAccessToken(accessToken);
        request.setStatus(status);
        // The dialog is shown before the request starts, and both callbacks close it, so it stays
        // visible only while the request is in flight.
        AndroidUtils.showProgressDialog(context);
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/queryAuthorList",
                JsonUtil.object2Json(request), QueryAuthorListResponse.class, new HttpResultCallBack<QueryAuthorListResponse>() {
                    @Override
                    public void onSuccess(QueryAuthorListResponse response) {
                        AndroidUtils.closeProgressDialog();
                        Message message = new Message();
                        message.obj = response;
                        // Tagging the message with the caller's queryType lets one handler tell
                        // apart replies to different author-list queries that share the same
                        // response type.
                        message.what = queryType;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        AndroidUtils.closeProgressDialog();
                        Message message = new Message();
                        message.what = AppConsts.QUERY_AUTHOR_FAILED;
                        message.obj = errMsg;
                        handler.sendMessage(message);
                    }
                });
    }

    public static void checkMobileAndGenSMSCode(String baseUrl, String appId, String authCode,
                                                final Handler handler){
        CheckMobileRequest request = new CheckMobileRequest();
        request.setAuthCode(authCode);
        request.setAppId(appId);
        // There is no Context parameter, so the request uses NativeRouter's context, and no
        // progress dialog is shown for this call.
        OkHttpUtil.postRequestAsync(NativeRouter.getContext(), baseUrl + "/mobile/v1/checkMobileAndGenSMSCode",
                JsonUtil.object2Json(request), CheckMobileResponse.class, new HttpResultCallBack<CheckMobileResponse>() {
                    @Override
                    public void onSuccess(CheckMobileResponse response) {
                        Message message = Message.obtain();
                        // Success needs both the outer status and the data's resultCode to be
                        // "200". For example, status "200" with resultCode "500" gives
                        // CHECK_MOBILE_FAILED. The response is attached in both cases, so the
                        // handler can read error details.
                        if ("200".equals(response.getStatus())) {

                            if ("200".equals(response.getData().getResultCode())) {
                                message.what = AppConsts.CHECK_MOBILE_SUCCESS;
                            } else {
                                message.what = AppConsts.CHECK_MOBILE_FAILED;
                            }
                        } else {
                            message.what = AppConsts.CHECK_MOBILE_FAILED;
                        }
                        message.obj = response;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        Message message = Message.obtain();
                        // Transport-level failures get their own code, IDENTIFY_NETWORK_FAILED,
                        // and carry the error string instead of a response object.
                        message.what = AppConsts.IDENTIFY_NETWORK_FAILED;
                        message.obj = errMsg;
                        handler.sendMessage(message);
                    }
                });
    }
}
