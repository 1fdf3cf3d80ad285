/*
 * Signs several server jobs as one request in two sequential passes. fetch walks signJobs, calling
 * m2/signinit for each and appending each reply to jobs; past the last one, SignTask.withPin gets
 * the PIN once. sign then walks the list again, calling SignTask.signFinish per job and appending
 * to signDataInfos. With three jobs the order is fetch(0) to fetch(3), then sign(0) to sign(3),
 * which finishes.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignInitResponse;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量签名 (1202): 依次取各签名任务的待签数据, PIN 码只用 (或问) 一次, 再依次签名提交;
 * 结果为 SignDataResult, 每个任务一条签名. 任一任务失败时以其错误结束请求
 */
public class SignJobListTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;
    private final ArrayList<String> signJobs;
    private final String pin;
    /**
     * Filled by fetch in signJobs order, since each call starts only from the previous reply, so
     * jobs.get(i) is the init data for signJobs.get(i); sign depends on this.
     */
    private final List<SignInitResponse> jobs = new ArrayList<>();
    private final List<SignDataInfos> signDataInfos = new ArrayList<>();

    public SignJobListTask(SignetCoreApiActivity activity, String msspId, ArrayList<String> signJobs, String pin) {
        this.activity = activity;
        this.msspId = msspId;
        this.signJobs = signJobs;
        this.pin = pin;
    }

    public void start() {
        // A null or empty list ends at once, before the loading view or any request.
        if (signJobs == null || signJobs.isEmpty()) {
            activity.finishWithFailure("0x12200001", "参数异常 : 参数不能为空");
            return;
        }
        activity.showLoading();
        fetch(0);
    }

    private void fetch(final int index) {
        if (index == signJobs.size()) {
            SignTask.withPin(activity, pin, input -> sign(0, input));
            return;
        }
        HttpClient.sendRequest(activity, "m2/signinit", SignTask.jobRequest(activity, msspId, signJobs.get(index)), SignInitResponse.class,
                new TaskResponseListener<SignInitResponse>(activity) {
                    @Override
                    void onResponse(SignInitResponse job) {
                        jobs.add(job);
                        fetch(index + 1);
                    }
                });
    }

    private void sign(final int index, final String pin) {
        if (index == signJobs.size()) {
            SignDataResult result = new SignDataResult();
            // The certificate is read once, after every job is signed, and the same value covers
            // all entries.
            result.setCert(CertStore.getInstance(activity).getValue(msspId, "_SM2_SIGN_CERT"));
            result.setSignDataInfos(signDataInfos);
            activity.finishWithSuccess(result);
            return;
        }
        SignTask.signFinish(activity, msspId, SignTask.jobRequest(activity, msspId, signJobs.get(index)), jobs.get(index), pin,
                new TaskResponseListener<SignFinishResponse>(activity) {
                    @Override
                    void onResponse(SignFinishResponse response) {
                        // If job i fails, the request ends with that job's error and the entries
                        // collected so far are not returned.
                        signDataInfos.add(SignTask.signDataInfo(jobs.get(index), response, signJobs.get(index)));
                        sign(index + 1, pin);
                    }
                });
    }
}
