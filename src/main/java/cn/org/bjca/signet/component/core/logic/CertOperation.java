/*
 * Fetches an enterprise's seal list for a user. It builds the shared request with
 * UserStateTask.request, posts it to m2/enterpriseseallist, and on reply copies enterpriseName and
 * the seal list into an EnterpriseSealBaseInfo that finishes the activity. The list is passed by
 * reference and is null if the reply lacks it.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.EnterpriseSealResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserStateRequest;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealBaseInfo;
import cn.org.bjca.signet.component.core.util.HttpClient;

/**
 * 企业印章基本信息 (1306): 企业名称与其印章列表
 */
public class CertOperation {

    private final SignetCoreApiActivity activity;
    private final String msspId;

    public CertOperation(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
        this.msspId = msspId;
    }

    public void start() {
        activity.showLoading();
        // No deviceId is set here, so that field goes out null.
        UserStateRequest request = UserStateTask.request(activity, msspId);
        HttpClient.sendRequest(activity, "m2/enterpriseseallist", request, EnterpriseSealResponse.class,
                new TaskResponseListener<EnterpriseSealResponse>(activity) {
                    @Override
                    void onResponse(EnterpriseSealResponse response) {
                        // Only two of the reply's fields are used; the image and totals fields of
                        // the shared response type are ignored.
                        EnterpriseSealBaseInfo result = new EnterpriseSealBaseInfo();
                        result.setEnterpriseName(response.getEnterpriseName());
                        result.setList(response.getList());
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
