/*
 * Runs the remaining Signet requests through the same pattern as the core tests. A test either
 * hands a callback to SignetCoreApi.useCoreFunc or, for request codes no callback sends, builds
 * the extras Bundle itself and passes it to request; it then starts the SDK activity, drives its
 * QR scan, PIN dialog or seal screen, and reads the result from a one-element array. Users, sign
 * jobs, seals, documents and devices are set up in the SignetStore beforehand and checked
 * afterwards. Several tests chain requests, so a reused result slot is reset to null between them.
 */
package cn.org.bjca.signet.component.core.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidkeystore.AndroidKeyStoreProvider;
import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.params.UserDevice;
import cn.org.bjca.signet.component.core.bean.results.DeviceListResult;
import cn.org.bjca.signet.component.core.bean.results.DocuInfoResult;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealBaseInfo;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealImg;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealTotalInfo;
import cn.org.bjca.signet.component.core.bean.results.LoginResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.DeleteDeviceCallBack;
import cn.org.bjca.signet.component.core.callback.DocuInfoCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealBaseCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealImgCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealTotalCallBack;
import cn.org.bjca.signet.component.core.callback.GetDeviceListCallBack;
import cn.org.bjca.signet.component.core.callback.LoginCallBack;
import cn.org.bjca.signet.component.core.callback.OcrCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.callback.SetFingerCallBack;
import cn.org.bjca.signet.component.core.callback.SetSignImageCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataWithPinCallBack;
import cn.org.bjca.signet.component.core.enums.OcrOperType;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.seal.activity.SignetSealActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.SignetStore;
import stubserver.StubServerRule;

import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static cn.org.bjca.anysign.android.api.core.Touch.writeWords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

/**
 * The Signet jobs of the QR, OCR, batch, PIN, fingerprint, handwriting, enterprise seal, document
 * and device requests, each started through its callback (or, for the requests no callback sends,
 * the extras the SDK activity reads), against the stand-in server.
 */
public class SignetCoreTasksTest extends SignetTestBase {

    /**
     * Casts the index-th entry of the result's sign-data list and returns its signature; entries
     * follow the order in which the jobs were requested.
     */
    private static String signature(SignDataResult result, int index) {
        return ((SignDataInfos) result.getSignDataInfos().get(index)).getSignature();
    }

    @Test
    public void registerByScanningTheActivationQrCode() throws Exception {
        SignetStore.User user = personalUser("AC-9102", "张三", "13800000001");
        RegisterResult[] result = new RegisterResult[1];

        // A register callback with no activation code, so the SDK takes the code from a scanned QR
        // code.
        SignetCoreApi.useCoreFunc(new RegisterCallBack(host) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                result[0] = registerResult;
            }
        });
        SignetCoreApiActivity activity = startRequested();
        // qr builds QR content from the type "ActiveUser" and the activation code; scanning it
        // leads into the same activation as a code passed in code.
        scanQr(activity, qr("ActiveUser", user.authCode));
        activate(activity, user, PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
        assertEquals(user.cert, CertStore.getInstance(host).getValue(user.msspId, "_SM2_SIGN_CERT"));
    }

    @Test
    public void signByScanningASignJobQrCode() throws Exception {
        SignetStore.User user = enrolledUser();
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-9203", "扫码签名".getBytes(StandardCharsets.UTF_8));
        SignDataResult[] result = new SignDataResult[1];

        // Only the MSSP id is given: the job comes from the scanned "SignData" code and the PIN
        // from the dialog.
        SignetCoreApi.useCoreFunc(new SignDataCallBack(host, user.msspId) {
            @Override
            public void onSignDataResult(SignDataResult signDataResult) {
                result[0] = signDataResult;
            }
        });
        scanQr(startRequested(), qr("SignData", job.id));
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        assertTrue(verifies(result[0].getCert(), job.data, signature(result[0], 0)));
    }

    @Test
    public void logInByScanningAQrCode() throws Exception {
        SignetStore.User user = enrolledUser();
        SignetStore.SignJob job = store().addSignJob(user.msspId, "LOGIN", "login challenge".getBytes(StandardCharsets.UTF_8));
        LoginResult[] result = new LoginResult[1];

        SignetCoreApi.useCoreFunc(new LoginCallBack(host, user.msspId) {
            @Override
            public void onLoginResult(LoginResult loginResult) {
                result[0] = loginResult;
            }
        });
        scanQr(startRequested(), qr("Login", job.id));
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        // The returned signature must equal the one the server stored for the login job.
        assertEquals(job.signature, signature(result[0], 0));
    }

    /**
     * Extras for request code 1207 with the user's id and PIN; the type of the code scanned
     * afterwards decides whether the request registers or signs.
     */
    private Bundle generalQr(String msspId) {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", 1207);
        bundle.putString("MSSP_ID", msspId);
        bundle.putString("PIN", PIN);
        return bundle;
    }

    @Test
    public void generalQrRequestRegistersOrSignsByTheCodesType() throws Exception {
        SignetStore.User user = personalUser("AC-9207", "张三", "13800000001");
        SignetBaseResult[] result = new SignetBaseResult[1];

        request(generalQr(user.msspId), result);
        SignetCoreApiActivity registering = startRequested();
        scanQr(registering, qr("ActiveUser", user.authCode));
        // The PIN is already in the extras, so activate is given null.
        activate(registering, user, null);
        assertEquals(user.msspId, ((RegisterResult) await(result)).getMsspID());

        // The sign job is added only after the register, so it belongs to the now enrolled user.
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-9207", new byte[]{7, 2, 0, 7});
        result[0] = null;
        request(generalQr(user.msspId), result);
        // No PIN dialog this time, since the extras carry the PIN; the signature must verify under
        // the user's certificate.
        scanQr(startRequested(), qr("SignData", job.id));
        assertTrue(verifies(user.cert, job.data, signature((SignDataResult) await(result), 0)));
    }

    @Test
    public void qrCodesThatAreNoRequestOrNeedAMissingCertificateAreRefused() throws Exception {
        SignetBaseResult[] result = new SignetBaseResult[1];
        // A sign code for an id with no stored certificate fails with 0x14300001, the same code
        // useCoreFunc gives when called directly for such an id.
        request(generalQr("P-NOBODY"), result);
        scanQr(startRequested(), qr("SignData", "SJ-1"));
        assertEquals("0x14300001", await(result).getErrCode());

        RegisterResult[] registered = new RegisterResult[1];
        SignetCoreApi.useCoreFunc(new RegisterCallBack(host) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                registered[0] = registerResult;
            }
        });
        // Content that is no Signet QR code is refused with 0x12200001.
        scanQr(startRequested(), "https://other.example/?id=1");
        assertEquals("0x12200001", await(registered).getErrCode());
    }

    @Test
    public void selfRegistrationByOcrEndsWithTheTrialReportOfTheUnlicensedEngine() {
        List<Map<String, String>> results = new ArrayList<>();

        // The map is copied into the list, so the kept entry does not depend on what happens to
        // the caller's map afterwards.
        SignetCoreApi.useCoreFunc(new OcrCallBack(host, OcrOperType.REGISTER) {
            @Override
            public void onOcrResult(Map<String, String> map) {
                results.add(new HashMap<>(map));
            }
        });
        SignetCoreApiActivity activity = startRequested();
        // Waits on the list rather than await, since OCR results arrive as maps and not as a
        // result object.
        StubServerRule.await(() -> !results.isEmpty());

        // The first result must carry 0x14200000 and the engine's trial message, and the activity
        // must finish.
        assertEquals("0x14200000", results.get(0).get("ERR_CODE"));
        assertEquals("OCR引擎为试用版", results.get(0).get("ERR_MSG"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchSignSignsEveryJobWithOnePin() throws Exception {
        SignetStore.User user = enrolledUser();
        SignetStore.SignJob first = store().addSignJob(user.msspId, "B-1", "第一份".getBytes(StandardCharsets.UTF_8));
        SignetStore.SignJob second = store().addSignJob(user.msspId, "B-2", "第二份".getBytes(StandardCharsets.UTF_8));
        // Request code 1202 with the user's id and two job ids; a single PIN in the dialog must
        // sign both.
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", 1202);
        bundle.putString("MSSP_ID", user.msspId);
        bundle.putStringArrayList("SIGN_JOB_LIST", new ArrayList<>(Arrays.asList(first.id, second.id)));
        SignetBaseResult[] result = new SignetBaseResult[1];

        request(bundle, result);
        startRequested();
        answerPin(PIN);

        SignDataResult signed = (SignDataResult) await(result);
        assertEquals(OK, signed.getErrCode());
        // Index 1 holding "B-2" shows results come back in the order of SIGN_JOB_LIST.
        assertEquals("B-2", ((SignDataInfos) signed.getSignDataInfos().get(1)).getBusinessId());
        assertTrue(verifies(user.cert, first.data, signature(signed, 0)));
        assertTrue(verifies(user.cert, second.data, signature(signed, 1)));
    }

    @Test
    public void generalTaskChecksThePinWithTheServer() {
        SignetStore.User user = enrolledUser();
        SignetBaseResult[] result = new SignetBaseResult[1];
        Bundle bundle = new Bundle();
        // Code 1208 with only an id and a PIN: "b99999" is refused with 0x80001005, then the same
        // bundle is reused with the right PIN put over it.
        bundle.putInt("REQ_CODE", 1208);
        bundle.putString("MSSP_ID", user.msspId);

        bundle.putString("PIN", "b99999");
        request(bundle, result);
        startRequested();
        assertEquals("0x80001005", await(result).getErrCode());

        result[0] = null;
        bundle.putString("PIN", PIN);
        request(bundle, result);
        startRequested();
        assertEquals(OK, await(result).getErrCode());
    }

    @Test
    public void fingerprintSignIsEnabledWithThePinAndDisabledAgain() {
        // A key store provider and fingerprint hardware are in place before enabling, so the SDK
        // has both to work with.
        AndroidKeyStoreProvider.install();
        SignetStore.User user = enrolledUser();
        fingerprintHardware();
        SignetBaseResult[] result = new SignetBaseResult[1];

        SignetCoreApi.useCoreFunc(new SetFingerCallBack(host, user.msspId, SetFingerOperType.ENABLE_FINGER, PIN) {
            @Override
            public void onSetFingerResult(SignetBaseResult signetBaseResult) {
                result[0] = signetBaseResult;
            }
        });
        startRequested();
        // Enabling ends with a dialog whose positive button completes it: bio status on and
        // exactly one key in the store.
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(OK, await(result).getErrCode());
        assertTrue(SignetToolApi.getBioStatus(host, user.msspId).isBioStatus());
        assertEquals(1, keyCount());

        result[0] = null;
        // Disabling needs neither PIN nor activity: the result is already set when useCoreFunc
        // returns, the key is gone, and startRequested finds nothing started and returns null.
        SignetCoreApi.useCoreFunc(new SetFingerCallBack(host, user.msspId, SetFingerOperType.DISABLE_FINGER) {
            @Override
            public void onSetFingerResult(SignetBaseResult signetBaseResult) {
                result[0] = signetBaseResult;
            }
        });
        assertEquals(OK, result[0].getErrCode());
        assertFalse(SignetToolApi.getBioStatus(host, user.msspId).isBioStatus());
        assertEquals(0, keyCount());
        assertNull(startRequested());
    }

    /**
     * Hands over the sign-image callback, then returns the seal screen the SDK opened so the
     * caller can draw on it.
     */
    private SignetSealActivity openSeal(SignetStore.User user, SetSignImgType type, SignImageResult[] result) {
        SignetCoreApi.useCoreFunc(new SetSignImageCallBack(host, user.msspId, type) {
            @Override
            public void onSetSignImageResult(SignImageResult signImageResult) {
                result[0] = signImageResult;
            }
        });
        return sealScreen();
    }

    @Test
    public void handWrittenAndPictureSignaturesAreSetOnTheServerAndKept() {
        SignetStore.User user = enrolledUser();
        SignImageResult[] result = new SignImageResult[1];

        // signBoard writes on the seal screen; the image the server then holds must come back in
        // the result and through SignetToolApi.getSignImage.
        signBoard(openSeal(user, SetSignImgType.SET_HANDWRITING, result));
        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.signImage, result[0].getSignImageSrc());
        assertEquals(user.signImage, SignetToolApi.getSignImage(host, user.msspId).getSignImageSrc());

        result[0] = null;
        // writeWords drives the picture mode; the server's image is then also kept in CertStore
        // under "_HANDWRITE_IMG".
        writeWords(openSeal(user, SetSignImgType.PICTURE_HANDWRITING, result));
        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.signImage, CertStore.getInstance(host).getValue(user.msspId, "_HANDWRITE_IMG"));
    }

    @Test
    public void enterpriseSealListThenOneSealsPicture() {
        SignetStore.User user = enterpriseUser();
        // Two seals are added in order; the second is kept so its image can be compared at the
        // end.
        store().addSeal(user.enterOrg, "示例科技有限公司", "公章", "OFFICIAL", "iVBORw0KGgpPVUJMSUM=");
        SignetStore.Seal contract = store().addSeal(user.enterOrg, "示例科技有限公司", "合同专用章", "CONTRACT", "iVBORw0KGgpDT05UUkFDVA==");
        EnterpriseSealBaseInfo[] base = new EnterpriseSealBaseInfo[1];
        EnterpriseSealImg[] image = new EnterpriseSealImg[1];

        SignetCoreApi.useCoreFunc(new EnterpriseSealBaseCallBack(host, user.msspId) {
            @Override
            public void onGetEnterpriseSealBase(EnterpriseSealBaseInfo info) {
                base[0] = info;
            }
        });
        startRequested();
        assertEquals("示例科技有限公司", await(base).getEnterpriseName());
        // Index 1 holding the second seal's name shows the list keeps the order the seals were
        // added in.
        EnterpriseSeal seal = base[0].getList().get(1);
        assertEquals("合同专用章", seal.getSealName());

        // The seal id as the list returned it selects which image the next request fetches.
        SignetCoreApi.useCoreFunc(new EnterpriseSealImgCallBack(host, user.msspId, seal.getSealId()) {
            @Override
            public void onGetEnterpriseSealImgResult(EnterpriseSealImg img) {
                image[0] = img;
            }
        });
        startRequested();
        assertEquals(contract.image, await(image).getEnterpriseImage());
    }

    @Test
    public void enterpriseTotalsCountSealsAndSignedJobs() {
        SignetStore.User user = enterpriseUser();
        store().addSeal(user.enterOrg, "示例科技有限公司", "公章", "OFFICIAL", "iVBORw0KGgo=");
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-E1", new byte[]{1});
        SignDataPinResult[] signed = new SignDataPinResult[1];
        // One job is signed first so the totals have a signed job to count alongside the one seal.
        SignetCoreApi.useCoreFunc(new SignDataWithPinCallBack(host, user.msspId, job.id, PIN) {
            @Override
            public void onSignDataPinResult(SignDataPinResult pinResult) {
                signed[0] = pinResult;
            }
        });
        startRequested();
        assertEquals(OK, await(signed).getErrCode());
        EnterpriseSealTotalInfo[] result = new EnterpriseSealTotalInfo[1];

        SignetCoreApi.useCoreFunc(new EnterpriseSealTotalCallBack(host, user.msspId) {
            @Override
            public void onEnterpriseSealTotal(EnterpriseSealTotalInfo info) {
                result[0] = info;
            }
        });
        startRequested();

        assertEquals(OK, await(result).getErrCode());
        assertEquals(1, result[0].getEnterPriseResultInfo().getSealTotal());
        assertEquals(1, result[0].getEnterPriseResultInfo().getSignTotal());
        // The organisation code in the totals must be exactly this value.
        assertEquals("91110000MA0000000X", result[0].getEnterPriseResultInfo().getEnterOrg());
    }

    @Test
    public void documentInfoShowsItsSigningState() {
        SignetStore.User user = enrolledUser();
        // The sign image set on the user is what document info returns as its personal sign image.
        user.signImage = "iVBORw0KGgpTSUdO";
        // The document gets a URL, a location string and data; its own sign job, document.job, is
        // signed further down.
        SignetStore.Document document = store().addDocument(user.msspId, "https://docs.example/d/1.pdf", "1,120,560", new byte[]{4, 2});
        DocuInfoResult[] result = new DocuInfoResult[1];
        Runnable info = () -> SignetCoreApi.useCoreFunc(new DocuInfoCallBack(host, user.msspId, document.id) {
            @Override
            public void onGetDocuInfo(DocuInfoResult docuInfoResult) {
                result[0] = docuInfoResult;
            }
        });

        info.run();
        startRequested();
        // Status "0" before the document's job is signed; after signing it must read "1".
        assertEquals("0", await(result).getDocuStatus());
        assertEquals("https://docs.example/d/1.pdf", result[0].getDocuURL());
        assertEquals("1,120,560", result[0].getLocation());
        assertEquals("iVBORw0KGgpTSUdO", result[0].getPersionSingImage());

        SignDataPinResult[] signed = new SignDataPinResult[1];
        SignetCoreApi.useCoreFunc(new SignDataWithPinCallBack(host, user.msspId, document.job.id, PIN) {
            @Override
            public void onSignDataPinResult(SignDataPinResult pinResult) {
                signed[0] = pinResult;
            }
        });
        startRequested();
        // The signing result is only waited for, not checked: the status change below is the
        // check.
        await(signed);
        result[0] = null;
        info.run();
        startRequested();
        assertEquals("1", await(result).getDocuStatus());
    }

    /**
     * Runs one device-list request and waits for its result; called before and after a delete to
     * compare.
     */
    private DeviceListResult deviceList(SignetStore.User user) {
        DeviceListResult[] result = new DeviceListResult[1];
        SignetCoreApi.useCoreFunc(new GetDeviceListCallBack(host, user.msspId) {
            @Override
            public void onGetDeviceListResult(DeviceListResult deviceListResult) {
                result[0] = deviceListResult;
            }
        });
        startRequested();
        return await(result);
    }

    /**
     * Runs one delete request for the given device id and returns its result, so the same delete
     * can be tried twice.
     */
    private SignetBaseResult deleteDevice(SignetStore.User user, String deviceId) {
        SignetBaseResult[] result = new SignetBaseResult[1];
        SignetCoreApi.useCoreFunc(new DeleteDeviceCallBack(host, user.msspId, deviceId) {
            @Override
            public void onDelDeviceResult(SignetBaseResult signetBaseResult) {
                result[0] = signetBaseResult;
            }
        });
        startRequested();
        return await(result);
    }

    @Test
    public void deviceListMarksThisDeviceAndTheOneGivenIsDeleted() throws Exception {
        SignetStore.User user = enrolledUser();
        // Adds a second device next to the one enrolled for this device.
        user.devices.put("OLD-PHONE", 1L);

        List<UserDevice> devices = deviceList(user).getDeviceList();
        assertEquals(2, devices.size());
        // This device is listed first and marked current; the added one is not.
        assertEquals(DeviceUtils.getDeviceId(host), devices.get(0).getDeviceId());
        assertTrue(devices.get(0).isCurrent());
        assertFalse(devices.get(1).isCurrent());

        assertEquals(OK, deleteDevice(user, "OLD-PHONE").getErrCode());
        assertEquals(1, deviceList(user).getDeviceList().size());
        // Deleting the same device again fails with 0x80001010, since after the first delete only
        // this device remains.
        assertEquals("0x80001010", deleteDevice(user, "OLD-PHONE").getErrCode());
    }
}
