/*
 * Base for the operation callbacks. Its constructor stores this instance in the static
 * baseCallBack, so the most recently constructed callback is the one held there. It then makes
 * sure the APP_ID and SERV_URL preferences are set, falling back to signet_config.json in assets,
 * and finally clears the shared result flags. jump starts SignetCoreApiActivity with the
 * subclass's getBundle as extras. The two protected helpers let subclass constructors report
 * standard failures at once through onFailureResult.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.CoreApiConfigBean;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.util.JsonUtil2;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 支持多个接口统一的CALLBACK
 */
public abstract class SignetBaseCallBack {

	public SignetBaseCallBack(Context context) {
		// Assigned before the configuration check, so the static field refers to this object even
		// when the check below throws.
		SignetBaseCallBack.baseCallBack = this;
		this.context = context;

		try {
			//校验AppId+ServerUrl存在(有效)性
			checkAppIdAndServUrl(context);
		} catch (ConfigLoadException e) {
			// Rethrown unchecked with only the message, so none of the subclass constructors has
			// to declare ConfigLoadException.
			throw new RuntimeException(e.getMessage());
		}
		// Reset last so the subclass constructor can set them to true when it reports a result
		// immediately.
		CallStateFlags.resultReturned = false;
		CallStateFlags.callFailed = false;
	}

	/**
	 * 检验AppId&ServerUrl有效性
	 */
	private void checkAppIdAndServUrl(Context context) throws ConfigLoadException {
		String appId = PrefUtil.getString(context, "APP_ID");
		String servUrl = PrefUtil.getString(context, "SERV_URL");
		// The asset file is read only when either preference is empty, and each preference is
		// written only if it was empty, so an existing non-empty value is never overwritten.
		if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(servUrl)) {
			try {
				AssetManager assetManager = context.getAssets();
				BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open("signet_config.json")));
				String line = "";
				String configFileJson = "";
				while((line = bf.readLine()) != null) {
					// Lines are joined without separators, which is harmless for JSON as long as
					// no string value spans lines.
					configFileJson += line;
				}
				bf.close();
				CoreApiConfigBean coreApiConfigBean = JsonUtil2.fromJson(configFileJson,CoreApiConfigBean.class);
				String appIdFromConfigFile = coreApiConfigBean.getAppId().trim();
				String servUrlFromConfigFile = coreApiConfigBean.getSignetServUrl().trim();
				if (!servUrlFromConfigFile.endsWith("/")) {
					servUrlFromConfigFile += "/";
				}

				if (!servUrlFromConfigFile.contains("MSSPServer/")) {
					servUrlFromConfigFile += "MSSPServer/";
				}
				if(TextUtils.isEmpty(appId)) {
					PrefUtil.putString(context, "APP_ID", appIdFromConfigFile);
				}
				if(TextUtils.isEmpty(servUrl)) {
					PrefUtil.putString(context, "SERV_URL", servUrlFromConfigFile);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException, such as the asset being absent, is turned into
				// ConfigLoadException, which the constructor rethrows.
				throw new ConfigLoadException("assets目录下配置文件缺失");
			}
		}
	}

	private Context context = null;
	public static SignetBaseCallBack baseCallBack = null;
	private SignetBaseCallBack(){}
	/**
	 * The subclass's getBundle supplies the request code and parameters that the activity receives
	 * as extras.
	 */
	private Intent getIntent() {
		Intent intent = new Intent();
		intent.setClass(context, SignetCoreApiActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); //设置跳转无动画
		intent.putExtras(getBundle());
		return intent;
	}

	public abstract Bundle getBundle();

	public final void jump() {
		// The public constructor always sets context, so the null case arises only through the
		// private no-argument constructor.
		if(context != null) {
			Intent intent = getIntent();
			context.startActivity(intent);
		}
	}
	public abstract void onFailureResult(SignetBaseResult result);
	public abstract void onSuccessResult(SignetBaseResult result);

	protected void paramsExceptionCallBack() {
		// These helpers are called from subclass constructor bodies, after subclass field
		// initialisers have run, so subclass overrides of onFailureResult can safely use their own
		// result fields.
		CallStateFlags.resultReturned = true;
		SignetBaseResult result = new SignetBaseResult();
		result.setErrCode("0x12200001");
		result.setErrMsg("参数异常 : 参数不能为空");
		onFailureResult(result);
	}

	protected void noCertCallBack() {
		// Uses code 0x14300001, which is distinct from the parameter failure code 0x12200001.
		CallStateFlags.resultReturned = true;
		SignetBaseResult result = new SignetBaseResult();
		result.setErrCode("0x14300001");
		result.setErrMsg("本地无证书");
		onFailureResult(result);
	}

}
