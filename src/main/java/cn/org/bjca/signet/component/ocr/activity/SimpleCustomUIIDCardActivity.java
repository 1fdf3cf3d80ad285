/*
 * Collects the fields and pictures of one or both ID card sides from the OCR engine's decode
 * results, then sends them in a single report. handleDecodeSuccess accepts each wanted side at
 * most once. It keeps the highest copy-check status across sides and, once the requested sides are
 * in, fills USER_IMAGE_PROPERTY and calls report. report marks the screen as reported and hands
 * the map to the static callBack, which it clears. finish sends the cancel code only when report
 * has not yet run, so the caller hears exactly one result.
 */
package cn.org.bjca.signet.component.ocr.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.cameraview.FinderView;
import com.idcard.TFieldID;

import java.util.HashMap;
import java.util.Map;

import app.bitmap.util.BitmapUtils;
import cn.org.bjca.signet.component.ocr.callback.OcrBaseCallBack;
import cn.org.bjca.signet.component.ocr.consts.IDCardSide;
import cn.org.bjca.signet.component.ocr.consts.OcrConsts;
import ocr.engine.core.CardTypes;
import ocr.engine.core.IdCardScanConfig;

/**
 * ID card camera screen started by OcrBaseCallBack.jump with the extras "IDCardSide" and "a". It reads the
 * side asked for, or both sides in either order, and reports one map to callBack: the card fields, the side
 * images and the head photo as Base64, and USER_IMAGE_PROPERTY, the copy check (1 a photocopy, 0 the card).
 * Leaving the screen before that reports 0x11000001.
 */
public class SimpleCustomUIIDCardActivity extends CameraActivity {

    private static final String TIP_INFO_SIDE = "将身份证人像面放入框内，并对齐边缘";
    private static final String TIP_FLAG_SIDE = "将身份证国徽面放入框内，并对齐边缘";

    /**
     * Static and set from outside before the screen opens; report reads it once and nulls it, so
     * at most one receiver gets a result.
     */
    public static OcrBaseCallBack callBack;

    /**
     * Null when the launching intent has no "IDCardSide" extra; then either side is accepted and
     * the first one read ends the scan.
     */
    private IDCardSide idCardSide;
    private final Map<String, String> result = new HashMap<String, String>();
    private boolean infoSideRead;
    private boolean flagSideRead;
    /**
     * Highest getCheckCopyStatus seen over the sides read so far; starts at 0.
     */
    private int imageProperty;
    /**
     * Set by report before the callback runs, so the later finish does not also send the cancel
     * code.
     */
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        idCardSide = (IDCardSide) getIntent().getSerializableExtra("IDCardSide");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected FinderView configureTipText(FinderView finderView) {
        // Any side image other than IDCARD_EMBLEM, including an unset one, shows the portrait-side
        // tip.
        finderView.setTipText(engineConfig.getSideImage() == IdCardScanConfig.SideImage.IDCARD_EMBLEM
                ? TIP_FLAG_SIDE : TIP_INFO_SIDE);
        return finderView;
    }

    @Override
    protected boolean handleDecodeSuccess(IdCardScanConfig.CaptureMode captureMode, CardTypes info) {
        // A decode whose code is not 200 counts as no side, so it falls through to
        // handleDecodeFail.
        CardTypes.CardSide side = info.getCode() == 200 ? info.getCardSide() : CardTypes.CardSide.IDNONE;
        // A front is taken unless only the back was asked for, and only once: a second front while
        // waiting for the back goes to the else branch.
        if (side == CardTypes.CardSide.IDFRONT && idCardSide != IDCardSide.FLAG_SIDE && !infoSideRead) {
            result.put("USER_NAME", info.getField(TFieldID.NAME));
            result.put("USER_SEX", info.getField(TFieldID.SEX));
            result.put("USER_FOLK", info.getField(TFieldID.FOLK));
            result.put("USER_BIRTHDAY", info.getField(TFieldID.BIRTHDAY));
            result.put("USER_ADDRESS", info.getField(TFieldID.ADDRESS));
            result.put("USER_ID_CARD_NUMBER", info.getField(TFieldID.NUM));
            result.put("USER_ID_CARD_INFOSIDE_IMGBASE64", BitmapUtils.bitmapToBase64(takeBitmap));
            result.put("USER_ID_CARD_HEAD_IMGBASE64", BitmapUtils.bitmapToBase64(smallBitmap));
            infoSideRead = true;
        } else if (side == CardTypes.CardSide.IDBACK && idCardSide != IDCardSide.INFO_SIDE && !flagSideRead) {
            result.put("USER_ID_CARD_ISSUE", info.getField(TFieldID.ISSUE));
            result.put("USER_ID_CARD_PERIOD", info.getField(TFieldID.PERIOD));
            result.put("USER_ID_CARD_FLAGSIDE_IMGBASE64", BitmapUtils.bitmapToBase64(takeBitmap));
            flagSideRead = true;
        } else {
            // Wrong, repeated or unreadable sides are treated as failed decodes; nothing is added
            // to result.
            return handleDecodeFail(captureMode);
        }
        // Max keeps a photocopy verdict from either side, e.g. front 0 and back 1 give 1.
        imageProperty = Math.max(imageProperty, info.getCheckCopyStatus());

        // Finishes unless BOTH_SIDE is requested and one side is still unread; USER_IMAGE_PROPERTY
        // is only ever put here.
        if (idCardSide != IDCardSide.BOTH_SIDE || (infoSideRead && flagSideRead)) {
            result.put("USER_IMAGE_PROPERTY", String.valueOf(imageProperty));
            report("0x00000000");
            return super.handleDecodeSuccess(captureMode, info);
        }

        // one side read: ask for the other, giving the user time to turn the card over
        cameraView.getFinderView().setTipText(infoSideRead ? TIP_FLAG_SIDE : TIP_INFO_SIDE);
        // The scan goes on for the other side, so any open progress dialog is closed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only scanning restarts by itself, after 1500 ms; in TAKE mode the user must take the
        // next picture.
        if (captureMode == IdCardScanConfig.CaptureMode.SCAN) {
            restartDelayed(1500);
        }
        return true;
    }

    /**
     * A picture that gives no card side still asked for is taken again; scanning goes on with the next frame.
     */
    @Override
    protected boolean handleDecodeFail(IdCardScanConfig.CaptureMode captureMode) {
        if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, "识别失败，请重新拍摄", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void finish() {
        // Any close without a report, such as leaving early, sends the cancel code; fields already
        // gathered from one side are cleared so they are not sent with it.
        if (!reported) {
            result.clear();
            report("0x11000001");
        }
        super.finish();
    }

    /**
     * reported is set first and callBack is cleared before the call, so a second report finds no
     * receiver and does nothing.
     */
    private void report(String errCode) {
        reported = true;
        result.put("ERR_CODE", errCode);
        // The message is looked up in errInfoMap, so errCode must be one of the codes added in
        // OcrConsts to get a non-null ERR_MSG.
        result.put("ERR_MSG", OcrConsts.errInfoMap.get(errCode));
        OcrBaseCallBack receiver = callBack;
        callBack = null;
        if (receiver != null) {
            receiver.onOcrResult(result);
        }
    }
}
