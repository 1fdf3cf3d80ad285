/*
 * Drives SignetCossApi against the stub COSS server kept by CossTestBase, and changes a stub
 * user's certificate fields (certOnHold, certExpiry) between calls to see how the client reports
 * and repairs certificate state. Each asynchronous call writes its callback result into a one-slot
 * array. startRequestedActivity then launches the Activity the call asked for, and await blocks
 * until the slot is filled. answerPin feeds the PIN prompt whenever a call was given an empty PIN.
 * Local state is read back through getCert, getUserList and PreferenceUtil, so the assertions
 * cover both what the server recorded and what the device kept.
 */
package cn.org.bjca.signet.coss.api;

import android.util.Base64;

import cn.org.bjca.signet.coss.CossTestBase;
import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import stubserver.CossStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

/** Certificate state and renewal, user state, and the local certificate store, through SignetCossApi. */
public class SignetCossApiCertTest extends CossTestBase {

    /**
     * Milliseconds in one day, used to set the certificate expiry relative to now: 20 days ahead
     * for the near-expiry case, and 1 and 40 days behind for the two expired cases.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Runs certProcessCenter with a PIN given up front, so no prompt has to be answered; the
     * one-element array lets the lambda hand its result to await.
     */
    private CossResultBase certProcess(String msspId, String pin) {
        CossResultBase[] result = new CossResultBase[1];
        api().certProcessCenter(context, msspId, pin, r -> result[0] = r);
        startRequestedActivity();
        return await(result);
    }

    /**
     * The call itself must succeed, so the returned value is always a user-state code and never a
     * failure of the call.
     */
    private String userState(String msspId) {
        CossGetUserStateResult[] result = new CossGetUserStateResult[1];
        api().getUserState(context, msspId, r -> result[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        return result[0].getUserStateCode();
    }

    /**
     * Reads the SM2 signing certificate from the local store as a Base64 string; after clearCert
     * the same read returns an empty string.
     */
    private String storedCert(String msspId) {
        return api().getCert(context, msspId, CertType.SM2_SIGN_CERT).getUserCertMap().get(CertType.SM2_SIGN_CERT);
    }

    @Test
    public void waitingCertificateBecomesActiveOnceIssued() throws Exception {
        CossStore.User user = server.coss().addUser("AC-3001", "张三", "13800000001");
        user.certOnHold = true;

        // With certOnHold set, enrolment returns the same code as both its error and its cert
        // state, and a challenge sign is refused with that code as well.
        CossReqCertResult enrolled = enrol(user, PIN);
        assertEquals("89003038", enrolled.getErrCode());
        assertEquals("89003038", enrolled.getCertState());
        assertEquals("89003038", userState(user.msspId));
        assertEquals("89003038", challenge(user.msspId, PIN).getErrCode());

        // While the certificate is still held, certProcessCenter succeeds but keeps reporting the
        // waiting state; only after certOnHold is cleared does it store the issued certificate and
        // return a null state.
        CossResultBase stillWaiting = certProcess(user.msspId, PIN);
        assertEquals(OK, stillWaiting.getErrCode());
        assertEquals("89003038", stillWaiting.getCertState());

        user.certOnHold = false;
        CossResultBase issued = certProcess(user.msspId, PIN);
        assertEquals(OK, issued.getErrCode());
        assertNull(issued.getCertState());
        assertArrayEquals(user.cert.getEncoded(), cert(storedCert(user.msspId)).getEncoded());
        assertEquals("200", userState(user.msspId));
        CossSignPinResult signed = challenge(user.msspId, PIN);
        assertEquals(OK, signed.getErrCode());
        // The challenge data is looked up in the server's signJobs by the returned signId and
        // verified against the newly stored certificate.
        assertTrue(verifies(storedCert(user.msspId), server.coss().signJobs.get(signed.getSignId()).data, signed.getSignature()));
    }

    @Test
    public void expiringCertificateIsRenewedOverANewKey() throws Exception {
        CossStore.User user = enrolledUser();
        byte[] oldKey = user.publicKey;
        String oldCert = storedCert(user.msspId);
        // With twenty days left, user state reports a near-expiry code instead of "200".
        user.certExpiry = new Date(System.currentTimeMillis() + 20 * DAY);
        assertEquals("0x82400001", userState(user.msspId));

        CossResultBase[] renewed = new CossResultBase[1];
        // An empty PIN makes the renewal prompt for one, and answerPin supplies it once the
        // Activity has started.
        api().certProcessCenter(context, user.msspId, "", r -> renewed[0] = r);
        startRequestedActivity();
        answerPin(PIN);

        assertEquals(OK, await(renewed).getErrCode());
        assertNull(renewed[0].getCertState());
        // Renewal works over a new key, so both the public key the server holds and the stored
        // certificate change.
        assertFalse(Arrays.equals(oldKey, user.publicKey));
        assertNotEquals(oldCert, storedCert(user.msspId));
        CossSignPinResult signed = challenge(user.msspId, PIN);
        assertEquals(OK, signed.getErrCode());
        assertNull(signed.getCertState());
        assertEquals(storedCert(user.msspId), signed.getCert());
        assertTrue(verifies(signed.getCert(), server.coss().signJobs.get(signed.getSignId()).data, signed.getSignature()));
    }

    @Test
    public void renewalRefusesWrongPinAndCertificateExpiredOverAMonth() {
        CossStore.User user = enrolledUser();
        // One day past expiry, a renewal with the wrong PIN fails, and its result still carries
        // the expired state.
        user.certExpiry = new Date(System.currentTimeMillis() - DAY);
        assertEquals("89004042", userState(user.msspId));

        CossResultBase wrongPin = certProcess(user.msspId, "000000");
        assertEquals("89005010", wrongPin.getErrCode());
        assertEquals("89004042", wrongPin.getCertState());

        // Forty days past expiry, renewal fails with a different code, an empty cert state, and an
        // empty certStateList preference for the user.
        user.certExpiry = new Date(System.currentTimeMillis() - 40 * DAY);
        CossResultBase expired = certProcess(user.msspId, PIN);
        assertEquals("89004041", expired.getErrCode());
        assertEquals("", expired.getCertState());
        assertEquals("", PreferenceUtil.getString(context, "certStateList_" + user.msspId, ""));
    }

    @Test
    public void clearedCertificateIsGoneFromTheLocalStore() throws Exception {
        CossStore.User user = enrolledUser();
        assertArrayEquals(user.cert.getEncoded(), Base64.decode(storedCert(user.msspId), Base64.NO_WRAP));
        // getUserList keys each user as msspId, then "||", then the app id, and maps that key to
        // the user's name.
        assertEquals("张三", api().getUserList(context).get(user.msspId + "||" + APP_ID));

        // Clearing removes the list entry and the stored certificate, so a later challenge sign
        // fails.
        assertEquals(OK, api().clearCert(context, user.msspId).getErrCode());

        assertFalse(api().getUserList(context).containsKey(user.msspId + "||" + APP_ID));
        assertEquals("", storedCert(user.msspId));
        assertEquals("89001001", challenge(user.msspId, PIN).getErrCode());
    }
}
