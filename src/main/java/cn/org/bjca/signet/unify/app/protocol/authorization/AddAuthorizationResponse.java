/*
 * Reply whose status is an int, so it reads 0 when the JSON leaves it out.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

public class AddAuthorizationResponse {

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

}
