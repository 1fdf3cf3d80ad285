/*
 * Read-only dialog text filled from JSON by name. Any field missing from the input stays null, and
 * the dialog code receives it as null.
 */
package cn.org.bjca.signet.unify.app.bean;

/**
 * Argument of the page's showAlertWithDoubleActions call: a dialog's title, text and its two
 * buttons' words.
 */
public class ShowAlertBean {
    private String title;
    private String msg;
    private String leftActionTitle;
    private String rightActionTitle;

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getLeftActionTitle() {
        return leftActionTitle;
    }

    public String getRightActionTitle() {
        return rightActionTitle;
    }
}
