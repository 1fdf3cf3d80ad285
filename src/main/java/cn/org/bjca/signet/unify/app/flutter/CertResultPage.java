/*
 * Opens the Flutter certificate-result page for COSS or Signet outcomes. Each init method builds a
 * data map whose "type" code selects the layout. open then closes the earlier flow pages and shows
 * the result page.
 */
package cn.org.bjca.signet.unify.app.flutter;

import java.util.HashMap;
import java.util.Map;

public class CertResultPage {

    /**
     * Type codes in the 1000 range that tell the result page which outcome to show.
     */
    private final int certResultsPageEventTypeCossSuc = 1000;
    private final int certResultsPageEventTypeCossFailed = 1001;
    private final int certResultsPageEventTypeSignetSuc = 1002;
    private final int certResultsPageEventTypeSignetFailed = 1003;
    private final int certResultsPageEventTypeUpdateCossPINFailed = 1004;

    private static CertResultPage instance;

    private CertResultPage() {

    }

    public static CertResultPage getInstance() {
        if (instance == null) {
            instance = new CertResultPage();
        }
        return instance;

    }

    public void initCertResultSuccess(boolean isSignet, String errCode, String errMsg, Map autoLoginParams){

        Map datas = new HashMap();

        // A Signet success carries the parameters under "wanUserInfo" and omits errCode and
        // errMsg. A COSS success carries them under "autoLoginParams" together with the code and
        // message.
        if (isSignet){
            datas.put("type", certResultsPageEventTypeSignetSuc);
            datas.put("wanUserInfo", autoLoginParams);
        }else {

            datas.put("type", certResultsPageEventTypeCossSuc);
            datas.put("autoLoginParams", autoLoginParams);
            datas.put("errCode", errCode);
            datas.put("errMsg", errMsg);
        }

        open(datas);
    }

    public void initCertResultFail(boolean isSignet, String errCode, String errMsg){
        Map datas = new HashMap();
        if (isSignet){

            datas.put("type", certResultsPageEventTypeSignetFailed);
        }else {
            datas.put("type", certResultsPageEventTypeCossFailed);
        }

        datas.put("errCode", errCode);
        datas.put("errMsg", errMsg);

        open(datas);
    }

    /**
     * Used when a COSS certificate download fails while the manage page is open.
     */
    public void initCertResultFailModifyPin( String errCode, String errMsg){
        Map datas = new HashMap();
        datas.put("type", certResultsPageEventTypeUpdateCossPINFailed);
        datas.put("errCode", errCode);
        datas.put("errMsg", errMsg);
        open(datas);
    }

    /**
     * The auth-method, identity-verify and manage pages are closed before the result page opens,
     * so going back from the result does not return into the flow.
     */
    public void open(Map datas) {

        NativeRouter.close(NativeRouter.AUTH_METHOD_PAGE);
        NativeRouter.close(NativeRouter.IDENTITY_VERIFY_PAGE);
        NativeRouter.close(NativeRouter.CERT_MANAGE_PAGE);
        NativeRouter.open(NativeRouter.CERT_RESULT_PAGE, datas);
    }

}
