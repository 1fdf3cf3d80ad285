/*
 * Checks JsonUtil.parseJson against each QR text shape that carries a sign job: a bare id, an "o"
 * object wrapping encoded SIGNJOB JSON, encoded SIGNJOB JSON alone, and an encoded bare id.
 * Anything else, null included, yields an empty string rather than null.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static cn.org.bjca.signet.unify.app.AppTestBase.encoded;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilTest {

    @Test
    public void eachQrFormGivesTheSignJobId() {
        assertEquals("SD_1001", JsonUtil.parseJson("SD_1001"));
        assertEquals("SD_1002", JsonUtil.parseJson(
                "{\"o\":\"" + encoded("{\"type\":\"SIGNJOB\",\"data\":\"SD_1002\"}") + "\"}"));
        assertEquals("SD_1003", JsonUtil.parseJson(encoded("{\"type\":\"SIGNJOB\",\"data\":\"SD_1003\"}")));
        assertEquals("SD_1004", JsonUtil.parseJson(encoded("SD_1004")));
    }

    @Test
    public void activationCodesAndOtherTextGiveNothing() {
        // The ACTIVEUSER type is refused even inside a well-formed "o" wrapper, so the type field
        // decides the result, not just the shape.
        assertEquals("", JsonUtil.parseJson(
                "{\"o\":\"" + encoded("{\"type\":\"ACTIVEUSER\",\"data\":\"A-77\"}") + "\"}"));
        assertEquals("", JsonUtil.parseJson(encoded("not a sign job")));
        assertEquals("", JsonUtil.parseJson("http://other.example/?id=1"));
        assertEquals("", JsonUtil.parseJson(null));
    }
}
