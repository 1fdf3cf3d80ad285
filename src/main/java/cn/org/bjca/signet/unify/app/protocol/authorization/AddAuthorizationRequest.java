/*
 * Request naming an authorizee and an end time, with its own accessToken; it does not extend
 * RequestBase, so no transId or version is sent with it.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

public class AddAuthorizationRequest {

	private String accessToken;
	// the authorizee's name and mobile
	private String name;
	private String mobile;
	// "yyyy-MM-dd HH:mm:ss"
	private String endTime;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

}
