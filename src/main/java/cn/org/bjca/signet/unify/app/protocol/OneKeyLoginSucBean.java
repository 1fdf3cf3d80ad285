/*
 * Read-only holder: token has no setter and stays null until a JSON parser fills it.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * The result JSON of a successful one-key login; its token goes on to the login.
 */
public class OneKeyLoginSucBean {

	private String token;

	public String getToken() {
		return token;
	}

}
