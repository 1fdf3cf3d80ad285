/*
 * Single-method callback that hands implementers an array of strings through onResult.
 */
package cn.org.bjca.signet.unify.app.interfaces;

public interface IAuthorizerList {

	void onResult(String[] contactors);
}
