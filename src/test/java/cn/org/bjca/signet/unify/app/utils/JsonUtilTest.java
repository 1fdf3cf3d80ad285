package cn.org.bjca.signet.unify.app.utils;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilTest {

    /** The QR encoder: AndroidUtils.getEncryption is its own inverse, then Base64 as qrContentDecrypt reads it. */
    private static String encode(String content) {
        byte[] coded = AndroidUtils.getEncryption(content.getBytes(), "MSSPoper@2018".getBytes());
        return Base64.encodeToString(coded, Base64.NO_WRAP);
    }

    @Test
    public void eachQrFormGivesTheSignJobId() {
        assertEquals("SD_1001", JsonUtil.parseJson("SD_1001"));
        assertEquals("SD_1002", JsonUtil.parseJson(
                "{\"o\":\"" + encode("{\"type\":\"SIGNJOB\",\"data\":\"SD_1002\"}") + "\"}"));
        assertEquals("SD_1003", JsonUtil.parseJson(encode("{\"type\":\"SIGNJOB\",\"data\":\"SD_1003\"}")));
        assertEquals("SD_1004", JsonUtil.parseJson(encode("SD_1004")));
    }

    @Test
    public void activationCodesAndOtherTextGiveNothing() {
        assertEquals("", JsonUtil.parseJson(
                "{\"o\":\"" + encode("{\"type\":\"ACTIVEUSER\",\"data\":\"A-77\"}") + "\"}"));
        assertEquals("", JsonUtil.parseJson(encode("not a sign job")));
        assertEquals("", JsonUtil.parseJson("http://other.example/?id=1"));
        assertEquals("", JsonUtil.parseJson(null));
    }
}
