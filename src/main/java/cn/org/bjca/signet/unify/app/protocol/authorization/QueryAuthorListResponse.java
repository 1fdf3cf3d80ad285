/*
 * Reply to the authorization list query, parsed as status, message and a data object whose
 * dataList holds one DataListBean per authorization. Every field is read-only and filled by
 * parsing. A missing data or dataList is null, so callers must check both before iterating.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

import java.io.Serializable;
import java.util.List;

public class QueryAuthorListResponse {

	/**
	 * An int, so an absent status reads as 0, not null.
	 */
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
	 * Wrapper level that the JSON puts between the reply and its list; getDataList returns the
	 * parsed list field itself.
	 */
	public static class DataBean {
		private List<DataListBean> dataList;

		public List<DataListBean> getDataList() {
			return dataList;
		}

		/**
		 * One authorization. Serializable, as it is handed to the detail screen in a Bundle.
		 */
		public static class DataListBean implements Serializable {
			private String authorizerName;
			private String authorizeeName;
			private String authorizerId;
			private String authorizerPhone;
			private String businessId;
			/**
			 * Kept as the server's text; nothing here parses it.
			 */
			private String endTime;

			public String getAuthorizerName() {
				return authorizerName;
			}

			public String getAuthorizeeName() {
				return authorizeeName;
			}

			public String getAuthorizerId() {
				return authorizerId;
			}

			public String getAuthorizerPhone() {
				return authorizerPhone;
			}

			public String getBusinessId() {
				return businessId;
			}

			public String getEndTime() {
				return endTime;
			}
		}

		/**
		 * Row type with fewer fields than DataListBean: it has no authorizee name and no
		 * authorizer id, and it is not Serializable, so it cannot go into a Bundle in the same
		 * way.
		 */
		public static class OthersListBean {
			private String authorizerName;
			private String authorizerPhone;
			private String businessId;
			private String endTime;

			public String getAuthorizerName() {
				return authorizerName;
			}

			public String getAuthorizerPhone() {
				return authorizerPhone;
			}

			public String getBusinessId() {
				return businessId;
			}

			public String getEndTime() {
				return endTime;
			}
		}
	}

}
