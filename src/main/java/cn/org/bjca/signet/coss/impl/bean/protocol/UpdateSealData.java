/*
 * Reply data filled from JSON by field name, exposing only collectMessage.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class UpdateSealData {
    private String collectMessage;

    public String getCollectMessage() {
        return collectMessage;
    }
}
