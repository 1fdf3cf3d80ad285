/*
 * Fetches a company's seal statistics. start sends only appId and msspId (built by
 * UserStateTask.request, with no device id) to m2/enterprisesealtotal. When errCode is "0", it
 * wraps the response's enterprise info in an EnterpriseSealTotalInfo as the result; failures end
 * the request through TaskResponseListener.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.EnterpriseSealResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserStateRequest;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealTotalInfo;
import cn.org.bjca.signet.component.core.util.HttpClient;

/**
 * 企业印章统计 (1307): 企业的印章数与已签署的任务数
 */
public class SealTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;

    public SealTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
        this.msspId = msspId;
    }

    public void start() {
        activity.showLoading();
        UserStateRequest request = UserStateTask.request(activity, msspId);
        HttpClient.sendRequest(activity, "m2/enterprisesealtotal", request, EnterpriseSealResponse.class,
                new TaskResponseListener<EnterpriseSealResponse>(activity) {
                    @Override
                    void onResponse(EnterpriseSealResponse response) {
                        EnterpriseSealTotalInfo result = new EnterpriseSealTotalInfo();
                        // The enterprise info object is handed on without being inspected, so its
                        // counts are exactly what the server returned.
                        result.setEnterPriseResultInfo(response.getEnterPriseResultInfo());
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
