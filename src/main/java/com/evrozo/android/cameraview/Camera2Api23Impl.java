/*
 * Changes only the picture size. It first takes the largest high-resolution JPEG size of the
 * chosen ratio within maximumWidth. It falls back to the normal output sizes when there is none or
 * the stream map is missing.
 */
package com.evrozo.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;

/**
 * Camera2Impl for tr_useHighResPicture: pictures may also take the high-resolution output sizes of API 23.
 */
@TargetApi(23)
public class Camera2Api23Impl extends Camera2Impl {

    public Camera2Api23Impl(PreviewImpl preview, Context context) {
        super(preview, context);
    }

    @Override
    public Size getPictureSize() {
        StreamConfigurationMap map = streams();
        Size highRes = map == null ? null : largest(map.getHighResolutionOutputSizes(ImageFormat.JPEG), maximumWidth);
        return highRes != null ? highRes : super.getPictureSize();
    }
}
