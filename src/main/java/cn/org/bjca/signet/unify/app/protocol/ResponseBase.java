/*
 * Base of reply beans such as VerifyUserResponse; it has only getters, so both fields come from
 * parsing and stay null when the JSON leaves them out.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * Common fields of the servers' replies. The status is read as a string, so a numeric status in
 * the JSON arrives as its digits.
 */
public class ResponseBase {

	private String status;
	private String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

}
