/*
 * Checked exception that carries only a message, with no error code.
 */
package cn.org.bjca.signet.component.core.exception;

public class SignetApiException extends Exception {

    public SignetApiException(String message) {
        super(message);
    }
}
