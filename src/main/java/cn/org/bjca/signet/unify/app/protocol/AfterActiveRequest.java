/*
 * Plain bean holding version, mobile and msspId strings, each with a getter and a setter. Unlike
 * the other request beans here, it extends no base class.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class AfterActiveRequest {

	private String version;

	private String mobile;

	private String msspId;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMsspId() {
		return msspId;
	}

	public void setMsspId(String msspId) {
		this.msspId = msspId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
