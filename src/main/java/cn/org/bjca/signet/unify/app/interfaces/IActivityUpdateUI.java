/*
 * Single-method callback; implementers define what upDataUi does, with no arguments and no result.
 */
package cn.org.bjca.signet.unify.app.interfaces;

public interface IActivityUpdateUI {

	void upDataUi();
}
