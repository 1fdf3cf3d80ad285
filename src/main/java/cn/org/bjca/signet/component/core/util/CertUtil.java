/*
 * Answers two yes/no questions about a user's locally stored certificates by delegating to a new
 * CertStore. hasCert accepts any of the four certificate types. hasLocalCert requires the SM2
 * signing certificate and its random value together.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.store.CertStore;

public class CertUtil {

    /**
     * 本地保存有该用户的证书
     */
    public static boolean hasCert(Context context, String msspId) {
        return CertStore.getInstance(context).hasCert(msspId);
    }

    /**
     * 本地可签名: 保存有签名证书及其私钥派生所需的随机数
     */
    public static boolean hasLocalCert(Context context, String msspId) {
        CertStore certStore = CertStore.getInstance(context);
        return !TextUtils.isEmpty(certStore.getValue(msspId, "_SM2_SIGN_CERT"))
                && !TextUtils.isEmpty(certStore.getValue(msspId, "_SM2_SIGN_RANDOM"));
    }
}
