/*
 * Reply whose nested data holds a single sign image string.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class GetSignImageResponse extends BaseResponse<GetSignImageResponse.SignImageData> {

    public static class SignImageData {
        private String signImage;

        public String getSignImage() {
            return signImage;
        }
    }
}
