/*
 * Serves as the common result object of the SDK: a Serializable holder for a status code and
 * message plus every kind of payload an operation may return, such as signatures, certificates,
 * user identity details, enterprise seals and signing data. Each field is reached only through its
 * own getter and setter, with no validation or derived values. A caller fills only the fields its
 * operation needs, and the rest stay null, or 0 for requestCode. DocInfoResultEntity and
 * OCRInfoBean extend it to add their own fields.
 */
package cn.org.bjca.signet.sdk;

import cn.org.bjca.signet.component.core.bean.params.EnterpriseResultInfo;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;
import cn.org.bjca.signet.component.core.enums.CertType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 *@description  unify sdk result
 */
public class ResultEntity implements Serializable {
    /**
     * Holds the status as a String code; ResultCode defines values such as "0000" for success and
     * "E0006" for a cancelled operation.
     */
    private String status;    //返回状态码
    private String msg;      //返回消息
    private String signatrue;   //数字签名
    private String signCert;  //数字签名证书
    private String cert;      //证书
    private String text;    //待数字签名的文本

    private String userName;  //用户申请证书的姓名
    private String userIdCardNumber;  //用户申请证书的身份证号码
    private String userPhoneNumber;  //用户手机号
    private String deviceId;  //设备唯一标识

    private String signImageSrc;   //签名图片
    private String imgCode;   //验证码

    /**
     * Serializing this object also writes the maps and lists below, so their contents must be
     * serializable as well, or writeObject throws NotSerializableException.
     */
    private HashMap<String, String> infoMap;//返回信息的详情

    private List<SignDataReturnInfo> signDatas; //SignData返回

    private EnterpriseResultInfo enterPriseResultInfo; //企业信息

    /**
     * Keyed by CertType, so at most one certificate string is kept per type, and putting a second
     * one for the same type replaces the first.
     */
    private HashMap<CertType, String> userCertMap;   //用户证书

    /**
     * A plain String-to-String map, where a duplicate key likewise overwrites the earlier entry.
     */
    private HashMap<String, String> userListMap;  //证书列表

    private List<EnterpriseSeal> enterpriseSeal;  //企业印章列表

    /**
     * This is a primitive int, so unlike the other fields it reads 0, not null, when never set. A
     * caller therefore cannot tell "unset" from an explicit 0.
     */
    private int requestCode;  //请求码

    private String enterpriseName;  //印章所在的企业名称

    private String enterpriseImage;  //印章图片数据

    private String pin;  //用户输入的PIN

    private String callBackType;  //回调类型

    private String signId;  //签章模板ID

    private String signData;  //第三方签章数据原文
    private String msspID;


    //业务ID
    public String getMsspID() {
        return msspID;
    }

    //业务ID
    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    //返回码
    public String getStatus() {
        // Returns null until setStatus is called, because nothing in this class fills in a default
        // such as SERVICE_SUCCESS.
        return status;
    }

    //返回码
    public void setStatus(String status) {
        this.status = status;
    }

    //返回码对应的信息
    public String getMsg() {
        return msg;
    }

    //返回码对应的信息
    public void setMsg(String msg) {
        this.msg = msg;
    }

    //签名
    public String getSignatrue() {
        return signatrue;
    }

    //签名
    public void setSignatrue(String signatrue) {
        this.signatrue = signatrue;
    }

    //签名证书
    public String getSignCert() {
        return signCert;
    }

    //签名证书
    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    //证书
    public String getCert() {
        return cert;
    }

    //证书
    public void setCert(String cert) {
        this.cert = cert;
    }

    //签名原文
    public String getText() {
        return text;
    }

    //签名原文
    public void setText(String text) {
        this.text = text;
    }

    //用户名
    public String getUserName() {
        return userName;
    }

    //用户名
    public void setUserName(String userName) {
        this.userName = userName;
    }

    //用户身份证号码
    public String getUserIdCardNumber() {
        return userIdCardNumber;
    }

    //用户身份证号码
    public void setUserIdCardNumber(String userIdCardNumber) {
        this.userIdCardNumber = userIdCardNumber;
    }

    //用户手机号码
    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    //用户手机号码
    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    //设备唯一识别ID
    public String getDeviceId() {
        return deviceId;
    }

    //设备唯一识别ID
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes the caller makes show up in
     * this result.
     */
    public HashMap<String, String> getInfoMap() {
        return infoMap;
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map are visible through
     * getInfoMap.
     */
    public void setInfoMap(HashMap<String, String> infoMap) {
        this.infoMap = infoMap;
    }

    /**
     * The list has the same reference behaviour as the maps: it is returned and stored as is, and
     * null stays null.
     */
    public List<SignDataReturnInfo> getSignDatas() {
        return signDatas;
    }

    public void setSignDatas(List<SignDataReturnInfo> signDatas) {
        this.signDatas = signDatas;
    }

    public HashMap<CertType, String> getUserCertMap() {
        return userCertMap;
    }

    public void setUserCertMap(HashMap<CertType, String> userCertMap) {
        this.userCertMap = userCertMap;
    }

    public String getSignImageSrc() {
        return signImageSrc;
    }

    public void setSignImageSrc(String signImageSrc) {
        this.signImageSrc = signImageSrc;
    }

    public String getImgCode() {
        return imgCode;
    }

    public void setImgCode(String imgCode) {
        this.imgCode = imgCode;
    }

    public HashMap<String, String> getUserListMap() {
        return userListMap;
    }

    public void setUserListMap(HashMap<String, String> userListMap) {
        this.userListMap = userListMap;
    }

    /**
     * Returns 0 when setRequestCode was never called.
     */
    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The seal list is shared by reference, and an empty list and null stay distinct because no
     * conversion happens here.
     */
    public List<EnterpriseSeal> getEnterpriseSeal() {
        return enterpriseSeal;
    }

    public void setEnterpriseSeal(List<EnterpriseSeal> enterpriseSeal) {
        this.enterpriseSeal = enterpriseSeal;
    }

    public EnterpriseResultInfo getEnterPriseResultInfo() {
        return enterPriseResultInfo;
    }

    public void setEnterPriseResultInfo(EnterpriseResultInfo enterPriseResultInfo) {
        this.enterPriseResultInfo = enterPriseResultInfo;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public String getEnterpriseImage() {
        return enterpriseImage;
    }

    public void setEnterpriseImage(String enterpriseImage) {
        this.enterpriseImage = enterpriseImage;
    }

    public String getCallBackType() {
        return callBackType;
    }

    public void setCallBackType(String callBackType) {
        this.callBackType = callBackType;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }
}
