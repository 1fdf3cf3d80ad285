/*
 * Read-only reply; because verifyResult is a String field, a numeric 1 in the JSON is still
 * compared as the text "1" once parsed.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * verifyResult and activeCode sit beside status and message, not under a data object.
 */
public class VerifyUserResponse extends ResponseBase {

	// "1" when the identity check passed
	private String verifyResult;
	private String activeCode;

	public String getVerifyResult() {
		return verifyResult;
	}

	public String getActiveCode() {
		return activeCode;
	}

}
