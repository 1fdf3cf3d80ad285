/*
 * Request body that adds the ID document type, ID number and real name, all plain strings, to
 * RequestBase's fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class FindBackCertRequest extends RequestBase {

	// SF, HZ, GA or QT
	private String idCardType;
	private String idNumber;
	private String realName;

	public void setIdCardType(String idCardType) {
		this.idCardType = idCardType;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

}
