/*
 * Starts the handwriting screen for a seal image. start puts the caller's handler into the static
 * resultHandler, then launches SignetSealActivity with the seal type name. The activity takes and
 * clears that handler when it answers. With only one slot, a later call replaces the handler of an
 * earlier screen that has not yet answered.
 */
package cn.org.bjca.signet.component.seal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.org.bjca.anysign.android.api.core.domain.SealCommentInputType;

/**
 * Opens the handwriting screen (SignetSealActivity) for a seal image. The handler then gets what
 * 1 with the image as Base64 PNG, or what -2 when the user cancels. Any activity can call these;
 * only one screen is open at a time.
 */
public class SignetSealApi {

    /**
     * Package-private static slot; written by start and cleared by SignetSealActivity.answer.
     */
    static Handler resultHandler;

    /**
     * Free handwriting on a board. localJson, the image stored so far, is replaced by the new one,
     * so it is not shown.
     */
    public void useSealFuncInvoke(Context context, String localJson, Handler handler) {
        start(context, handler, SealCommentInputType.WhiteBoard);
    }

    /**
     * Word by word in two boxes, the words cut out and put side by side into one picture.
     */
    public void useSealPictureFuncInvoke(Context context, Handler handler) {
        start(context, handler, SealCommentInputType.DoubleView);
    }

    private void start(Context context, Handler handler, SealCommentInputType type) {
        resultHandler = handler;
        Intent intent = new Intent(context, SignetSealActivity.class);
        // Sent by name and turned back into the enum with valueOf in SignetSealActivity.onCreate.
        intent.putExtra(SignetSealActivity.EXTRA_TYPE, type.name());
        context.startActivity(intent);
    }
}
