/*
 * Sign-job list query sent to the server: paging, a date range and a status, plus the access
 * token. It mirrors SignListInfo, but status is a plain String here.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * status 为空时为待签名任务
 */
public class CossGetSignDataListRequest extends CossRequestBase {
    /**
     * Stays 0 until set, while SignListInfo counts pages from 1.
     */
    private int pageNum;
    private int pageSize;
    private String beginDate;
    private String endDate;
    private String status;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
