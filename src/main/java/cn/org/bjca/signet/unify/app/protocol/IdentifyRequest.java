/*
 * Standalone request body, not based on RequestBase, that carries the auth code, the enveloped
 * face photo, the app id and the app version. Its fields are only set and then serialized to JSON.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class IdentifyRequest {

	private String authCode;
	// Base64 of the PKCS#7 envelope of the face photo
	private String userPhoto;
	private String appId;
	private String appVersion;

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

}
