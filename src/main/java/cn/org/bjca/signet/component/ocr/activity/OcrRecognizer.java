/*
 * Runs one OCR pass of a TRECAPI engine over an in-memory bitmap and packs the outcome into an
 * OcrResultParams. recognize selects and tunes the engine through configureEngine, loads the
 * bitmap, then hands off to parseResult, which runs recognition and reads the fields; TR_FreeImage
 * follows parsing. Each stage that fails ends the pipeline with a result holding only an error
 * code and message: 801 for engine setup, 802 for image load, "0x00000800" for recognition, 803
 * for any engine other than TIDCARD2. For TIDCARD2 the card fields and side are copied into the
 * result, while the head and full images are decoded only to log their sizes.
 */
package cn.org.bjca.signet.component.ocr.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.org.bjca.signet.component.ocr.consts.OcrConsts;
import cn.org.bjca.signet.component.ocr.params.OcrResultParams;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;

import java.util.HashMap;
import java.util.Map;

/**
 * OCR
 */
public class OcrRecognizer {

    private static final int RESULT_OK = 200;

    private static final int RESULT_HTTP_RECEIVE_FAIL = 400;

    private static final String ERR_CODE_RECOGNIZE_FAIL = "0x00000800";

    private static final int ERR_ENGINE_PARAM = 801;

    private static final int ERR_LOAD_IMAGE = 802;

    private static final int ERR_FILE_TYPE = 803;

    /**
     * 身份证扫描
     */
    private static final int RECMODE_CARD = 0;

    /**
     * 扫描银行卡
     */
    private static final int RECMODE_BANK = 1;

    private static final int FLAG_ENABLED = 1;

    private static final int FLAG_DISABLED = 0;

    /**
     * Maps the integer codes to messages; callers store the code as a decimal string, so
     * ERR_ENGINE_PARAM becomes errCode "801" with message "engineParam() Fail".
     */
    private static final Map<Integer, String> ERR_MESSAGES = new HashMap<Integer, String>() {{
        put(RESULT_OK, "TR_RECOCR OK");
        put(RESULT_HTTP_RECEIVE_FAIL, "HTTP_RECEIVE Fail(信息检验失败)");
        put(ERR_ENGINE_PARAM, "engineParam() Fail");
        put(ERR_LOAD_IMAGE, "TR_LoadImage Fail");
        put(ERR_FILE_TYPE, "File type not support");
    }};

    /**
     * The same api instance carries state across calls: the engine and parameters set here, then
     * the loaded image, are what TR_RECOCR in parseResult works on, so the order configure, load,
     * parse must hold.
     */
    public static OcrResultParams recognize(Bitmap bitmap, TRECAPI api, TengineID tengineID) {
        OcrResultParams ocrResultParams = new OcrResultParams();

        //设置扫描类型 身份证和银行卡
        TStatus status = configureEngine(api, tengineID, bitmap);
        if (status != TStatus.TR_OK) {
            ocrResultParams.setErrCode(String.valueOf(ERR_ENGINE_PARAM));
            ocrResultParams.setErrMsg(ERR_MESSAGES.get(ERR_ENGINE_PARAM));
            return ocrResultParams;
        }

        //加载照片文件
        status = api.TR_LoadMemBitMap(bitmap);
        if (status != TStatus.TR_OK) {
            ocrResultParams.setErrCode(String.valueOf(ERR_LOAD_IMAGE));
            ocrResultParams.setErrMsg(ERR_MESSAGES.get(ERR_LOAD_IMAGE));
            return ocrResultParams;
        }

        // TR_FreeImage is reached only on this path, after a successful load and whatever
        // parseResult returns, including its error results.
        OcrResultParams result = parseResult(api, tengineID);

        api.TR_FreeImage();
        return result;
    }

    /**
     * Only the status of TR_SetSupportEngine decides the return value; the TR_SetParam return
     * values are not checked, so a rejected parameter still yields TR_OK.
     */
    private static TStatus configureEngine(TRECAPI api, TengineID tengineID, Bitmap bitmap) {
        TStatus status = api.TR_SetSupportEngine(tengineID);
        if (status != TStatus.TR_OK) {
            return status;
        }

        // TIDBANK selects recognition mode 1; every other engine, including TIDCARD2, gets mode 0.
        if (tengineID == TengineID.TIDBANK) {
            api.TR_SetParam(TParam.T_SET_RECMODE, RECMODE_BANK);
        } else {
            api.TR_SetParam(TParam.T_SET_RECMODE, RECMODE_CARD);
        }

        api.TR_SetParam(TParam.T_SET_HEADIMG, FLAG_ENABLED);
        api.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, FLAG_ENABLED);

        // The size parameters are set only for TIDBQLABLE with a non-null bitmap; an 800x600
        // bitmap sets T_SET_BQ_WIDTH to 800 and T_SET_BQ_HEIGHT to 600.
        if (tengineID == TengineID.TIDBQLABLE && bitmap != null) {
            api.TR_SetParam(TParam.T_SET_BQ_WIDTH, bitmap.getWidth());
            api.TR_SetParam(TParam.T_SET_BQ_HEIGHT, bitmap.getHeight());
        }

        return status;
    }

    /**
     * Builds a fresh result rather than reusing the one from recognize, so any fields left unset
     * stay at OcrResultParams defaults.
     */
    private static OcrResultParams parseResult(TRECAPI api, TengineID tengineID) {
        OcrResultParams ocrResultParams = new OcrResultParams();

        TStatus status = api.TR_RECOCR();
        if (status != TStatus.TR_OK) {
            ocrResultParams.setErrCode(ERR_CODE_RECOGNIZE_FAIL);
            ocrResultParams.setErrMsg("识别失败请重新操作");
            return ocrResultParams;
        }

        String info = null;

        // Fields are read only for TIDCARD2; any other engine, whose fields this class does not
        // read, returns ERR_FILE_TYPE.
        if (tengineID == TengineID.TIDCARD2) {
            info = api.TR_GetOCRFieldStringBuf(TFieldID.NUM);
            String name = api.TR_GetOCRFieldStringBuf(TFieldID.NAME);
            String birthDay = api.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
            String address = api.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
            String folk = api.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
            String sex = api.TR_GetOCRFieldStringBuf(TFieldID.SEX);
            api.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);

            String period = api.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
            String issue = api.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);

            // The card type is read after the fields; front maps to 1, back to 2, and any other
            // type leaves IDCardType unset while still reporting success.
            TengineID kind = api.TR_GetCardType();
            if (TengineID.TIDCARD2 == kind) {//第二代证正面
                ocrResultParams.setIDCardType(1);
            } else if (TengineID.TIDCARDBACK == kind) {//第二代证背面
                ocrResultParams.setIDCardType(2);
            }

            // The success code is set whenever TIDCARD2 recognition returns TR_OK, even if some
            // fields came back empty or null.
            ocrResultParams.setErrCode("0x00000000");
            ocrResultParams.setErrMsg(OcrConsts.errInfoMap.get("0x00000000"));
            ocrResultParams.setUserName(name);
            ocrResultParams.setUserSex(sex);
            ocrResultParams.setUserFolk(folk);
            ocrResultParams.setUserBirthday(birthDay);
            ocrResultParams.setUserAddress(address);
            ocrResultParams.setUserNum(info);
            ocrResultParams.setUserIDCardPeriod(period);
            ocrResultParams.setUserIDCardIssue(issue);


            //获取身份证头像 把获取的头像转为Bitmap对象
            if (name != null && !"".equals(name)) {
                byte[] data = api.TR_GetHeadImgBuf();
                int len = api.TR_GetHeadImgBufSize();
                if (len > 0 && data != null) {
                    if (data.length > 0) {
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, len);
                        if (b != null) {
                            Log.d("OcrCvDemo", "head size:" +
                                           b.getWidth() + "x" + b.getHeight());
                        }
                    }
                }
            }

            /*
            * 获取身份证全图图像
            */

            if ((name != null && !"".equals(name)) || (issue != null && !"".equals(issue))) {
                byte[] data = api.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE);//获取身份证全图数据
                int len = api.TR_GetFieldImageSize();//获取全图图像的长度
                if (len > 0 && data != null && data.length > 0) {//如果图像长度大于0 并且数据不为空
                    try {
                        // Decoding uses len as the byte count rather than data.length; the catch
                        // keeps a decode exception from escaping, so the filled result is still
                        // returned.
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, len);//解码图像数据
                        if (b != null) {
                            Log.d("OcrCvDemo", "crop size:" +
                                           b.getWidth() + "x" + b.getHeight());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("OcrCvDemo", "size < 0");
                }
            } else {
                Log.d("OcrCvDemo", "customocrdecode info is null");
            }
        } else {
            ocrResultParams.setErrCode(String.valueOf(ERR_FILE_TYPE));
            ocrResultParams.setErrMsg(ERR_MESSAGES.get(ERR_FILE_TYPE));
        }

        return ocrResultParams;
    }
}
