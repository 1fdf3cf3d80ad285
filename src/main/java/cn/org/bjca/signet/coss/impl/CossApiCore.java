/*
 * Process-wide holder shared by the API activity and its flows: one lazily created instance keeps
 * the app ID, the server base URL and the result callback. The activity reads the callback every
 * time a request ends, so the callback must be set before any request starts. Each call to
 * setResultCallBack replaces the previous callback, so only the latest one receives results.
 */
package cn.org.bjca.signet.coss.impl;

import cn.org.bjca.signet.coss.bean.CossResultBase;

/**
 * 保存接口调用参数 (应用 ID, 服务地址) 与待返回结果的回调
 */
public class CossApiCore {

    public interface ResultCallBack {
        void onResult(CossResultBase result);
    }

    private static CossApiCore instance;

    private String appId;
    private String baseUrl;
    private ResultCallBack resultCallBack;

    private CossApiCore() {
    }

    /**
     * Synchronized so that two threads calling this for the first time still get the same single
     * instance.
     */
    public static synchronized CossApiCore getInstance() {
        if (instance == null) {
            instance = new CossApiCore();
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ResultCallBack getResultCallBack() {
        return resultCallBack;
    }

    public void setResultCallBack(ResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
    }
}
