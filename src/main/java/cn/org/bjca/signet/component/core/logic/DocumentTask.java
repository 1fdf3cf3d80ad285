/*
 * Fetches one document's details from the server and returns them as the request's result. start
 * shows the loading view and sends appId (from the stored APP_ID preference), msspId and docuId to
 * m2/docuinfo. On an errCode of "0" it copies the document URL, status, signing location and the
 * user's handwritten signature image into a DocuInfoResult and finishes successfully; any other
 * outcome ends the request through TaskResponseListener.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.DocuInfoResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserDataRequest;
import cn.org.bjca.signet.component.core.bean.results.DocuInfoResult;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;

/**
 * 云签文档信息 (1308): 地址、签署状态、签名位置与用户的手写签名
 */
public class DocumentTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;
    private final String docuId;

    public DocumentTask(SignetCoreApiActivity activity, String msspId, String docuId) {
        this.activity = activity;
        this.msspId = msspId;
        this.docuId = docuId;
    }

    public void start() {
        activity.showLoading();
        UserDataRequest request = new UserDataRequest();
        request.setAppId(PrefUtil.getValue(activity, "APP_ID"));
        request.setMsspId(msspId);
        request.setDocuId(docuId);
        HttpClient.sendRequest(activity, "m2/docuinfo", request, DocuInfoResponse.class,
                new TaskResponseListener<DocuInfoResponse>(activity) {
                    @Override
                    void onResponse(DocuInfoResponse response) {
                        // Only these four fields of the reply reach the caller; anything else
                        // DocuInfoResponse may carry is dropped here.
                        DocuInfoResult result = new DocuInfoResult();
                        result.setDocuURL(response.getDocuURL());
                        result.setDocuStatus(response.getDocuStatus());
                        result.setLocation(response.getLocation());
                        result.setPersionSingImage(response.getPersionSingImage());
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
