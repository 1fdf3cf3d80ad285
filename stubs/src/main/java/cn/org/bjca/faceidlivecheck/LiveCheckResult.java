// Stand-in for the result bean of the FaceID live-check module (a closed module loaded by
// reflection): errCode "0" passed, "2" cancelled by the user, "3" bad request, "4" check failed.
package cn.org.bjca.faceidlivecheck;

public class LiveCheckResult {

    private final String errCode;
    private final String errMsg;

    public LiveCheckResult(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
