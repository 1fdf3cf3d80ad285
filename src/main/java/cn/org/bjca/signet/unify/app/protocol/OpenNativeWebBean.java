/*
 * Read-only holder: url has no setter and stays null unless the parsed argument carries it.
 */
package cn.org.bjca.signet.unify.app.protocol;

/**
 * Argument of the page's openNativeWeb call: the address to open in a new web screen.
 */
public class OpenNativeWebBean {

	private String url;

	public String getUrl() {
		return url;
	}

}
