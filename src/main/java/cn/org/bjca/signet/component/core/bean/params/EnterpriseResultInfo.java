package cn.org.bjca.signet.component.core.bean.params;

import java.io.Serializable;

/**
 * 企业印章统计信息 (1307)
 */
public class EnterpriseResultInfo implements Serializable {
}
