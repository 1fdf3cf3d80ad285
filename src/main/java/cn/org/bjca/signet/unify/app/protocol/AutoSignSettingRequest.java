/*
 * Request body that adds the automatic signing end time and operation type, both plain strings, to
 * RequestBase's fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class AutoSignSettingRequest extends RequestBase {

	// "yyyy-MM-dd HH:mm"
	private String endTime;
	// CLOSED, START or UPDATE
	private String operateType;

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

}
