/*
 * Reuses GetServiceCertResponse.DataBean, so the certificate is read the same way as there. status
 * is compared as a number, and data stays null if absent.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * The COSS server's reply with its service certificate. Unlike ResponseBase, its status is an int.
 */
public class CossGetServiceCertResponse {

	private int status;
	private String message;
	private GetServiceCertResponse.DataBean data;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public GetServiceCertResponse.DataBean getData() {
		return data;
	}

}
