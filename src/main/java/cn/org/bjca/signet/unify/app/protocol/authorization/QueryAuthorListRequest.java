/*
 * List query request carrying its own accessToken and a status filter string; it does not extend
 * RequestBase.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

public class QueryAuthorListRequest {

	private String accessToken;
	// e.g. "AUTHORIZE"
	private String status;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
