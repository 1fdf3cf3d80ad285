/*
 * Wraps the core signing component in one process-wide instance that turns each caller request
 * into a core callback, runs it through SignetCoreApi.useCoreFunc, and reports the outcome back to
 * the caller. Most operations first call checkAppId, so the app ID given to getInstance is stored
 * in preferences before any core call is issued. Each callback override first passes the core's
 * result through revertResult and then applies its own error-code mappings. It then copies the
 * fields into a ResultEntity, DocInfoResultEntity or SignImgEntity and delivers that by casting
 * the supplied Context to SignetCallBack. The few synchronous helpers return values from
 * SignetToolApi directly instead of using a callback.
 */
package cn.org.bjca.signet.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.org.bjca.signet.component.core.activity.SignetCoreApi;
import cn.org.bjca.signet.component.core.activity.SignetToolApi;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.results.DocuInfoResult;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealBaseInfo;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealImg;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealTotalInfo;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.LoginResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.DocuInfoCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealBaseCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealImgCallBack;
import cn.org.bjca.signet.component.core.callback.EnterpriseSealTotalCallBack;
import cn.org.bjca.signet.component.core.callback.FindBackUserCallBack;
import cn.org.bjca.signet.component.core.callback.LoginCallBack;
import cn.org.bjca.signet.component.core.callback.OcrCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.callback.SetFingerCallBack;
import cn.org.bjca.signet.component.core.callback.SetSignImageCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataCallBack;
import cn.org.bjca.signet.component.core.enums.CertType;
import cn.org.bjca.signet.component.core.enums.FindBackType;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.component.core.enums.OcrOperType;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.component.core.util.DeviceUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK实例类
 */
public class SignetSDKInstance {

    /**
     * Created lazily by getInstance while holding the class lock. Nothing shown here ever resets
     * it, so the first instance is kept for the life of the class.
     */
    private static SignetSDKInstance appInterface;

    /**
     * Static, so it is shared by every caller. Only the constructor assigns it, and because the
     * constructor runs once, it keeps the ID from the first getInstance call. checkAppId reads it.
     */
    private static String appId = "";

    /**
     * Writes appId under the APP_ID preference only when no value is stored yet. An existing
     * stored ID is never overwritten here, so the first ID that is persisted stays in place. It
     * runs at the top of most public methods, before any validation, so the preference is seeded
     * even when a request is rejected.
     */
    private void checkAppId(Context context) {
        String localAppId = PrefUtil.getPref(context, "APP_ID");
        if (TextUtils.isEmpty(localAppId)) {
            PrefUtil.putPref(context, "APP_ID", appId);
        }
    }

    /**
     * Synchronized, so two threads cannot both see null and each build an instance. membAppId is
     * used only on the very first call. For example, getInstance("A") followed by getInstance("B")
     * returns the same object, and appId is still "A".
     */
    public static synchronized SignetSDKInstance getInstance(String membAppId) {
        if (appInterface == null) {
            appInterface = new SignetSDKInstance(membAppId);
        }
        return appInterface;
    }

    /**
     * Private, so getInstance is the only way to build an instance and set appId.
     */
    private SignetSDKInstance(String membAppId) {
        appId = membAppId;
    }

    /**
     * 解析证书
     *
     * @param userMsspId
     * @return
     */
    @Deprecated
    public HashMap<String, String> analyzeCert(String userMsspId) {
        // A synchronous call that returns the tool API's info map directly. Unlike most methods
        // here, it does not call checkAppId, and it takes no Context.
        return SignetToolApi.analyzeCert(userMsspId).getInfoMap();
    }

    /**
     * 清空证书
     *
     * @param userMsspID
     */
    @Deprecated
    @JavascriptInterface
    public void clearCert(Context context, String userMsspID) {
        // Runs before the ID check, so the APP_ID preference is seeded even when the request is
        // then rejected.
        checkAppId(context);
        // A null or empty ID shows a toast and returns early. No certificate is touched and no
        // callback fires.
        if (TextUtils.isEmpty(userMsspID)) {
            Toast.makeText(context, "请传入正确的用户唯一标识", Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes ALL_CERT instead of letting the caller pick a certificate type.
        SignetToolApi.clearCert(context, userMsspID, CertType.ALL_CERT);
    }

    /**
     * 禁用手指纹
     *
     * @param context
     * @param userMsspID
     */
    @Deprecated
    public void disableFingerSign(Context context, String userMsspID) {
        checkAppId(context);
        // The override runs when the core reports the result of the DISABLE_FINGER operation. This
        // method itself returns nothing, so the outcome reaches the caller only through
        // setFingerCallBack.
        SetFingerCallBack callback = new SetFingerCallBack(context, userMsspID, SetFingerOperType.DISABLE_FINGER) {
            @Override
            public void onSetFingerResult(SignetBaseResult result) {
                // Converts the raw success and cancel codes first, so the check below and the
                // caller see ResultCode constants for those two cases.
                result = revertResult(result);
                // Only this one raw code is remapped. Any other failure code reaches the caller
                // unchanged, because this flow does not use otherError.
                if (result.getErrCode().equalsIgnoreCase("0x14200004")) {
                    result.setErrCode(ResultCode.SERVICE_FINGER_DEVICE_FAIL);
                }
                // The entity carries only status and message for finger-signing changes.
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                ((SignetCallBack) context).setFingerCallBack(entity);
            }
        };
        // The callback's context must implement SignetCallBack, or the cast inside
        // onSetFingerResult throws ClassCastException when the result is delivered.
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 启用手指纹签名
     *
     * @param context
     * @param userMsspID
     */
    @Deprecated
    public void enableFingerSign(Context context, String userMsspID) {
        checkAppId(context);
        // The same flow as disableFingerSign with ENABLE_FINGER. It uses the same single remap and
        // reports through setFingerCallBack.
        SetFingerCallBack callback = new SetFingerCallBack(context, userMsspID, SetFingerOperType.ENABLE_FINGER) {
            @Override
            public void onSetFingerResult(SignetBaseResult result) {
                result = revertResult(result);
                if (result.getErrCode().equalsIgnoreCase("0x14200004")) {
                    result.setErrCode(ResultCode.SERVICE_FINGER_DEVICE_FAIL);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                ((SignetCallBack) context).setFingerCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 获取企业印章列表
     *
     * @param context
     * @param userMsspID
     */
    @Deprecated
    public void enterpriseSeal(Context context, String userMsspID) {
        checkAppId(context);
        // Asks the core for the enterprise seal overview. The result goes to
        // enterPriseSealCallBack on the context.
        EnterpriseSealTotalCallBack callback = new EnterpriseSealTotalCallBack(context, userMsspID) {
            @Override
            public void onEnterpriseSealTotal(EnterpriseSealTotalInfo info) {
                // The cast back to the subtype holds because revertResult changes and returns the
                // same object it was given.
                info = (EnterpriseSealTotalInfo) revertResult(info);
                // The raw code "0x14300001" becomes SERVICE_NO_CERT. Other failure codes pass
                // through unchanged because there is no otherError fallback here.
                if (info.getErrCode().equalsIgnoreCase("0x14300001")) {
                    info.setErrCode(ResultCode.SERVICE_NO_CERT);
                }
                ResultEntity entity = new ResultEntity();
                // Copies the core's enterprise result info as-is into the entity, next to status
                // and message.
                entity.setEnterPriseResultInfo(info.getEnterPriseResultInfo());
                entity.setMsg(info.getErrMsg());
                entity.setStatus(info.getErrCode());
                ((SignetCallBack) context).enterPriseSealCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 根据身份证件找回个人用户
     *
     * @param context
     * @param userName
     * @param certNO
     */
    @Deprecated
    public void findBackUser(Context context, String userName, String certNO) {
        checkAppId(context);
        // The identity document type is fixed to SF for this lookup.
        FindBackUserCallBack callback = new FindBackUserCallBack(context, userName, certNO, IdCardType.SF) {
            @Override
            public void onFindBackResult(FindBackUserResult result) {
                result = (FindBackUserResult) revertResult(result);
                // Any code other than SERVICE_SUCCESS or SERVICE_OPER_CANCEL is replaced by
                // SERVICE_REG_ERROR, while the core's message is kept. For example, raw
                // "0x11000001" becomes the cancel code in revertResult and is kept, while raw
                // "0x14300001" becomes SERVICE_REG_ERROR.
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The MsspID comes from the core result, not from the caller.
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).findBackUserCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 根据营业执照找回企业用户
     *
     * @param context
     * @param legalName
     * @param legalIdCard
     * @param licenseNo
     */
    @Deprecated
    public void findbackEnterprise(Context context, String legalName, String legalIdCard, String licenseNo) {
        checkAppId(context);
        // Uses the four-argument constructor that takes the license number and no IdCardType.
        // Error handling and delivery match findBackUser.
        FindBackUserCallBack callback = new FindBackUserCallBack(context, legalName, legalIdCard, licenseNo) {
            @Override
            public void onFindBackResult(FindBackUserResult result) {
                result = (FindBackUserResult) revertResult(result);
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).findBackUserCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 签名服务自动获取用户参数找回企业用户
     *
     * @param context
     */
    @Deprecated
    public void findbackEnterpriseBySignet(Context context) {
        checkAppId(context);
        // Passes no user parameters, only FINDBACK_ENTERPRISE.
        FindBackUserCallBack callback = new FindBackUserCallBack(context, FindBackType.FINDBACK_ENTERPRISE) {
            @Override
            public void onFindBackResult(FindBackUserResult result) {
                result = (FindBackUserResult) revertResult(result);
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).findBackUserCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 签名服务自动获取用户参数找回个人用户
     *
     * @param context
     */
    @Deprecated
    public void findbackUserBySignet(Context context) {
        checkAppId(context);
        // The same as findbackEnterpriseBySignet but with FINDBACK_USER. The result also goes to
        // findBackUserCallBack.
        FindBackUserCallBack callback = new FindBackUserCallBack(context, FindBackType.FINDBACK_USER) {
            @Override
            public void onFindBackResult(FindBackUserResult result) {
                result = (FindBackUserResult) revertResult(result);
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).findBackUserCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 根据证件找回用户
     * 未匹配的证件类型按 SF 处理
     *
     * @param context
     * @param name
     * @param idCardType
     * @param idCard
     */
    @Deprecated
    public void findbackUserWithCredential(Context context, String name, String idCardType, String idCard) {
        checkAppId(context);
        // SF is the fallback. Any code not listed below, such as "XX", stays SF. Matching is
        // case-sensitive, so "jg" also gives SF. A null idCardType makes the switch throw
        // NullPointerException.
        IdCardType cardType = IdCardType.SF;
        switch (idCardType) {
            case "JG":
                cardType = IdCardType.JG;
                break;
            case "SB":
                cardType = IdCardType.SB;
                break;
            case "HZ":
                cardType = IdCardType.HZ;
                break;
            case "GA":
                cardType = IdCardType.GA;
                break;
            case "HK":
                cardType = IdCardType.HK;
                break;
            case "WZ":
                cardType = IdCardType.WZ;
                break;
            case "XJ":
                cardType = IdCardType.XJ;
                break;
            case "JI":
                cardType = IdCardType.JI;
                break;
            case "JL":
                cardType = IdCardType.JL;
                break;
            case "SG":
                cardType = IdCardType.SG;
                break;
            // This case has no break and falls into default, which only breaks, so the result is
            // still QT.
            case "QT":
                cardType = IdCardType.QT;
            default:
                break;
        }
        // The argument order here is name, idCard, then cardType.
        FindBackUserCallBack callback = new FindBackUserCallBack(context, name, idCard, cardType) {
            @Override
            public void onFindBackResult(FindBackUserResult result) {
                result = (FindBackUserResult) revertResult(result);
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).findBackUserCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 获取设备号
     *
     * @param context
     * @return
     */
    public String getDeviceId(Context context) {
        // A synchronous call that returns the device ID string straight from the tool API, after
        // seeding APP_ID.
        checkAppId(context);
        return SignetToolApi.getDeviceId(context).getDeviceId();
    }

    /**
     * 查询云签文档的信息
     *
     * @param context
     * @param userMsspID
     * @param businessId
     */
    @Deprecated
    public void getDocuInfo(Context context, String userMsspID, String businessId) {
        checkAppId(context);
        // Queries a cloud-signed document by business ID. The outcome goes to getDocuInfoCallBack.
        DocuInfoCallBack callback = new DocuInfoCallBack(context, userMsspID, businessId) {
            @Override
            public void onGetDocuInfo(DocuInfoResult result) {
                result = (DocuInfoResult) revertResult(result);
                // Only "0x14300001" is remapped, to SERVICE_NO_CERT. Other raw codes reach the
                // caller unchanged.
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                }
                // Uses DocInfoResultEntity instead of ResultEntity, because this result carries
                // document status, URL and location.
                DocInfoResultEntity entity = new DocInfoResultEntity();
                entity.setDocuStatus(result.getDocuStatus());
                entity.setDocuURL(result.getDocuURL());
                entity.setLocation(result.getLocation());
                // Prepends a PNG data-URI header so the value can be used directly as an image
                // source. The prefix is added whether or not the core returned an image.
                entity.setPersionSingImage("data:image/png;base64," + result.getPersionSingImage());
                entity.setMsg(result.getErrMsg());
                entity.setStatus(result.getErrCode());
                ((SignetCallBack) context).getDocuInfoCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 获取企业印章信息
     *
     * @param context
     * @param userMsspID
     */
    @Deprecated
    public void getEnterpriseSeal(Context context, String userMsspID) {
        checkAppId(context);
        // Fetches the seal details for one enterprise user. The outcome goes to
        // enterPriseSealSingleCallBack.
        EnterpriseSealBaseCallBack callback = new EnterpriseSealBaseCallBack(context, userMsspID) {
            @Override
            public void onGetEnterpriseSealBase(EnterpriseSealBaseInfo info) {
                info = (EnterpriseSealBaseInfo) revertResult(info);
                if (info.getErrCode().equalsIgnoreCase("0x14300001")) {
                    info.setErrCode(ResultCode.SERVICE_NO_CERT);
                }
                ResultEntity entity = new ResultEntity();
                // Copies both the seal list and the enterprise name from the core result.
                entity.setEnterpriseSeal(info.getList());
                entity.setEnterpriseName(info.getEnterpriseName());
                entity.setMsg(info.getErrMsg());
                entity.setStatus(info.getErrCode());
                ((SignetCallBack) context).enterPriseSealSingleCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 获取企业印章图像
     *
     * @param context
     * @param userMsspID
     * @param enterpriseSealId
     */
    @Deprecated
    public void getEnterpriseSealImage(Context context, String userMsspID, String enterpriseSealId) {
        checkAppId(context);
        // Fetches the image of one seal, chosen by enterpriseSealId.
        EnterpriseSealImgCallBack callback = new EnterpriseSealImgCallBack(context, userMsspID, enterpriseSealId) {
            @Override
            public void onGetEnterpriseSealImgResult(EnterpriseSealImg img) {
                img = (EnterpriseSealImg) revertResult(img);
                if (img.getErrCode().equalsIgnoreCase("0x14300001")) {
                    img.setErrCode(ResultCode.SERVICE_NO_CERT);
                }
                ResultEntity entity = new ResultEntity();
                // Adds the same PNG data-URI prefix as getDocuInfo, also unconditionally.
                entity.setEnterpriseImage("data:image/png;base64," + img.getEnterpriseImage());
                entity.setMsg(img.getErrMsg());
                entity.setStatus(img.getErrCode());
                ((SignetCallBack) context).enterPriseSealImageSingleCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 获取手写签名图片
     *
     * @param context
     * @param userMsspID
     * @return
     */
    @Deprecated
    public String getSignImage(Context context, String userMsspID) {
        checkAppId(context);
        // The emptiness test comes first, so isEnterpriseUser only sees a non-empty ID. A rejected
        // ID shows a toast and returns an empty string, not null.
        if (TextUtils.isEmpty(userMsspID) || DeviceUtil.isEnterpriseUser(userMsspID)) {
            Toast.makeText(context, "请传入正确的个人用户唯一标识", Toast.LENGTH_SHORT).show();
            return "";
        }
        // A synchronous lookup that returns the stored handwritten image source directly.
        return SignetToolApi.getSignImage(context, userMsspID).getSignImageSrc();
    }

    /**
     * 查找证书
     *
     * @param userMsspID
     * @param certType
     * @return
     */
    @Deprecated
    public HashMap<CertType, String> getUserCert(Context context, String userMsspID, CertType certType) {
        checkAppId(context);
        // Returns the tool API's map, keyed by certificate type, for the requested type.
        return SignetToolApi.getUserCert(context, userMsspID, certType).getUserCertMap();
    }

    /**
     * 查找用户列表
     *
     * @param context
     * @return
     */
    @Deprecated
    public HashMap<String, String> getUserList(Context context) {
        checkAppId(context);
        // A synchronous call that returns the locally known users as a string map.
        return SignetToolApi.getUserList(context).getUserListMap();
    }

    /**
     * True for every code except SERVICE_SUCCESS and SERVICE_OPER_CANCEL, compared
     * case-insensitively. It tests only those ResultCode constants, so revertResult must run
     * first. A null error code throws NullPointerException.
     */
    private boolean otherError(SignetBaseResult result) {
        return !(result.getErrCode().equalsIgnoreCase(ResultCode.SERVICE_SUCCESS) || result.getErrCode().equalsIgnoreCase(ResultCode.SERVICE_OPER_CANCEL));
    }

    /**
     * Map form of the same test, on the ERR_CODE key. That key must be present and non-null.
     */
    private boolean otherError(Map<String, String> map) {
        return !(map.get("ERR_CODE").equalsIgnoreCase(ResultCode.SERVICE_SUCCESS) || map.get("ERR_CODE").equalsIgnoreCase(ResultCode.SERVICE_OPER_CANCEL));
    }

    /**
     * 将核心接口返回的错误码转换为本类对外使用的错误码
     */
    private SignetBaseResult revertResult(SignetBaseResult result) {
        // Converts only these two raw codes and leaves every other code for each callback to map
        // itself. It changes the given object and returns that same object, which is why callers
        // can cast the return value back to their own result type.
        if (result.getErrCode().equalsIgnoreCase("0x00000000")) {
            result.setErrCode(ResultCode.SERVICE_SUCCESS);
        } else if (result.getErrCode().equalsIgnoreCase("0x11000001")) {
            result.setErrCode(ResultCode.SERVICE_OPER_CANCEL);
        }
        return result;
    }

    /**
     * Changes ERR_CODE in the given map in place and returns the same map.
     */
    private Map<String, String> revertResult(Map<String, String> map) {
        // Applies the same two conversions as the object form, so map-based flows compare against
        // the same constants.
        if (map.get("ERR_CODE").equalsIgnoreCase("0x00000000")) {
            map.put("ERR_CODE", ResultCode.SERVICE_SUCCESS);
        } else if (map.get("ERR_CODE").equalsIgnoreCase("0x11000001")) {
            map.put("ERR_CODE", ResultCode.SERVICE_OPER_CANCEL);
        }
        return map;
    }

    /**
     * 用户使用MsspID和登录密码登录签名通
     *
     * @param context
     * @param userMsspID
     * @param password
     */
    @Deprecated
    @JavascriptInterface
    public void login(Context context, String userMsspID, String password) {
        checkAppId(context);
        // The override runs when the core reports the result of logging in with this MsspID and
        // password. The outcome goes to loginCallBack.
        LoginCallBack callback = new LoginCallBack(context, userMsspID, password) {
            @Override
            public void onLoginResult(LoginResult result) {
                result = (LoginResult) revertResult(result);
                // The specific code is checked before otherError, because otherError would also
                // match it and turn it into SERVICE_SIGN_ERROR.
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The MsspID comes from the caller's argument, not from the core result.
                entity.setMsspID(userMsspID);
                entity.setCert(result.getCert());
                // Stays null when the core returns a null or empty list, so the caller gets null
                // rather than an empty list.
                List<SignDataReturnInfo> list = null;
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    // Builds one entry per signed item, in core order. The single certificate from
                    // the result is copied into every entry.
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                // The shortcut field is set only when there is exactly one item. With two items,
                // signData stays unset and only signDatas is filled.
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).loginCallBack(entity);
            }
        };
        // Nothing is returned. The result reaches the caller only through loginCallBack on the
        // context.
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 设置手写签名接口
     *
     * @param context
     * @param clientData
     */
    @Deprecated
    public void pictureHandWriting(Context context, String clientData) {
        checkAppId(context);
        // The enterprise check runs on clientData, the only identifier this method receives. An
        // enterprise value shows a toast and returns, with no callback.
        if (DeviceUtil.isEnterpriseUser(clientData)) {
            Toast.makeText(context, "此接口不允许企业用户调用", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses PICTURE_HANDWRITING, whereas setHandWriting uses SET_HANDWRITING. Both report
        // through setHandWritingCallBack.
        SetSignImageCallBack callback = new SetSignImageCallBack(context, clientData, SetSignImgType.PICTURE_HANDWRITING) {
            @Override
            public void onSetSignImageResult(SignImageResult result) {
                result = (SignImageResult) revertResult(result);
                // Any code other than success or cancel becomes SERVICE_SET_SIGN_ERROR.
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SET_SIGN_ERROR);
                }
                SignImgEntity entity = new SignImgEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The image source is passed through without the data-URI prefix used by
                // getDocuInfo.
                entity.setImgCode(result.getSignImageSrc());
                ((SignetCallBack) context).setHandWritingCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 通过扫码登录
     *
     * @param context
     * @param scanCode
     */
    @Deprecated
    public void qrLogin(Context context, String scanCode) {
        checkAppId(context);
        // Builds the login callback from the scanned code alone.
        LoginCallBack callback = new LoginCallBack(context, scanCode) {
            @Override
            public void onLoginResult(LoginResult result) {
                result = (LoginResult) revertResult(result);
                // Three mappings are checked in order: "0x14300001" becomes SERVICE_NO_CERT,
                // "0x14100001" becomes SERVICE_QRCODE_PERMISSION_ERROR, and anything else that is
                // not success or cancel becomes SERVICE_SIGN_ERROR. The specific codes must come
                // before otherError.
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (result.getErrCode().equalsIgnoreCase("0x14100001")) {
                    result.setErrCode(ResultCode.SERVICE_QRCODE_PERMISSION_ERROR);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The scanned code is placed in the MsspID field of the entity.
                entity.setMsspID(scanCode);
                entity.setCert(result.getCert());
                List<SignDataReturnInfo> list = null;
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).qrLoginCallBack(entity);
            }
        };
        // The outcome is delivered through qrLoginCallBack, not loginCallBack.
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 通过扫码注册
     *
     * @param context
     */
    @Deprecated
    public void qrRegister(Context context) {
        checkAppId(context);
        // Uses the constructor that takes only the Context.
        RegisterCallBack callback = new RegisterCallBack(context) {
            @Override
            public void onRegisterResult(RegisterResult result) {
                result = (RegisterResult) revertResult(result);
                // "0x14100001" is mapped before the otherError fallback to SERVICE_REG_ERROR.
                if (result.getErrCode().equalsIgnoreCase("0x14100001")) {
                    result.setErrCode(ResultCode.SERVICE_QRCODE_PERMISSION_ERROR);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The new MsspID comes from the core result.
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).registerCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 扫码授权
     *
     * @param context
     * @param clientData
     */
    @Deprecated
    @JavascriptInterface
    public void qrSignData(Context context, String clientData) {
        checkAppId(context);
        // Signs by scanning, using only clientData. The outcome goes to qrSignDataCallBack.
        SignDataCallBack callBack = new SignDataCallBack(context, clientData) {
            @Override
            public void onSignDataResult(SignDataResult result) {
                result = (SignDataResult) revertResult(result);
                // Uses the same three-step mapping order as qrLogin.
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (result.getErrCode().equalsIgnoreCase("0x14100001")) {
                    result.setErrCode(ResultCode.SERVICE_QRCODE_PERMISSION_ERROR);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // clientData is placed in the MsspID field, just as qrLogin stores the scanned
                // code.
                entity.setMsspID(clientData);
                entity.setCert(result.getCert());
                List<SignDataReturnInfo> list = null;
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).qrSignDataCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callBack);
    }

    /**
     * 用户使用MsspID注册
     *
     * @param context
     * @param userMsspID
     */
    @Deprecated
    @JavascriptInterface
    public void register(Context context, String userMsspID) {
        checkAppId(context);
        // The outcome goes to registerCallBack, the same target that qrRegister uses.
        RegisterCallBack callback = new RegisterCallBack(context, userMsspID) {
            @Override
            public void onRegisterResult(RegisterResult result) {
                result = (RegisterResult) revertResult(result);
                // Every code other than success or cancel becomes SERVICE_REG_ERROR. There is no
                // special case for "0x14100001" here, unlike qrRegister.
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // The MsspID is taken from the core result, not from the argument.
                entity.setMsspID(result.getMsspID());
                ((SignetCallBack) context).registerCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 自动获取参数注册
     *
     * @param context
     */
    @Deprecated
    public void selfRegister(Context context) {
        checkAppId(context);
        // The OCR callback hands back a string map instead of a result object, so the map forms of
        // revertResult and otherError are used.
        OcrCallBack callback = new OcrCallBack(context, OcrOperType.REGISTER) {
            @Override
            public void onOcrResult(Map<String, String> result) {
                // The map from OcrCallBack is changed in place. ERR_CODE must be present for
                // revertResult, otherError and the check below, or equalsIgnoreCase throws
                // NullPointerException.
                result = revertResult(result);
                // The permission code is mapped before the otherError fallback, which would
                // otherwise turn it into SERVICE_REG_ERROR.
                if (result.get("ERR_CODE").equalsIgnoreCase("0x14100001")) {
                    result.put("ERR_CODE", ResultCode.SERVICE_QRCODE_PERMISSION_ERROR);
                } else if (otherError(result)) {
                    result.put("ERR_CODE", ResultCode.SERVICE_REG_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.get("ERR_CODE"));
                entity.setMsg(result.get("ERR_MSG"));
                // Map.get returns null for a missing USER_MSSPID, and that null is passed on as
                // the MsspID.
                entity.setMsspID(result.get("USER_MSSPID"));
                ((SignetCallBack) context).selfRegisterCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 设置手写签名接口
     *
     * @param context
     * @param clientData
     */
    @Deprecated
    @JavascriptInterface
    public void setHandWriting(Context context, String clientData) {
        checkAppId(context);
        // As in pictureHandWriting, an enterprise clientData shows a toast and returns with no
        // callback.
        if (DeviceUtil.isEnterpriseUser(clientData)) {
            Toast.makeText(context, "此接口不允许企业用户调用", Toast.LENGTH_SHORT).show();
            return;
        }
        SetSignImageCallBack callback = new SetSignImageCallBack(context, clientData, SetSignImgType.SET_HANDWRITING) {
            @Override
            public void onSetSignImageResult(SignImageResult result) {
                result = (SignImageResult) revertResult(result);
                // Failures map to SERVICE_SET_SIGN_ERROR, the same as in pictureHandWriting.
                if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SET_SIGN_ERROR);
                }
                SignImgEntity entity = new SignImgEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setImgCode(result.getSignImageSrc());
                ((SignetCallBack) context).setHandWritingCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 方法描述 ：原文签名（个人用户、企业用户）
     *
     * @param context
     * @param userMsspID
     * @param clientData
     */
    @Deprecated
    public void signData(Context context, String userMsspID, String clientData) {
        checkAppId(context);
        // Signs the data for the given user. The outcome goes to signDataCallBack.
        SignDataCallBack callback = new SignDataCallBack(context, userMsspID, clientData) {
            @Override
            public void onSignDataResult(SignDataResult result) {
                result = (SignDataResult) revertResult(result);
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                // clientData is stored as the signId and userMsspID as the MsspID, so the caller
                // can match the result to its request.
                entity.setSignId(clientData);
                entity.setMsspID(userMsspID);
                entity.setCert(result.getCert());
                List<SignDataReturnInfo> list = null;
                // Builds the signDatas list and the single-item signData shortcut the same way
                // login does.
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).signDataCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 方法描述 ：云签文档签名
     *
     * @param userMsspId
     * @param clientData
     */
    @Deprecated
    @JavascriptInterface
    public void signDocu(Context context, String userMsspId, String clientData) {
        checkAppId(context);
        // The same callback and mapping as signData, but the outcome goes to signDocuCallBack.
        SignDataCallBack callback = new SignDataCallBack(context, userMsspId, clientData) {
            @Override
            public void onSignDataResult(SignDataResult result) {
                result = (SignDataResult) revertResult(result);
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setSignId(clientData);
                entity.setMsspID(userMsspId);
                entity.setCert(result.getCert());
                List<SignDataReturnInfo> list = null;
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).signDocuCallBack(entity);
            }
        };
        SignetCoreApi.useCoreFunc(callback);
    }

    /**
     * 方法描述 ：个人签署云签文档
     *
     * @param context
     * @param userMsspID
     * @param clientData
     * @param signImage
     */
    @Deprecated
    public void signDocuInit(Context context, String userMsspID, String clientData, String signImage) {
        checkAppId(context);
        // Only personal users may sign with an image. An enterprise userMsspID shows a toast and
        // returns, with no callback.
        if (DeviceUtil.isEnterpriseUser(userMsspID)) {
            Toast.makeText(context, "企业用户不支持带图片签署文档", Toast.LENGTH_SHORT).show();
            return;
        }
        // The four-argument constructor also passes the handwritten image to the core.
        SignDataCallBack callback = new SignDataCallBack(context, userMsspID, clientData, signImage) {
            @Override
            public void onSignDataResult(SignDataResult result) {
                result = (SignDataResult) revertResult(result);
                // Uses the same mapping as signData: "0x14300001" becomes SERVICE_NO_CERT, and any
                // other code that is not success or cancel becomes SERVICE_SIGN_ERROR.
                if (result.getErrCode().equalsIgnoreCase("0x14300001")) {
                    result.setErrCode(ResultCode.SERVICE_NO_CERT);
                } else if (otherError(result)) {
                    result.setErrCode(ResultCode.SERVICE_SIGN_ERROR);
                }
                ResultEntity entity = new ResultEntity();
                entity.setStatus(result.getErrCode());
                entity.setMsg(result.getErrMsg());
                entity.setSignId(clientData);
                entity.setMsspID(userMsspID);
                entity.setCert(result.getCert());
                List<SignDataReturnInfo> list = null;
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < result.getSignDataInfos().size(); i++) {
                        SignDataInfos signDataInfos = result.getSignDataInfos().get(i);
                        SignDataReturnInfo returnInfo = new SignDataReturnInfo();
                        returnInfo.setBusinessId(signDataInfos.getBusinessId());
                        returnInfo.setCert(result.getCert());
                        returnInfo.setSignature(signDataInfos.getSignature());
                        returnInfo.setSignDataJobID(signDataInfos.getSignDataJobID());
                        list.add(returnInfo);
                    }
                }
                entity.setSignDatas(list);
                if (result.getSignDataInfos() != null && result.getSignDataInfos().size() == 1) {
                    entity.setSignData(result.getSignDataInfos().get(0).getSignature());
                }
                ((SignetCallBack) context).signDocuCallBack(entity);
            }
        };
        // The outcome reaches the caller through signDocuCallBack, the same target as signDocu.
        SignetCoreApi.useCoreFunc(callback);
    }

}
