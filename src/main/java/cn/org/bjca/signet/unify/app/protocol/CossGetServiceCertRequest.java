/*
 * Adds appId to the appVersion field inherited from GetServiceCertRequest; both fields are set
 * only.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * The COSS server's form of the service certificate request, which also names the app.
 */
public class CossGetServiceCertRequest extends GetServiceCertRequest {

	private String appId;

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
