/*
 * Drives each core Signet request end to end, the way an app would. A test builds an anonymous
 * callback whose result method stores into a one-element array, passes it to
 * SignetCoreApi.useCoreFunc, then picks up the SDK activity that call launched and steers its
 * pages, dialogs and the face-check screen until the callback answers. Users, sign jobs and states
 * are arranged in the SignetStore before the request, and checked afterwards together with what
 * CertStore and PrefUtil kept on the device. The callback is always handed over before the
 * activity is started, and a reused result slot is reset to null between requests so later
 * assertions read only the new result.
 */
package cn.org.bjca.signet.component.core.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.org.bjca.livecheckplugin.LiveCheckTest;
import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.ui.LiveViewTags;
import cn.org.bjca.livecheckplugin.ui.LiveCheckActivity;
import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.LoginResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.bean.results.UserStateResult;
import cn.org.bjca.signet.component.core.callback.CheckStateCallBack;
import cn.org.bjca.signet.component.core.callback.FindBackUserCallBack;
import cn.org.bjca.signet.component.core.callback.LoginCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataWithPinCallBack;
import cn.org.bjca.signet.component.core.enums.FindBackType;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.component.core.enums.RegisterType;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import stubserver.SignetStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.TestCa.verifies;

/**
 * The Signet jobs as an app starts them: a callback handed to SignetCoreApi.useCoreFunc, the SDK
 * activity and its pages, the stand-in server.
 */
public class SignetCoreApiTest extends SignetTestBase {

    @Test
    public void registerWithActivationCodeStoresCertificateOverPinBoundKey() throws Exception {
        // Arranges a personal user with an activation code, then runs the whole activation with
        // PIN, so the name and mobile in the result must be the ones stored here.
        SignetStore.User user = personalUser("AC-4101", "张三", "13800000001");

        RegisterResult result = register(user, PIN);

        assertEquals(user.msspId, result.getMsspID());
        assertEquals("13800000001", result.getUserMobile());
        assertEquals("张三", result.getUserName());
        CertStore certStore = CertStore.getInstance(host);
        assertEquals(user.cert, certStore.getValue(user.msspId, "_SM2_SIGN_CERT"));
        // Re-derives the signing key from the device id, the random value CertStore kept for the
        // user (Base64, no wrap) and the PIN, with "2" as the last argument as shown. The client
        // secret from that key must equal the public key bits in the stored certificate, which
        // shows the certificate was issued over a key that only this device and this PIN
        // reproduce.
        byte[] key = CryptoUtil.deriveKey(DeviceUtils.getDeviceId(host).getBytes(),
                Base64.decode(certStore.getValue(user.msspId, "_SM2_SIGN_RANDOM"), Base64.NO_WRAP), PIN.getBytes(), "2");
        assertArrayEquals(CryptoUtil.deriveClientSecret(key), new X509CertificateHolder(Base64.decode(user.cert, Base64.NO_WRAP))
                .getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    @Test
    public void registerOfAUserMarkedForTheFaceCheckPassesTheCheckAfterTheSmsPage() {
        SignetStore.User user = personalUser("AC-4111", "张三", "13800000001");

        // The check screen is handed to LiveCheckTest::doAskedAction, after which the register
        // must end with OK and store the certificate exactly as a register without the check does.
        RegisterResult result = registerThroughFaceCheck(user, LiveCheckTest::doAskedAction);

        assertEquals(OK, result.getErrCode());
        assertEquals(user.msspId, result.getMsspID());
        assertEquals(user.cert, CertStore.getInstance(host).getValue(user.msspId, "_SM2_SIGN_CERT"));
    }

    @Test
    public void cancelledOrTimedOutFaceCheckEndsTheRegisterWithItsCode() {
        // Each case uses its own activation code so the two registers do not share a user.
        // Clicking the view tagged BACK_TAG must end the register with 0x11000001, the same code
        // the back key and the PIN dialog's cancel give further down.
        assertEquals("0x11000001", registerThroughFaceCheck(personalUser("AC-4112", "张三", "13800000001"), live ->
                live.getWindow().getDecorView().findViewWithTag(LiveViewTags.BACK_TAG).performClick()).getErrCode());
        // Two preview frames from LiveCheckTest.face(0, true, false) and then ten seconds of
        // main-looper time with no further frames must end the register with 0x14100001 instead.
        assertEquals("0x14100001", registerThroughFaceCheck(personalUser("AC-4113", "张三", "13800000001"), live -> {
            CameraPreview preview = live.getWindow().getDecorView().findViewWithTag(LiveViewTags.PREVIEW_TAG);
            preview.onPreviewFrame(LiveCheckTest.face(0, true, false), null);
            preview.onPreviewFrame(LiveCheckTest.face(0, true, false), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }).getErrCode());
    }

    /**
     * Registers the user, marked for the face check, up to the check's screen, and does to it what is given.
     */
    private RegisterResult registerThroughFaceCheck(SignetStore.User user, Consumer<LiveCheckActivity> onCheck) {
        // The front camera is set up first, before any step that can open the check screen.
        LiveCheckTest.frontCamera();
        // Marking the stored user for the face check is what makes a LiveCheckActivity intent
        // appear after the SMS page, as asserted below.
        user.liveCheck = true;
        // One-element array, because the anonymous callback can only capture effectively final
        // locals; it writes its result into the slot.
        RegisterResult[] result = new RegisterResult[1];
        SignetCoreApiActivity activity = startRegister(user, result);
        activate(activity, user, PIN);
        // Robolectric records activities started from the shadow instead of running them, so the
        // check screen is built here from the recorded intent after confirming it names
        // LiveCheckActivity.
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveCheckActivity.class.getName(), check.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // onCheck looks them up by tag.
        onCheck.accept(Robolectric.buildActivity(LiveCheckActivity.class, check).setup().get());
        return await(result);
    }

    @Test
    public void findBackByIdentityWithPinAsksOnlyForTheSmsCode() {
        // The user has no activation code (null) and id type "HZ", the same type the callback
        // below passes as IdCardType.HZ.
        SignetStore.User user = store().addUser(null, "李四", "13800000002", "E12345678", "HZ", null);
        FindBackUserResult[] result = new FindBackUserResult[1];

        // Name, id number, id type and PIN all come with the request, so the SDK skips its
        // identity form and only the SMS step remains.
        SignetCoreApi.useCoreFunc(new FindBackUserCallBack(host, "李四", "E12345678", IdCardType.HZ, PIN) {
            @Override
            public void onFindBackResult(FindBackUserResult findBackUserResult) {
                result[0] = findBackUserResult;
            }
        });
        SignetCoreApiActivity activity = startRequested();
        // Waits until the page is inflated, then checks the PIN block is hidden because the PIN
        // came with the request; that is why activate gets a null PIN.
        StubServerRule.await(() -> activity.findViewById(R.id.ll_layout_pin) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_layout_pin).getVisibility());
        activate(activity, user, null);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
        assertEquals(user.cert, CertStore.getInstance(host).getValue(user.msspId, "_SM2_SIGN_CERT"));
    }

    @Test
    public void findBackThroughTheSdkPageWithTypePickedAndSmsCodeSentAgain() {
        SignetStore.User user = store().addUser(null, "王五", "13800000003", "E7654321", "HZ", null);
        FindBackUserResult[] result = new FindBackUserResult[1];

        // Only the find-back type is given, so the SDK shows its own form for name, id type and id
        // number.
        SignetCoreApi.useCoreFunc(new FindBackUserCallBack(host, FindBackType.FINDBACK_USER) {
            @Override
            public void onFindBackResult(FindBackUserResult findBackUserResult) {
                result[0] = findBackUserResult;
            }
        });
        SignetCoreApiActivity activity = startRequested();
        StubServerRule.await(() -> activity.findViewById(R.id.tv_findback_idCardType_select) != null);
        click(activity.findViewById(R.id.tv_findback_idCardType_select));
        // The id-type picker is a dialog; clicking row 1 of its list picks the type before the
        // form is filled.
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf((ListView) picker.findViewById(R.id.lv_select_data)).performItemClick(1);
        type(activity, R.id.et_findback_name, "王五");
        type(activity, R.id.et_findback_idCard, "E7654321");
        click(activity.findViewById(R.id.btn_findback_submit));
        StubServerRule.await(() -> activity.findViewById(R.id.tv_sendOtp) != null);
        // Keeps the first SMS sent to the user, taps resend and waits until the store holds a
        // different last SMS, so activation below uses a code sent by the resend.
        String firstSms = store().lastSms(user.mobile);
        click(activity.findViewById(R.id.tv_sendOtp));
        StubServerRule.await(() -> !firstSms.equals(store().lastSms(user.mobile)));
        activate(activity, user, PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
    }

    @Test
    public void findBackAnEnterpriseUserThroughTheSdkPage() {
        // An enterprise user: id type "SF" plus an organisation code, which the form's enterOrg
        // field repeats.
        SignetStore.User user = store().addUser(null, "赵六", "13800000004", ID_CARD, "SF", "91110000123456789X");
        FindBackUserResult[] result = new FindBackUserResult[1];

        SignetCoreApi.useCoreFunc(new FindBackUserCallBack(host, FindBackType.FINDBACK_ENTERPRISE) {
            @Override
            public void onFindBackResult(FindBackUserResult findBackUserResult) {
                result[0] = findBackUserResult;
            }
        });
        SignetCoreApiActivity activity = startRequested();
        StubServerRule.await(() -> activity.findViewById(R.id.et_findback_enterOrg) != null);
        type(activity, R.id.et_findback_name, "赵六");
        type(activity, R.id.et_findback_idCard, ID_CARD);
        type(activity, R.id.et_findback_enterOrg, "91110000123456789X");
        click(activity.findViewById(R.id.btn_findback_submit));
        activate(activity, user, PIN);

        assertEquals(OK, await(result).getErrCode());
        // The returned MSSP id must begin with "E" for this enterprise find-back.
        assertTrue(result[0].getMsspID().startsWith("E"));
    }

    @Test
    public void signDataBySignIdVerifiesAgainstTheStoredCertificate() throws Exception {
        SignetStore.User user = enrolledUser();
        // UTF-8 bytes, so the non-ASCII text has one fixed encoding; the job keeps the same bytes
        // as job.data.
        byte[] data = "合同 No.42".getBytes(StandardCharsets.UTF_8);
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-42", data);
        SignDataResult[] result = new SignDataResult[1];

        // Both the sign-job id and the PIN come with the request, so no page is touched: starting
        // the requested activity is enough for the result to arrive.
        SignetCoreApi.useCoreFunc(new SignDataCallBack(host, user.msspId, job.id, PIN) {
            @Override
            public void onSignDataResult(SignDataResult signDataResult) {
                result[0] = signDataResult;
            }
        });
        startRequested();

        assertEquals(OK, await(result).getErrCode());
        SignDataInfos info = (SignDataInfos) result[0].getSignDataInfos().get(0);
        assertEquals("B-42", info.getBusinessId());
        assertEquals(job.id, info.getSignDataJobID());
        // The signature is checked twice: it must verify under the certificate the result returns,
        // and equal the signature the server recorded for the job, so the app receives what was
        // sent to the server.
        assertTrue(verifies(result[0].getCert(), data, info.getSignature()));
        assertEquals(job.signature, info.getSignature());
    }

    @Test
    public void loginBySignIdAsksForThePin() throws Exception {
        SignetStore.User user = enrolledUser();
        byte[] challenge = "login challenge".getBytes(StandardCharsets.UTF_8);
        SignetStore.SignJob job = store().addSignJob(user.msspId, "LOGIN", challenge);
        LoginResult[] result = new LoginResult[1];

        // No PIN with this callback, so the SDK asks for it in a dialog, which answerPin fills.
        SignetCoreApi.useCoreFunc(new LoginCallBack(host, user.msspId, job.id) {
            @Override
            public void onLoginResult(LoginResult loginResult) {
                result[0] = loginResult;
            }
        });
        startRequested();
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        // The login signature must verify over the challenge bytes the job was created with.
        assertTrue(verifies(result[0].getCert(), challenge,
                ((SignDataInfos) result[0].getSignDataInfos().get(0)).getSignature()));
    }

    @Test
    public void signJobWithPinAndAWrongPinIsRefused() throws Exception {
        SignetStore.User user = enrolledUser();
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-1206", "待签数据".getBytes(StandardCharsets.UTF_8));
        SignDataPinResult[] result = new SignDataPinResult[1];

        // A wrong PIN first: the request must fail with 0x80001005 and leave the job unsigned on
        // the server; the same job is then signed with the right PIN.
        SignetCoreApi.useCoreFunc(new SignDataWithPinCallBack(host, user.msspId, job.id, "b99999") {
            @Override
            public void onSignDataPinResult(SignDataPinResult pinResult) {
                result[0] = pinResult;
            }
        });
        startRequested();
        assertEquals("0x80001005", await(result).getErrCode());
        assertNull(job.signature);

        // Cleared before the second request so the assertions that follow read only the new
        // result.
        result[0] = null;
        SignetCoreApi.useCoreFunc(new SignDataWithPinCallBack(host, user.msspId, job.id, PIN) {
            @Override
            public void onSignDataPinResult(SignDataPinResult pinResult) {
                result[0] = pinResult;
            }
        });
        startRequested();
        assertEquals(OK, await(result).getErrCode());
        assertTrue(verifies(user.cert, job.data, job.signature));
    }

    @Test
    public void userStateIsNormalThenTheServersStateMapped() {
        SignetStore.User user = enrolledUser();
        UserStateResult[] result = new UserStateResult[1];
        // Wrapped in a Runnable because the same state check runs twice against the same result
        // slot.
        Runnable check = () -> SignetCoreApi.useCoreFunc(new CheckStateCallBack(host, user.msspId) {
            @Override
            public void onCheckKeyStateResult(UserStateResult userStateResult) {
                result[0] = userStateResult;
            }
        });

        check.run();
        startRequested();
        // A freshly enrolled user reports state "0".
        assertEquals("0", await(result).getUserStateCode());

        // Setting the server-side state to 0x8000100C must come back as user state 0x8120000A with
        // the request itself OK: the server's state is mapped, not passed through as an error.
        user.state = "0x8000100C";
        result[0] = null;
        check.run();
        startRequested();
        assertEquals(OK, await(result).getErrCode());
        assertEquals("0x8120000A", result[0].getUserStateCode());
    }

    @Test
    public void configurationSetters() {
        // Empty values, an address with no scheme and a file URL are each refused with 0x12200001.
        assertEquals("0x12200001", SignetCoreApi.setAppId(host, "").getErrCode());
        assertEquals("0x12200001", SignetCoreApi.setSignetServUrl(host, "").getErrCode());
        assertEquals("0x12200001", SignetCoreApi.setSignetServUrl(host, "prod-sdk.server.example:8443").getErrCode());
        assertEquals("0x12200001", SignetCoreApi.setSignetServUrl(host, "file:///MSSPServer").getErrCode());

        assertEquals(OK, SignetCoreApi.setAppId(host, "APP-2").getErrCode());
        assertEquals(OK, SignetCoreApi.setSignetServUrl(host, "https://dev-sdk.server.example:8443").getErrCode());
        assertEquals("APP-2", PrefUtil.getValue(host, "APP_ID"));
        // An accepted URL is stored with "/MSSPServer/" appended, and the app id is stored as
        // given.
        assertEquals("https://dev-sdk.server.example:8443/MSSPServer/", PrefUtil.getValue(host, "SERV_URL"));
        SignetCoreApi.setShowPrivacyMode(host, 0);
        // The privacy mode is stored under a key ending in the current app id, so it lands under
        // "APP-2" because setAppId ran first.
        assertEquals("0", PrefUtil.getValue(host, "SHOW_PRIVACY_MODE_APP-2"));
    }

    @Test
    public void privacyConsentDeclinedEndsTheRequestAgreedContinuesIt() {
        SignetStore.User user = personalUser("AC-4102", "张三", "13800000001");
        // With privacy mode 0 set, the request opens with a consent dialog, which both halves of
        // this test answer.
        SignetCoreApi.setShowPrivacyMode(host, 0);
        RegisterResult[] result = new RegisterResult[1];
        Runnable registerCall = () -> SignetCoreApi.useCoreFunc(new RegisterCallBack(host, user.authCode, RegisterType.COORDINATE) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                result[0] = registerResult;
            }
        });

        registerCall.run();
        SignetCoreApiActivity declined = startRequested();
        // Declining must end the register with 0x14100002 and finish the activity.
        press(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0x14100002", await(result).getErrCode());
        assertTrue(declined.isFinishing());

        result[0] = null;
        registerCall.run();
        SignetCoreApiActivity agreed = startRequested();
        // Agreeing lets the same kind of register go on to activation and finish with OK.
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        activate(agreed, user, PIN);
        assertEquals(OK, await(result).getErrCode());
    }

    @Test
    public void noCertificateIsReportedByTheCallbackAndStartsNothing() {
        SignDataResult[] result = new SignDataResult[1];

        // No certificate is stored for "P-NOBODY", so useCoreFunc answers on the spot: the result
        // is read directly without await, and host has started no activity.
        SignetCoreApi.useCoreFunc(new SignDataCallBack(host, "P-NOBODY", "SJ-1", PIN) {
            @Override
            public void onSignDataResult(SignDataResult signDataResult) {
                result[0] = signDataResult;
            }
        });

        assertEquals("0x14300001", result[0].getErrCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void noNetworkBeforeOrDuringTheRequest() {
        SignetStore.User user = personalUser("AC-4103", "张三", "13800000001");
        SignetBaseResult[] result = new SignetBaseResult[1];
        Runnable registerCall = () -> SignetCoreApi.useCoreFunc(new RegisterCallBack(host, user.authCode, RegisterType.COORDINATE) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                result[0] = registerResult;
            }
        });
        // The current network info is kept so it can be restored for the second case.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // No active network before the request: the register fails with 0x14000001.
        network.setActiveNetworkInfo(null);
        registerCall.run();
        startRequested();
        assertEquals("0x14000001", await(result).getErrCode());

        // With the network back but the server stopped, the request fails with the same
        // 0x14000001, so to the app both cases look alike.
        network.setActiveNetworkInfo(connected);
        server.server().stop();
        result[0] = null;
        registerCall.run();
        startRequested();
        assertEquals("0x14000001", await(result).getErrCode());
    }

    @Test
    public void userCancelsWithTheBackKeyOrOnThePinEntry() {
        SignetStore.User user = enrolledUser();
        SignetBaseResult[] result = new SignetBaseResult[1];

        SignetCoreApi.useCoreFunc(new FindBackUserCallBack(host, FindBackType.FINDBACK_USER) {
            @Override
            public void onFindBackResult(FindBackUserResult findBackUserResult) {
                result[0] = findBackUserResult;
            }
        });
        SignetCoreApiActivity activity = startRequested();
        StubServerRule.await(() -> activity.findViewById(R.id.btn_findback_submit) != null);
        // The back key on the find-back form must end the request with 0x11000001 and finish the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("0x11000001", await(result).getErrCode());
        assertTrue(activity.isFinishing());

        result[0] = null;
        // A login without PIN brings up the PIN dialog; its negative button must cancel with the
        // same 0x11000001.
        SignetCoreApi.useCoreFunc(new LoginCallBack(host, user.msspId, store().addSignJob(user.msspId, "LOGIN", new byte[]{1}).id) {
            @Override
            public void onLoginResult(LoginResult loginResult) {
                result[0] = loginResult;
            }
        });
        startRequested();
        press(pinDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0x11000001", await(result).getErrCode());
    }

    @Test
    public void aConfigurationFailureAtStartEndsTheRequestThere() {
        List<String> codes = new ArrayList<>();
        // Codes go into a list rather than a single slot, so the test can prove exactly one result
        // is delivered.
        SignetCoreApi.useCoreFunc(new RegisterCallBack(host, "AC-4104", RegisterType.COORDINATE) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                codes.add(registerResult.getErrCode());
            }
        });
        // The server URL is blanked after useCoreFunc returns but before the activity starts, so
        // the failure comes from the activity's start-up.
        PrefUtil.putValue(host, "SERV_URL", "");

        SignetCoreApiActivity activity = startRequested();
        // Runs the main-thread work still pending, so anything posted during start-up has
        // delivered its result before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one code, 0x12200000, and a finishing activity show the request ended at
        // start-up and was reported only once.
        assertEquals(Collections.singletonList("0x12200000"), codes);
        assertTrue(activity.isFinishing());
    }
}
