/*
 * Wraps an ID-card OCR engine in static entry points and private Handler bridges. decodeByBitmap
 * is synchronous: it starts the engine, decodes the bytes into a bitmap, and runs
 * OcrRecognizer.recognize when startup succeeds. Otherwise it fills an error code chosen by the
 * startup status, and either way it hands the result to the callback. The other entry points hand
 * control to OcrBaseCallBack.jump, with or without a chosen card side and acquisition mode. The
 * private helpers first turn int codes into IDCardSide and PicAnalysisMode values. They then wrap
 * a Handler in an anonymous callback, which posts the result as a Message, either as the raw map
 * with msg.what looked up in OcrConsts.errMsgWhatMap or repacked into a JSONObject.
 */
package cn.org.bjca.signet.component.ocr.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import cn.org.bjca.signet.component.ocr.callback.OcrBaseCallBack;
import cn.org.bjca.signet.component.ocr.callback.OcrCallBack;
import cn.org.bjca.signet.component.ocr.consts.IDCardSide;
import cn.org.bjca.signet.component.ocr.consts.OcrConsts;
import cn.org.bjca.signet.component.ocr.consts.PicAnalysisMode;
import cn.org.bjca.signet.component.ocr.params.OcrResultParams;

import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;

import java.util.Map;

import org.json.JSONObject;

/**
 * 程序名称: SignetOcrApi
 * 功能描述: OCR识别接口封装类
 */
public class SignetOcrApi {
    /**
     * 字节流识别接口
     *
     * @param context
     * @param data
     * @param orc_Callback
     */
    public static void decodeByBitmap(Context context, byte[] data, OcrCallBack orc_Callback) {
        TengineID TengID = TengineID.TIDCARD2;
        TRECAPI tmpapi = new TRECAPIImpl();
        // Startup is passed the engine's own time key. The returned status alone decides below
        // whether recognition runs, so a fresh engine instance is started on every call.
        TStatus ts = tmpapi.TR_StartUP(context, tmpapi.TR_GetEngineTimeKey());

        Bitmap bitmap = null;

        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888; a 1000x600 image
        // takes about 1.2 MB. A null data array throws NullPointerException at data.length. The
        // bitmap is decoded even when startup failed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = false;
        bitmap = BitmapFactory.decodeByteArray(data,
                0, data.length, options);

        // This default object is delivered unchanged if the status matches none of the branches
        // below.
        OcrResultParams ocrResultParams = new OcrResultParams();

        // Only TR_OK runs recognition. Each other handled status, including a null status, gets
        // its own fixed error code and message.
        if (ts == TStatus.TR_OK) {
            ocrResultParams = OcrRecognizer.recognize(bitmap, tmpapi, TengID);
        } else if (ts == null) {
            ocrResultParams.setErrCode("0x14200001");
            ocrResultParams.setErrMsg("OCR引擎初始化失败，请检查assets配置文件");
        } else if (ts == TStatus.TR_TIME_OUT) {
            ocrResultParams.setErrCode("0x14200002");
            ocrResultParams.setErrMsg("OCR引擎时间过期");
        } else if (ts == TStatus.TR_FAIL) {
            ocrResultParams.setErrCode("0x14200003");
            ocrResultParams.setErrMsg("OCR引擎初始化失败");
        } else if (ts == TStatus.TR_BUILD_ERR) {
            ocrResultParams.setErrCode("0x14200004");
            ocrResultParams.setErrMsg("OCR包名绑定不一致");
        }
        // Every path that reaches this line calls the callback exactly once, with either the
        // recognition result or an error result.
        orc_Callback.onOcrResult(ocrResultParams);
    }


    /**
     * OCR调用函数
     *
     * @param baseCallBack 必须重写onOcrResult函数 否则无法获取返回值
     */
    public static void useOcrFunc(OcrBaseCallBack baseCallBack) {
        // This hands everything to the callback's no-argument jump, and no side or mode is chosen
        // here.
        baseCallBack.jump();
    }

    /**
     * OCR调用函数
     *
     * @param context         上下文
     * @param handler         异步接受OCR函数回调Handler
     * @param idCardSide      0 自动识别正反面  1 识别正面  2 识别反面
     * @param picAnalysisType 0 传照 1 扫描
     */
    private void useOcrFuncFrameWorkInvokeNew(Context context, int idCardSide, int picAnalysisType, final Handler handler) {
        IDCardSide ics = IDCardSide.BOTH_SIDE;
        PicAnalysisMode pam = PicAnalysisMode.MODE_TAKE;

        // Values other than 0, 1 and 2 keep BOTH_SIDE; for example, 7 gives BOTH_SIDE.
        if (idCardSide == 0) {
            ics = IDCardSide.BOTH_SIDE;
        } else if (idCardSide == 1) {
            ics = IDCardSide.INFO_SIDE;
        } else if (idCardSide == 2) {
            ics = IDCardSide.FLAG_SIDE;
        }

        // Only 0 selects MODE_TAKE, and any other value, such as 1 or -1, selects MODE_SCAN.
        if (picAnalysisType == 0) {
            pam = PicAnalysisMode.MODE_TAKE;
        } else {
            pam = PicAnalysisMode.MODE_SCAN;
        }

        OcrBaseCallBack oc = new OcrBaseCallBack(context) {
            /**
             * OCR识别结果回调 此部分供用户重写 返回识别信息
             */
            @Override
            public void onOcrResult(Map<String, String> okResult) {
                Message msg = Message.obtain();//获得一个Msg实例，也可以new Msg()
                // The result map is copied into camelCase JSON keys. JSONObject.put with a null
                // value removes the key, so an entry missing from okResult is absent from the JSON
                // rather than present as null.
                JSONObject jb = new JSONObject();
                try {
                    jb.put("errCode", okResult.get("ERR_CODE"));
                    jb.put("errMsg", okResult.get("ERR_MSG"));
                    jb.put("userName", okResult.get("USER_NAME"));
                    jb.put("userIDCardNumber", okResult.get("USER_ID_CARD_NUMBER"));
                    jb.put("userFolk", okResult.get("USER_FOLK"));
                    jb.put("userBirthDay", okResult.get("USER_BIRTHDAY"));
                    jb.put("userSex", okResult.get("USER_SEX"));
                    jb.put("userAddress", okResult.get("USER_ADDRESS"));
                    jb.put("userIdCardIssue", okResult.get("USER_ID_CARD_ISSUE"));
                    jb.put("userIdCardPeriod", okResult.get("USER_ID_CARD_PERIOD"));
                    jb.put("userHeadImg", okResult.get("USER_ID_CARD_HEAD_IMGBASE64"));
                    jb.put("userIdCardInfoSideImg", okResult.get("USER_ID_CARD_INFOSIDE_IMGBASE64"));
                    jb.put("userIdCardFlagSideImg", okResult.get("USER_ID_CARD_FLAGSIDE_IMGBASE64"));
                    jb.put("userImageProperty", okResult.get("USER_IMAGE_PROPERTY"));
                    msg.obj = jb;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    try {
                        jb.put("errCode", "0x12200000");
                        jb.put("errMsg", e.getMessage());
                        msg.obj = jb;
                        handler.sendMessage(msg);
                    } catch (Exception et) {
                        et.printStackTrace();
                    }
                }
            }
        };
        // This goes through the same public entry point that outside callers use, which calls
        // jump(side, mode) on the callback.
        useOcrFunc(ics, pam, oc);
    }

    /**
     * OCR调用函数
     *
     * @param handler         异步接受OCR函数回调Handler
     */
    private void useOcrFuncInvoke(Context context, final Handler handler) {
        // The handler receives the raw result map in msg.obj and a what code derived from
        // ERR_CODE, so receivers must cast obj back to Map<String, String>.
        OcrBaseCallBack oc = new OcrBaseCallBack(context) {

            /**
             * OCR识别结果回调 此部分供用户重写 返回识别信息
             */
            @Override
            public void onOcrResult(Map<String, String> okResult) {
                Message msg = Message.obtain();//获得一个Msg实例，也可以new Msg()
                // An ERR_CODE value missing from errMsgWhatMap gives msg.what 0. The raw result map
                // is sent as-is in msg.obj.
                msg.what = OcrConsts.errMsgWhatMap.get(okResult.get("ERR_CODE"));
                msg.obj = okResult;
                handler.sendMessage(msg);
            }
        };

        // This takes the no-argument jump path, so neither side nor mode is set here.
        useOcrFunc(oc);
    }

    /**
     * OCR调用函数
     *
     * @param idCardSide      0 自动识别正反面  1 识别正面  2 识别反面
     * @param baseCallBack    OCR结果回调(必须重写onOcrResult函数 否则无法获取返回值)
     * @param picAnalysisMode 图片获取方式({@link PicAnalysisMode})
     */
    public static void useOcrFunc(IDCardSide idCardSide, PicAnalysisMode picAnalysisMode, OcrBaseCallBack baseCallBack) {
        baseCallBack.jump(idCardSide, picAnalysisMode);
    }

    /**
     * OCR调用函数
     *
     * @param context      上下文
     * @param handler      异步接受OCR函数回调Handler
     * @param idCardSide   0 自动识别正反面  1 识别正面  2 识别反面
     * @param mode        照片获取方式(传照扫描)
     */
    private void useOcrFuncInvoke(Context context, int idCardSide, PicAnalysisMode mode, final Handler handler) {
        // The side mapping matches the other helpers, where an out-of-range value keeps BOTH_SIDE.
        // The mode is passed through unchanged.
        IDCardSide ics = IDCardSide.BOTH_SIDE;
        if (idCardSide == 0) {
            ics = IDCardSide.BOTH_SIDE;
        } else if (idCardSide == 1) {
            ics = IDCardSide.INFO_SIDE;
        } else if (idCardSide == 2) {
            ics = IDCardSide.FLAG_SIDE;
        }

        OcrBaseCallBack oc = new OcrBaseCallBack(context) {
            /**
             * OCR识别结果回调 此部分供用户重写 返回识别信息
             */
            @Override
            public void onOcrResult(Map<String, String> okResult) {
                Message msg = Message.obtain();//获得一个Msg实例，也可以new Msg()
                // An ERR_CODE value missing from errMsgWhatMap gives msg.what 0.
                msg.what = OcrConsts.errMsgWhatMap.get(okResult.get("ERR_CODE"));
                msg.obj = okResult;
                handler.sendMessage(msg);
            }
        };

        // Unlike the int-based helpers, this one takes a PicAnalysisMode directly, so the caller
        // picks TAKE or SCAN.
        useOcrFunc(ics, mode, oc);
    }

    /**
     * OCR调用函数
     *
     * @param context      上下文
     * @param handler      异步接受OCR函数回调Handler
     * @param idCardSide   0 自动识别正反面  1 识别正面  2 识别反面
     */
    private void useOcrFuncFrameWorkInvoke(Context context, int idCardSide, final Handler handler) {
        IDCardSide ics = IDCardSide.BOTH_SIDE;
        // pam is never reassigned, so this variant always uses MODE_TAKE whatever the caller
        // wants. For a scan mode, use the variant that takes picAnalysisType.
        PicAnalysisMode pam = PicAnalysisMode.MODE_TAKE;

        if (idCardSide == 0) {
            ics = IDCardSide.BOTH_SIDE;
        } else if (idCardSide == 1) {
            ics = IDCardSide.INFO_SIDE;
        } else if (idCardSide == 2) {
            ics = IDCardSide.FLAG_SIDE;
        }

        OcrBaseCallBack oc = new OcrBaseCallBack(context) {
            /**
             * OCR识别结果回调 此部分供用户重写 返回识别信息
             */
            @Override
            public void onOcrResult(Map<String, String> okResult) {
                Message msg = Message.obtain();//获得一个Msg实例，也可以new Msg()
                JSONObject jb = new JSONObject();
                try {
                    // The field mapping and the null-removal behaviour are the same as in the
                    // callback built by useOcrFuncFrameWorkInvokeNew, so the two stay consistent
                    // only if both are edited together.
                    jb.put("errCode", okResult.get("ERR_CODE"));
                    jb.put("errMsg", okResult.get("ERR_MSG"));
                    jb.put("userName", okResult.get("USER_NAME"));
                    jb.put("userIDCardNumber", okResult.get("USER_ID_CARD_NUMBER"));
                    jb.put("userFolk", okResult.get("USER_FOLK"));
                    jb.put("userBirthDay", okResult.get("USER_BIRTHDAY"));
                    jb.put("userSex", okResult.get("USER_SEX"));
                    jb.put("userAddress", okResult.get("USER_ADDRESS"));
                    jb.put("userIdCardIssue", okResult.get("USER_ID_CARD_ISSUE"));
                    jb.put("userIdCardPeriod", okResult.get("USER_ID_CARD_PERIOD"));
                    jb.put("userHeadImg", okResult.get("USER_ID_CARD_HEAD_IMGBASE64"));
                    jb.put("userIdCardInfoSideImg", okResult.get("USER_ID_CARD_INFOSIDE_IMGBASE64"));
                    jb.put("userIdCardFlagSideImg", okResult.get("USER_ID_CARD_FLAGSIDE_IMGBASE64"));
                    jb.put("userImageProperty", okResult.get("USER_IMAGE_PROPERTY"));
                    msg.obj = jb;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    try {
                        jb.put("errCode", "0x12200000");
                        jb.put("errMsg", e.getMessage());
                        msg.obj = jb;
                        handler.sendMessage(msg);
                    } catch (Exception et) {
                        et.printStackTrace();
                    }
                }
            }
        };

        // After the mapping above, the side can be BOTH_SIDE, INFO_SIDE or FLAG_SIDE, and it
        // travels with the fixed MODE_TAKE to jump.
        useOcrFunc(ics, pam, oc);
    }
}
