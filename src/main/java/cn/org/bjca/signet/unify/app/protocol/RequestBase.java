/*
 * Base of the request beans, which subclasses extend with their own fields; it has only setters,
 * because these objects are built to be serialized and nothing here reads them back.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * Common fields of the app's requests. Fields left unset are null, and Gson leaves them out of
 * the JSON body.
 */
public class RequestBase {

	private String accessToken;
	private String transId;
	private String version;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
