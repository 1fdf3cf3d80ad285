/*
 * Event codes for the signature list. Events from the page are numbered from 100 and events sent
 * back to the page are numbered from 200.
 */
package cn.org.bjca.signet.unify.app.consts;

public class SignatureListConst {
    /*singnture list的event事件常量*/
    public static final int signatureEventTypeToDetail = 100;
    public static final int signatureEventTypeCossSign = 101;
    public static final int signatureEventTypeSignetSign = 102;

    public static final int signatureEventTypeSignetOpenPDF = 103;
    public static final int signatureEventTypeDownLoadSignedPDFSuc = 104;

    /*singnture list的nativeEvent事件常量*/
    public static final int signatureNativeEventTypeCossSignSuc = 201;
    public static final int signatureNativeEventTypeSignetSignSuc = 202;

    /**
     * The native codes jump from 202 to 205, so 203 and 204 are not defined here; the failure and
     * skip codes follow at 207 and 208.
     */
    public static final int signatureNativeEventTypeSignetSignPDFSuc = 205;
    public static final int signatureNativeEventTypeRememberSignetPIN = 206;

    public static final int signatureNativeEventTypeCossSignFailed = 207;
    public static final int signatureNativeEventTypeSkipSignetPIN = 208;
}
