/*
 * Exercises SignetCossApi's signing calls against the stub COSS server: a server-held job signed
 * with a drawn image, batch signing, a PIN change, a fingerprint-held PIN, seal upload, the paged
 * sign-job list and the auto-sign interval. Each test registers jobs in the stub's CossStore and
 * calls the API with a callback that fills a one-slot array. It then starts the requested
 * Activity, answers its PIN prompt, drawing board or biometric prompt, and awaits the result.
 * Signatures are checked with TestCa.verifies against the data the server stored for the job, so
 * the tests confirm what was actually signed rather than what the client reports.
 */
package cn.org.bjca.signet.coss.api;

import android.util.Base64;

import cn.org.bjca.signet.coss.CossTestBase;
import cn.org.bjca.signet.coss.bean.CossBatchSignResult;
import cn.org.bjca.signet.coss.bean.CossGetSignListResult;
import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.bean.SignListInfo;
import cn.org.bjca.signet.coss.bean.SignatureInfo;
import cn.org.bjca.signet.coss.enums.BioType;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.enums.SetSignImgType;
import cn.org.bjca.signet.coss.enums.SignListType;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import stubserver.CossStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

/** Signing with an image, in batches, under a changed PIN or the fingerprint; images, sign-job list and auto-sign time. */
public class SignetCossApiSignTest extends CossTestBase {

    /**
     * The leading bytes a decoded signature image must start with; only the first four bytes of
     * the image are compared against them.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Signs a server-held job by its id with a PIN given up front, so no prompt is shown.
     */
    private CossSignPinResult signJob(String msspId, String signJobId, String pin) {
        CossSignPinResult[] result = new CossSignPinResult[1];
        api().cossSignDataBackPin(context, msspId, signJobId, pin, r -> result[0] = r);
        startRequestedActivity();
        return await(result);
    }

    /**
     * Fetches an image by id; an empty id returns the user's seal image, which is an empty string
     * until one is uploaded.
     */
    private CossGetSignPicResult signPic(String msspId, String signImgId) {
        CossGetSignPicResult[] result = new CossGetSignPicResult[1];
        api().getSignPic(context, msspId, signImgId, r -> result[0] = r);
        startRequestedActivity();
        return await(result);
    }

    /**
     * The page size is fixed at 2, so three unsigned jobs split over two pages; an empty end date
     * leaves the range open, and the call must succeed before its result is returned.
     */
    private CossGetSignListResult signList(String msspId, SignListType type, int pageNum, String beginDate) {
        SignListInfo info = new SignListInfo();
        info.setSignListType(type);
        info.setPageNum(pageNum);
        info.setPageSize(2);
        info.setBeginDate(beginDate);
        info.setEndDate("");
        CossGetSignListResult[] result = new CossGetSignListResult[1];
        api().getSignList(context, msspId, info, r -> result[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        return result[0];
    }

    @Test
    public void signJobWithHandDrawnImageKeepsTheImageForTheListAndById() throws Exception {
        CossStore.User user = enrolledUser();
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        CossSignPinResult[] result = new CossSignPinResult[1];

        // The PIN is passed in, so only the drawing board appears; answerBoard(true) draws on it
        // and confirms.
        api().cossSignDataWithImageBackPin(context, user.msspId, job.id, PIN, r -> result[0] = r);
        startRequestedActivity();
        answerBoard(true);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        assertTrue(verifies(result[0].getCert(), job.data, result[0].getSignature()));
        // The signed job heads the SIGNED list with its image id, and that id resolves to the same
        // Base64 image the server stored for the job.
        CossGetSignListResult signed = signList(user.msspId, SignListType.SIGNED, 1, "");
        assertEquals(job.id, signed.getSignList().get(0).getSignJobId());
        String image = signPic(user.msspId, signed.getSignList().get(0).getSignImgId()).getSignPic();
        assertEquals(server.coss().signImages.get(job.signImgId), image);
        assertTrue(Arrays.equals(PNG, Arrays.copyOf(Base64.decode(image, Base64.NO_WRAP), 4)));

        CossStore.SignJob other = server.coss().addSignJob(user.msspId, "附件".getBytes());
        result[0] = null;
        api().cossSignDataWithImageBackPin(context, user.msspId, other.id, PIN, r -> result[0] = r);
        startRequestedActivity();
        // Cancelling the board fails the sign with the cancel code, and an image id the server
        // does not hold is refused.
        answerBoard(false);
        assertEquals("0x11000001", await(result).getErrCode());
        assertEquals("89007001", signPic(user.msspId, "SI_NONE").getErrCode());
    }

    @Test
    public void batchSignsEveryListedJobUnderOnePin() throws Exception {
        CossStore.User user = enrolledUser();
        CossStore.SignJob first = server.coss().addSignJob(user.msspId, "合同一".getBytes());
        CossStore.SignJob second = server.coss().addSignJob(user.msspId, "合同二".getBytes());
        CossBatchSignResult[] result = new CossBatchSignResult[1];

        // An empty PIN makes the batch prompt once, and that single answer covers every listed
        // job.
        api().cossBatchSignBackPin(context, user.msspId, "", new ArrayList<>(Arrays.asList(first.id, second.id)), r -> result[0] = r);
        startRequestedActivity();
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        assertEquals(2, result[0].getSignatureList().size());
        String cert = api().getCert(context, user.msspId, CertType.SM2_SIGN_CERT)
                .getUserCertMap().values().iterator().next();
        // Each signature covers the combined batch record stored under job.batchId, not the job's
        // own data; the digest check confirms that each job's SM3 hash appears, as hex, inside
        // that record.
        for (SignatureInfo info : result[0].getSignatureList()) {
            CossStore.SignJob job = server.coss().signJobs.get(info.getSignJobId());
            byte[] batch = server.coss().signJobs.get(job.batchId).data;
            assertTrue(verifies(cert, batch, info.getSignature()));
            SM3Digest sm3 = new SM3Digest();
            sm3.update(job.data, 0, job.data.length);
            // SM3 produces a 32-byte digest, hence the buffer size.
            byte[] digest = new byte[32];
            sm3.doFinal(digest, 0);
            assertTrue(Hex.toHexString(batch).contains(Hex.toHexString(digest)));
        }

        // signed jobs are not signed again, and a wrong PIN signs nothing
        CossStore.SignJob third = server.coss().addSignJob(user.msspId, "合同三".getBytes());
        result[0] = null;
        // A list that includes an already-signed job is refused as a whole, and a wrong PIN leaves
        // the new job with a null signature.
        api().cossBatchSignBackPin(context, user.msspId, PIN, new ArrayList<>(Arrays.asList(first.id, third.id)), r -> result[0] = r);
        startRequestedActivity();
        assertEquals("89006001", await(result).getErrCode());
        result[0] = null;
        api().cossBatchSignBackPin(context, user.msspId, "000000", new ArrayList<>(Arrays.asList(third.id)), r -> result[0] = r);
        startRequestedActivity();
        assertEquals("89005010", await(result).getErrCode());
        assertNull(third.signature);
    }

    @Test
    public void changedPinSignsAndTheOldOneIsRefused() {
        CossStore.User user = enrolledUser();
        CossModifyPinResult[] result = new CossModifyPinResult[1];

        // An empty new PIN makes modifyPin prompt for it; the answer becomes the new PIN and is
        // handed back in the result.
        api().modifyPin(context, user.msspId, PIN, "", r -> result[0] = r);
        startRequestedActivity();
        answerPin("369258");

        assertEquals(OK, await(result).getErrCode());
        assertEquals("369258", result[0].getPin());
        assertEquals(OK, challenge(user.msspId, "369258").getErrCode());
        assertEquals("89005010", challenge(user.msspId, PIN).getErrCode());

        result[0] = null;
        // The old PIN no longer works, so this change is refused and the current PIN still signs.
        api().modifyPin(context, user.msspId, PIN, "111111", r -> result[0] = r);
        startRequestedActivity();
        assertEquals("89005010", await(result).getErrCode());
        assertTrue(result[0].getErrMsg().startsWith("原"));
        assertEquals(OK, challenge(user.msspId, "369258").getErrCode());
    }

    @Test
    public void fingerprintHoldsThePinForSigning() throws Exception {
        CossStore.User user = enrolledUser();
        CossResultBase[] enabled = new CossResultBase[1];
        // Enabling fingerprint needs the correct PIN; with a wrong one the call fails and the bio
        // status stays off.
        api().setFingerStatus(context, user.msspId, "000000", CossSetFingerType.ENABLE_FINGER, r -> enabled[0] = r);
        startRequestedActivity();
        assertEquals("89005010", await(enabled).getErrCode());
        assertFalse(api().getBioIDStatus(context, user.msspId, BioType.FINGER).isBioStatus());

        enabled[0] = null;
        api().setFingerStatus(context, user.msspId, PIN, CossSetFingerType.ENABLE_FINGER, r -> enabled[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(enabled).getErrCode());
        assertTrue(api().getBioIDStatus(context, user.msspId, BioType.FINGER).isBioStatus());

        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        CossSignPinResult[] result = new CossSignPinResult[1];
        // With fingerprint on and an empty PIN, signing waits for the biometric prompt, and a
        // successful authentication releases the stored PIN, which comes back in the result.
        api().cossSignDataBackPin(context, user.msspId, job.id, "", r -> result[0] = r);
        startRequestedActivity();
        // The prompt appears asynchronously after the Activity starts, so the test polls until
        // Robolectric reports a current prompt before succeeding it.
        StubServerRule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        assertTrue(verifies(result[0].getCert(), job.data, result[0].getSignature()));

        // Disabling is not awaited and needs no PIN; the status read right after it already shows
        // fingerprint off.
        api().setFingerStatus(context, user.msspId, "", CossSetFingerType.DISABLE_FINGER, r -> enabled[0] = r);
        assertFalse(api().getBioIDStatus(context, user.msspId, BioType.FINGER).isBioStatus());
    }

    @Test
    public void handWrittenSealIsUploadedAndReadBack() {
        CossStore.User user = enrolledUser();
        assertEquals("", signPic(user.msspId, "").getSignPic());
        CossUploadSignatureResult[] result = new CossUploadSignatureResult[1];

        // After the handwriting is drawn and confirmed, the server records a seal image id, and
        // the returned image equals both the stored image and what getSignPic returns for an empty
        // id.
        api().setSignatureImage(context, user.msspId, SetSignImgType.SET_HANDWRITING, r -> result[0] = r);
        startRequestedActivity();
        answerBoard(true);

        assertEquals(OK, await(result).getErrCode());
        assertNotNull(user.sealImgId);
        assertEquals(result[0].getImage(), server.coss().signImages.get(user.sealImgId));
        assertEquals(result[0].getImage(), signPic(user.msspId, "").getSignPic());
    }

    @Test
    public void signListIsPagedAndFilteredByStatusAndDate() {
        CossStore.User user = enrolledUser();
        // Four jobs on consecutive days, with createTime set so their order is known; signing the
        // last one leaves three unsigned.
        String[] days = {"2024-03-01", "2024-03-02", "2024-03-03", "2024-03-04"};
        CossStore.SignJob[] jobs = new CossStore.SignJob[days.length];
        for (int i = 0; i < days.length; i++) {
            jobs[i] = server.coss().addSignJob(user.msspId, days[i].getBytes());
            jobs[i].createTime = java.sql.Date.valueOf(days[i]);
        }
        assertEquals(OK, signJob(user.msspId, jobs[3].id, PIN).getErrCode());

        // Unsigned jobs come newest first: page one starts with the third job and page two holds
        // only the first, so three jobs at page size 2 give two pages.
        CossGetSignListResult first = signList(user.msspId, SignListType.UNSIGN, 1, "");
        assertEquals(3, first.getTotalNum());
        assertEquals(2, first.getTotalPage());
        assertEquals(jobs[2].id, first.getSignList().get(0).getSignJobId());
        CossGetSignListResult second = signList(user.msspId, SignListType.UNSIGN, 2, "");
        assertEquals(1, second.getCurrentNum());
        assertEquals(jobs[0].id, second.getSignList().get(0).getSignJobId());
        assertEquals(jobs[3].id, signList(user.msspId, SignListType.SIGNED, 1, "").getSignList().get(0).getSignJobId());
        // Starting from the second day leaves the unsigned jobs of the second and third days,
        // hence two; the fourth day's job is already signed.
        assertEquals(2, signList(user.msspId, SignListType.UNSIGN, 1, "2024-03-02").getTotalNum());
    }

    @Test
    public void autoSignTimeRegionIsSetInSeconds() {
        CossStore.User user = enrolledUser();
        CossResultBase[] result = new CossResultBase[1];

        // The interval is a string of seconds and is stored on the server's user as the int 300;
        // an empty string is refused with "400".
        api().setAutoSignTime(context, user.msspId, "300", r -> result[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        assertEquals(300, user.autoSignTimeRegion);

        result[0] = null;
        api().setAutoSignTime(context, user.msspId, "", r -> result[0] = r);
        startRequestedActivity();
        assertEquals("400", await(result).getErrCode());
    }
}
