/*
 * Read-only reply holder: resultCode has no setter, so it gets its value only from reflective JSON
 * parsing.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * The data of IdentifyResponse. resultCode "200" means the user's identity was confirmed.
 */
public class IdentifyResponseBean {

	private String resultCode;

	public String getResultCode() {
		return resultCode;
	}

}
