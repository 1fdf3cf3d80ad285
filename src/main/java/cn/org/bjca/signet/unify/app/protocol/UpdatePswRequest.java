/*
 * Request that adds userPwd and oldUserPwd to the fields inherited from RequestBase; like its
 * base, it has setters only.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class UpdatePswRequest extends RequestBase {

	private String userPwd;
	private String oldUserPwd;

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public void setOldUserPwd(String oldUserPwd) {
		this.oldUserPwd = oldUserPwd;
	}

}
