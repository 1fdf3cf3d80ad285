/*
 * Shared result code strings for SDK success, user cancel and no network, plus a word-form
 * success.
 */
package cn.org.bjca.signet.unify.app.consts;

public interface Consts {
    String UNIFY_SDK_SUCCESS = "0x00000000";
    String UNIFY_SDK_USER_CANCEL = "0x11000001";
    String UNIFY_SDK_USER_NOTNETWORK = "0x14000001";//网络不通
    String UNIFY_COSS_BATH_SDK_SUCCESS = "SUCCESS";
}
