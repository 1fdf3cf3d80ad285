/*
 * Fetches one company seal image by its identifier. start sends appId, msspId and imageId to
 * m2/enterprisesealimage. It reads the reply with the same EnterpriseSealResponse type the seal
 * statistics use and returns only its image field in an EnterpriseSealImg. Error codes and network
 * failures end the request through TaskResponseListener.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.EnterpriseSealResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserDataRequest;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealImg;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;

/**
 * 企业印章图片 (1305): 按印章标识取图片 (Base64 PNG)
 */
public class SignImageTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;
    private final String imageId;

    public SignImageTask(SignetCoreApiActivity activity, String msspId, String imageId) {
        this.activity = activity;
        this.msspId = msspId;
        this.imageId = imageId;
    }

    public void start() {
        activity.showLoading();
        UserDataRequest request = new UserDataRequest();
        request.setAppId(PrefUtil.getValue(activity, "APP_ID"));
        request.setMsspId(msspId);
        // imageId is sent as given and is not checked here; an unknown or empty identifier is left
        // to the server, whose error code then ends the request.
        request.setImageId(imageId);
        HttpClient.sendRequest(activity, "m2/enterprisesealimage", request, EnterpriseSealResponse.class,
                new TaskResponseListener<EnterpriseSealResponse>(activity) {
                    @Override
                    void onResponse(EnterpriseSealResponse response) {
                        EnterpriseSealImg result = new EnterpriseSealImg();
                        result.setEnterpriseImage(response.getEnterpriseImage());
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
