/*
 * Sets the user's handwritten signature image in two steps. start only opens the handwriting
 * screen on the activity. saveSealImage is then called with the finished image, sends it with
 * appId and msspId to m2/setsignimage and, once the server answers with errCode "0", stores the
 * same string locally under _HANDWRITE_IMG and returns it in a SignImageResult.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.UserDataRequest;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;

/**
 * 设置手写签名 (1303) 与图片签名 (1304): 界面打开手写模块, 写好的签名图片 (Base64 PNG) 交给服务端
 * (m2/setsignimage, 用于用户签署的文档) 并保存在本地 (_HANDWRITE_IMG)
 */
public class HandwriteTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;

    public HandwriteTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
        this.msspId = msspId;
    }

    public void start() {
        // Nothing is sent here; the server is contacted only when saveSealImage runs.
        activity.startSealHandwrite();
    }

    public void saveSealImage(final String image) {
        activity.showLoading();
        UserDataRequest request = new UserDataRequest();
        request.setAppId(PrefUtil.getValue(activity, "APP_ID"));
        request.setMsspId(msspId);
        request.setSignImage(image);
        HttpClient.sendRequest(activity, "m2/setsignimage", request, MsspResponseBase.class,
                new TaskResponseListener<MsspResponseBase>(activity) {
                    @Override
                    void onResponse(MsspResponseBase response) {
                        // The local copy is written only after the server accepts the image, so a
                        // rejected image never replaces the stored one.
                        CertStore.getInstance(activity).setValue(msspId, "_HANDWRITE_IMG", image);
                        SignImageResult result = new SignImageResult();
                        result.setSignImageSrc(image);
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
