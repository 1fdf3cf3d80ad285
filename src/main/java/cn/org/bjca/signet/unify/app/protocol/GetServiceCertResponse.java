/*
 * Adds a nested data object with the certificate to ResponseBase's fields; data stays null if
 * absent.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class GetServiceCertResponse extends ResponseBase {

	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public static class DataBean {
		// the service certificate, Base64
		private String cert;

		public String getCert() {
			return cert;
		}
	}

}
