/*
 * Scans a QR code and turns its JSON text into a service address and, when present, an activation
 * code for the caller. The scan text is parsed as a CossCodeBean that must carry a non-empty sUrl.
 * Its O field is decrypted, and if that yields an ACTIVEUSER entry, the entry's data becomes the
 * code. The callback receives a map only on that success path. Bad content shows a toast, and
 * other scan error codes show a dialog.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.text.TextUtils;

import cn.org.bjca.signet.coss.impl.bean.CossQrIdContent;
import cn.org.bjca.signet.unify.app.bean.CossCodeBean;
import cn.org.bjca.signet.unify.app.callback.CossReqCertCodeResultCallBack;

import java.util.HashMap;

public class CossUtil {

    public static void scanParserCossReqCertCode(Activity activity,CossReqCertCodeResultCallBack callBack){
        Utils.scanQrCode(activity,(resultBean)->{
            String code = resultBean.getErrCode();
            if ("0x00000000".equals(code)){
                //扫码成功
                CossCodeBean cossCodeBean = JsonUtil.json2Object(resultBean.getQrCode(),CossCodeBean.class);
                if (cossCodeBean == null){
                    //json转换异常
                    //提示信息并return
                    DialogUtil.showLongToast(activity,"无法识别此二维码格式");
                    return;
                }

                if (TextUtils.isEmpty(cossCodeBean.getsUrl())){
                    //二维码sUrl无效
                    //提示信息并return
                    DialogUtil.showLongToast(activity,"二维码中sUrl为空");
                    return;
                }
                String activeCode = "";
                // An empty decryption still reaches the callback with activeCode "", while
                // decrypted text that fails to parse stops with a toast and no callback.
                String decryStr = AndroidUtils.qrContentDecrypt(cossCodeBean.getO());
                if (!TextUtils.isEmpty(decryStr)){
                    CossQrIdContent qrIdContent = JsonUtil.json2Object(decryStr,CossQrIdContent.class);
                    if (qrIdContent == null){
                        //json转换异常
                        //提示信息并return
                        DialogUtil.showLongToast(activity,"无法识别此二维码格式");
                        return;
                    }

                    if ("ACTIVEUSER".equals(qrIdContent.getType())){
                        //激活码
                        activeCode = qrIdContent.getData();
                    }

                }else {
                    activeCode = "";
                }

                HashMap codeMap = new HashMap<>();
                codeMap.put("activeCode",activeCode);
                codeMap.put("serviceUrl",cossCodeBean.getsUrl());
                codeMap.put("serviceOutsideUrl",cossCodeBean.getOutsideSUrl());
                callBack.onResult(codeMap);
            }else if(!"0x11000001".equals(code)){
                DialogUtil.showTipsDialog(activity,resultBean.getErrMsg());
            }

        });
    }


}
