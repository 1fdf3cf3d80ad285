/*
 * Read-only reply filled from JSON. data stays null when the server omits it, so check it before
 * reading the nested fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * Reply of queryPerAutoSignRegion. Unlike ResponseBase, its status is an int.
 */
public class AutoSignTimeQueryResponse {

	private int status;
	private String message;
	private DataBean data;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public DataBean getData() {
		return data;
	}

	/**
	 * Static nested so Gson can create it without an outer instance; endTime is kept as an
	 * unparsed string.
	 */
	public static class DataBean {
		private String endTime;
		// "STARTED" when automatic signing is on
		private String autoSignStatus;

		public String getEndTime() {
			return endTime;
		}

		public String getAutoSignStatus() {
			return autoSignStatus;
		}
	}

}
