/*
 * Request body holding only the app version; subclasses add further fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class GetServiceCertRequest {

	private String appVersion;

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

}
