/*
 * Standalone bean holding an accessToken and a usernameKeyword string. Neither is validated or
 * defaulted, so any field left unset stays null.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

public class QueryDepartmentUserRequest {

	private String accessToken;
	
	private String usernameKeyword;

	public String getUsernameKeyword() {
		return usernameKeyword;
	}

	public void setUsernameKeyword(String usernameKeyword) {
		this.usernameKeyword = usernameKeyword;
	}
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

}
