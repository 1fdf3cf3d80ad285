/*
 * Covers enrolment and login signing through SignetCossApi against the stub COSS server. This
 * includes requesting a certificate by activation code, with or without a PIN and with identity
 * checking, the error each step can return, challenge signing, and signing a server-held job.
 * Results are checked both in what the API returns and in CoreDataBaseDao, the local store read by
 * msspId, app id and column name. Certificates are verified against the CA bundle in the app's
 * assets or with TestCa.verifies.
 */
package cn.org.bjca.signet.coss.api;

import android.util.Base64;

import cn.org.bjca.signet.coss.CossTestBase;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import stubserver.CossStore;
import stubserver.TestCa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

public class SignetCossApiTest extends CossTestBase {

    @Test
    public void enrolWithPinStoresCertificateIssuedByTheAssetCa() throws Exception {
        CossStore.User user = server.coss().addUser("AC-1001", "张三", "13800000001");

        CossReqCertResult result = enrol(user, PIN);

        assertEquals(OK, result.getErrCode());
        assertEquals(user.msspId, result.getMsspID());
        assertEquals("张三", result.getName());
        CoreDataBaseDao dao = CoreDataBaseDao.getDaoInstance(context);
        assertEquals("13800000001", dao.getInfo(user.msspId, APP_ID, "_USER_PHONE"));
        X509CertificateHolder cert = cert(dao.getInfo(user.msspId, APP_ID, "_SM2_SIGN_CERT"));
        // The issuing CA is the first certificate in the PKCS#7 bundle under src/main/assets, and
        // the enrolled certificate's signature must be valid under that CA's key.
        try (InputStream in = new FileInputStream("src/main/assets/BJCASM2CA.p7b")) {
            X509CertificateHolder ca = (X509CertificateHolder) new CMSSignedData(in).getCertificates()
                    .getMatches(null).iterator().next();
            assertTrue(cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestCa.BC).build(ca)));
        }
    }

    @Test
    public void enrolWithoutPinAsksForItAndBindsTheKeyToIt() throws Exception {
        CossStore.User user = server.coss().addUser("AC-1002", "李四", "13800000002");
        CossReqCertResult[] result = new CossReqCertResult[1];

        // A null PIN makes reqCert show a PIN prompt, which is answered once the Activity has
        // started.
        api().reqCert(context, user.authCode, null, r -> result[0] = r);
        startRequestedActivity();
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        CoreDataBaseDao dao = CoreDataBaseDao.getDaoInstance(context);
        // Rebuilds the client key from the device id, the stored random value and the PIN. The
        // value derived from it must equal both the public key the server holds and the
        // certificate's subject key, which ties the key to this device and this PIN.
        byte[] key = CryptoUtil.deriveKey(DeviceInfoUtil.getDeviceId(context).getBytes(),
                Base64.decode(dao.getInfo(user.msspId, APP_ID, "_SM2_SIGN_RANDOM"), Base64.NO_WRAP),
                PIN.getBytes(), "2");
        assertArrayEquals(user.publicKey, CryptoUtil.deriveClientSecret(key));
        assertArrayEquals(user.publicKey, cert(dao.getInfo(user.msspId, APP_ID, "_SM2_SIGN_CERT"))
                .getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    @Test
    public void enrolWithIdentityVerification() {
        CossStore.User user = server.coss().addUser("AC-1003", "王五", "13800000003", "110101199001011234", "SF");
        CossReqCertResult[] result = new CossReqCertResult[1];

        // The name, id number and id type passed here match those the stub user was added with;
        // afterwards localHasRecord finds the new user and not an unknown id.
        api().reqCertWithIdenVerify(context, user.authCode, PIN, "王五", "110101199001011234", "SF", r -> result[0] = r);
        startRequestedActivity();

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
        assertTrue(CoreDataBaseDao.getDaoInstance(context).localHasRecord(user.msspId, APP_ID));
        assertFalse(CoreDataBaseDao.getDaoInstance(context).localHasRecord("U-NOBODY", APP_ID));
    }

    @Test
    public void enrolmentErrors() {
        CossStore.User user = server.coss().addUser("AC-1004", "赵六", "13800000004", "110101199001015678", "SF");
        CossReqCertResult[] result = new CossReqCertResult[1];

        // a QR wrapper without content is not an activation code
        api().reqCert(context, "{\"o\":\"\"}", PIN, r -> result[0] = r);
        startRequestedActivity();
        assertEquals("0x12200001", await(result).getErrCode());

        // the server refuses an unknown code and an identity that does not match
        result[0] = null;
        api().reqCert(context, "AC-UNKNOWN", PIN, r -> result[0] = r);
        startRequestedActivity();
        assertEquals("89002001", await(result).getErrCode());
        result[0] = null;
        // This id number differs from the one registered in the stub, so the server refuses the
        // identity.
        api().reqCertWithIdenVerify(context, user.authCode, PIN, "赵六", "110101199001019999", "SF", r -> result[0] = r);
        startRequestedActivity();
        assertEquals("89002002", await(result).getErrCode());

        // no server to reach
        server.server().stop();
        result[0] = null;
        api().reqCert(context, user.authCode, PIN, r -> result[0] = r);
        startRequestedActivity();
        assertEquals("0x14000001", await(result).getErrCode());
    }

    @Test
    public void challengeSignWithTypedPinVerifiesAndHandsPinBack() throws Exception {
        CossStore.User user = enrolledUser();
        CossSignPinResult[] result = new CossSignPinResult[1];

        // An empty PIN makes the challenge prompt for one; the returned signId names the challenge
        // the server stored, and that data is what the signature must verify against.
        api().cossSignChallengePinBackPin(context, user.msspId, "", r -> result[0] = r);
        startRequestedActivity();
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        byte[] challenge = server.coss().signJobs.get(result[0].getSignId()).data;
        assertTrue(verifies(result[0].getCert(), challenge, result[0].getSignature()));
    }

    @Test
    public void challengeSignRefusesWrongPinAndReportsCancel() {
        CossStore.User user = enrolledUser();

        assertEquals("89005010", challenge(user.msspId, "000000").getErrCode());

        CossSignPinResult[] result = new CossSignPinResult[1];
        api().cossSignChallengePinBackPin(context, user.msspId, "", r -> result[0] = r);
        startRequestedActivity();
        // Answering the prompt with null cancels it, which gives the same code as cancelling the
        // drawing board in the signing tests.
        answerPin(null);
        assertEquals("0x11000001", await(result).getErrCode());
    }

    @Test
    public void loginRefusesExpiredCertificateAndToken() {
        CossStore.User user = enrolledUser();
        long day = 24L * 3600 * 1000;

        // One day past expiry, login is refused and the state is also saved in the user's
        // certStateList preference.
        user.certExpiry = new Date(System.currentTimeMillis() - day);
        assertEquals("89004042", challenge(user.msspId, PIN).getErrCode());
        assertTrue(PreferenceUtil.getString(context, "certStateList_" + user.msspId, "").contains("89004042"));

        user.certExpiry = new Date(System.currentTimeMillis() - 40 * day);
        assertEquals("89004041", challenge(user.msspId, PIN).getErrCode());

        // Twenty days before expiry, login still signs but reports a state in certState.
        user.certExpiry = new Date(System.currentTimeMillis() + 20 * day);
        CossSignPinResult nearExpiry = challenge(user.msspId, PIN);
        assertEquals(OK, nearExpiry.getErrCode());
        assertEquals("0x82400001", nearExpiry.getCertState());

        // A token lifetime of zero makes every issued token already expired, so the next challenge
        // is refused even though the certificate is valid.
        server.coss().tokenLifetimeMillis = 0;
        assertEquals("89005009", challenge(user.msspId, PIN).getErrCode());
    }

    @Test
    public void signJobHeldByServerIsSignedAndVerifies() throws Exception {
        CossStore.User user = enrolledUser();
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同正文".getBytes(StandardCharsets.UTF_8));
        CossSignPinResult[] result = new CossSignPinResult[1];

        // The returned signature equals the one the server recorded for the job and verifies over
        // the job's original UTF-8 bytes.
        api().cossSignDataBackPin(context, user.msspId, job.id, PIN, r -> result[0] = r);
        startRequestedActivity();

        assertEquals(OK, await(result).getErrCode());
        assertEquals(job.id, result[0].getSignId());
        assertEquals(job.signature, result[0].getSignature());
        assertTrue(verifies(result[0].getCert(), job.data, result[0].getSignature()));
    }
}
