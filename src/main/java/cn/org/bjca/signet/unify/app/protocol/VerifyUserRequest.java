/*
 * Identity-check request that adds realName, idNumber, appVersion and encPhoto to RequestBase's
 * fields. The class does no encoding of its own, so encPhoto must be set to text that is already
 * Base64.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class VerifyUserRequest extends RequestBase {

	private String realName;
	private String idNumber;
	private String appVersion;
	// Base64 of the PKCS#7 envelope of the face photo
	private String encPhoto;

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setEncPhoto(String encPhoto) {
		this.encPhoto = encPhoto;
	}

}
