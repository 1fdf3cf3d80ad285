// Stand-in for the exception class of the vendor's closed "gaia" PKI toolkit (not served by any registry).
// Unchecked, since two callers of DeviceInfoUtil.getDeviceId do not catch it.
package cn.org.bjca.gaia.assemb.exception;

public class PkiException extends RuntimeException {
    public PkiException(String message) {
        super(message);
    }
}
