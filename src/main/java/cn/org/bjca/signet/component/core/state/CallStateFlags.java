/*
 * Holds process-wide call-state flags and the request-code sets that decide when a privacy-consent
 * step comes first, plus a start-up check of the saved configuration. The four booleans are public
 * static fields with no accessors or locking. init reads APP_ID and SERV_URL through PrefUtil,
 * where a missing key reads back as empty, and turns either gap into a ConfigLoadException.
 */
package cn.org.bjca.signet.component.core.state;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 接口调用状态, 进程内共用:
 * calling 与 operating 由 SignetCoreApi.useCoreFunc 在打开一次调用时一并置位, 回调收到结果时清除其一
 * (各回调清除的名字不同), 两者同为 true 即上一次调用尚未结束;
 * resultReturned 与 callFailed 表示回调的构造函数已报告结果 (参数错误、无证书等), 这次调用不再启动界面.
 */
public class CallStateFlags {

    public static boolean calling;
    public static boolean operating;
    public static boolean resultReturned;
    public static boolean callFailed;

    /**
     * 证书申请类请求码, SHOW_PRIVACY_MODE_<APP_ID> 为 "0" 时先确认隐私协议
     */
    public static final Collection<Integer> certRequestCodes = Arrays.asList(1101, 1102, 1103, 1104, 1105);

    /**
     * 验证功能 (指纹) 的请求码, 总是先确认隐私协议
     */
    public static final Collection<Integer> authFuncCodes = Collections.singletonList(1302);

    /**
     * 界面启动时校验配置: APP_ID 与服务地址须已保存 (回调构造时从 signet_config.json 读入)
     */
    public static void init(Context context) throws ConfigLoadException {
        if (TextUtils.isEmpty(PrefUtil.getValue(context, "APP_ID")) || TextUtils.isEmpty(PrefUtil.getValue(context, "SERV_URL"))) {
            throw new ConfigLoadException("APP_ID或服务地址未配置");
        }
    }
}
