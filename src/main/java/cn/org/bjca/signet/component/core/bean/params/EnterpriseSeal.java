/*
 * Read-only seal entry with no setters, so only deserialization fills it; lists of it arrive in
 * EnterpriseSealResponse and pass unchanged into EnterpriseSealBaseInfo.
 */
package cn.org.bjca.signet.component.core.bean.params;

import java.io.Serializable;

/**
 * 企业印章 (1306): 印章标识 (取印章图片时的 imageID)、名称与类型
 */
public class EnterpriseSeal implements Serializable {
    private String sealId;
    private String sealName;
    private String sealType;

    public String getSealId() {
        return sealId;
    }

    public String getSealName() {
        return sealName;
    }

    public String getSealType() {
        return sealType;
    }
}
