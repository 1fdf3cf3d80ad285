/*
 * Reply to a department user search; data is a list placed directly under the reply, not nested in
 * an object as in QueryAuthorListResponse, and each row gives a name and a mobile.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

import java.util.List;

public class QueryDepartmentUserResponse {

	private int status;
	private String message;
	private List<DataBean> data;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<DataBean> getData() {
		return data;
	}

	/**
	 * A user of the department whose name matched the keyword.
	 */
	public static class DataBean {
		private String name;
		private String mobile;

		public String getName() {
			return name;
		}

		public String getMobile() {
			return mobile;
		}
	}

}
