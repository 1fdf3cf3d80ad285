/*
 * Declares one method per SDK operation, each receiving that operation's result entity. An
 * implementer must provide every method, even for operations it never starts.
 */
package cn.org.bjca.signet.sdk;

/**
 * SignetSDKInstance 的结果: 调用时传入的 Context (Activity) 须实现本接口, 每个方法收到对应接口的结果
 */
public interface SignetCallBack {

    void setFingerCallBack(ResultEntity entity);

    void enterPriseSealCallBack(ResultEntity entity);

    void enterPriseSealSingleCallBack(ResultEntity entity);

    void enterPriseSealImageSingleCallBack(ResultEntity entity);

    void findBackUserCallBack(ResultEntity entity);

    /**
     * This is the only method whose argument is DocInfoResultEntity rather than the common
     * ResultEntity.
     */
    void getDocuInfoCallBack(DocInfoResultEntity entity);

    void loginCallBack(ResultEntity entity);

    void qrLoginCallBack(ResultEntity entity);

    void setHandWritingCallBack(ResultEntity entity);

    void registerCallBack(ResultEntity entity);

    void selfRegisterCallBack(ResultEntity entity);

    void qrSignDataCallBack(ResultEntity entity);

    void signDataCallBack(ResultEntity entity);

    void signDocuCallBack(ResultEntity entity);
}
