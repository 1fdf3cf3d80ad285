/*
 * Handwriting screen that shares one static handler slot with SignetSealApi. answer takes the
 * handler and nulls the slot before sending, so only the first message is delivered. Confirm sends
 * what 1 with the image and then calls finish. finish always tries to send what -2, which does
 * nothing when the image was already sent.
 */
package cn.org.bjca.signet.component.seal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import app.bitmap.util.BitmapUtils;
import cn.org.bjca.anysign.android.api.Interface.OnConfirmListener;
import cn.org.bjca.anysign.android.api.core.SealCommentObj;
import cn.org.bjca.anysign.android.api.core.SignCommentDialog;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.SealCommentInputType;

/**
 * Shows SignCommentDialog's view for a seal and answers SignetSealApi's handler once: the image on
 * confirm, the cancel code when the screen closes any other way.
 */
public class SignetSealActivity extends Activity {

    static final String EXTRA_TYPE = "SEAL_TYPE";

    private SignCommentDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SealCommentObj sealObj = new SealCommentObj();
        // The type travels as the enum name; a missing extra makes valueOf throw
        // NullPointerException, and an unknown name makes it throw IllegalArgumentException.
        sealObj.mass_dlg_type = SealCommentInputType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        // Only DoubleView maps to the two-box input; every other seal type uses the whiteboard.
        CommentInputType type = sealObj.mass_dlg_type == SealCommentInputType.DoubleView ? CommentInputType.DoubleView : CommentInputType.WhiteBoard;
        dialog = new SignCommentDialog(type, this, sealObj);
        dialog.setOnConfirmListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The bitmap bytes are Base64 encoded with NO_WRAP, so the string has no line
                // breaks.
                answer(1, Base64.encodeToString(BitmapUtils.bitmapToBytes(dialog.getResultBitmap()), Base64.NO_WRAP));
                // finish runs after answer has taken the handler, so its cancel message finds no
                // handler and is dropped.
                finish();
            }
        });
        dialog.buildLayoutByType();
        // The layout comes from SignCommentDialog's static root view once buildLayoutByType has
        // run.
        setContentView(SignCommentDialog.getRootView());
    }

    @Override
    public void finish() {
        // Runs on every close path, including after confirm; only a still-unanswered handler gets
        // the cancel.
        answer(-2, "用户取消操作");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the signing view built in onCreate.
        dialog.destroySignView();
        super.onDestroy();
    }

    private void answer(int what, String obj) {
        Handler handler = SignetSealApi.resultHandler;
        if (handler != null) {
            // The slot is cleared before sending, so a second answer finds null and sends nothing.
            SignetSealApi.resultHandler = null;
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
