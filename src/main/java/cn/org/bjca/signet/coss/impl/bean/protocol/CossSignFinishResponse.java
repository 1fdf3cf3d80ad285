/*
 * Reply to the finish step; its nested data holds only the resulting signature string.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossSignFinishResponse extends BaseResponse<CossSignFinishResponse.SignFinishData> {

    public static class SignFinishData {
        private String signature;

        public String getSignature() {
            return signature;
        }
    }
}
