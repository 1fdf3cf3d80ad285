/*
 * Result carrying the envelope as raw bytes; the array is stored and returned by reference, not
 * copied.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class EncryptEnvlopeResult extends SignetBaseResult {
    private byte[] envlope;

    public byte[] getEnvlope() {
        return envlope;
    }

    public void setEnvlope(byte[] envlope) {
        this.envlope = envlope;
    }
}
