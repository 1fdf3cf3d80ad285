// Stand-in for the interface of the closed ID-card OCR engine com.idcard (device engine with native code).
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

public interface TRECAPI {
    String TR_GetEngineTimeKey();

    TStatus TR_StartUP(Context context, String timeKey);

    String TR_GetUseTimeString();

    TStatus TR_SetSupportEngine(TengineID engineId);

    TStatus TR_SetParam(TParam param, int value);

    int TR_GetParam(TParam param);

    TStatus TR_LoadMemBitMap(Bitmap bitmap);

    TStatus TR_FreeImage();

    TStatus TR_SaveImage(String path);

    TStatus TR_RECOCR();

    TStatus TR_GetCardNumState();

    TengineID TR_GetCardType();

    String TR_GetOCRFieldStringBuf(TFieldID field);

    String TR_GetOCRStringBuf();

    String TR_GetJsonStringBuffer();

    byte[] TR_GetHeadImgBuf();

    int TR_GetHeadImgBufSize();

    byte[] TR_GetFieldImage(TFieldID field);

    int TR_GetFieldImageSize();

    int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom);
}
