/*
 * Passes a camera image, its finder rectangle, the on-screen finder, an Android context, the
 * TRECAPI engine and the scan settings to a reader, and returns one ScanResult per call.
 */
package ocr.engine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.ScanResult;
import com.idcard.TRECAPI;

/**
 * Turns a camera picture and the finder rectangle (in the picture's pixels) into a result. recognize reads a
 * still picture; recognizeWithJudge reads a preview frame and first checks that the card's edges lie on the
 * rectangle. Both may return null.
 */
public interface RecognitionEngine {
    ScanResult recognize(Bitmap bitmap, Rect rect, FinderView finderView, Context context,
                         TRECAPI engine, IdCardScanConfig config);

    /**
     * Takes the same arguments as recognize, so a caller picks the still-picture or preview path
     * by the method alone, and must handle a null result from either one.
     */
    ScanResult recognizeWithJudge(Bitmap bitmap, Rect rect, FinderView finderView, Context context,
                                  TRECAPI engine, IdCardScanConfig config);
}
