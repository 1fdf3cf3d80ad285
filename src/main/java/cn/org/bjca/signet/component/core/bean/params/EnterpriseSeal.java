package cn.org.bjca.signet.component.core.bean.params;

import java.io.Serializable;

/**
 * 企业印章 (1306)
 */
public class EnterpriseSeal implements Serializable {
}
