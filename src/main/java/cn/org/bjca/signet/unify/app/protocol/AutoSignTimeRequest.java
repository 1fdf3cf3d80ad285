/*
 * Request bean that adds a single timeRegion string to the fields inherited from RequestBase.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class AutoSignTimeRequest extends RequestBase {

	private String timeRegion;

	public String getTimeRegion() {
		return timeRegion;
	}

	public void setTimeRegion(String timeRegion) {
		this.timeRegion = timeRegion;
	}

}
