/*
 * Query settings for the sign-job list: page number and size, a date range and which kind of jobs
 * to list. Because it is Serializable it can be put into an Intent or Bundle extra.
 * CossGetSignDataListRequest holds the same values, except that its status is a String where this
 * class holds a SignListType.
 */
package cn.org.bjca.signet.coss.bean;

import cn.org.bjca.signet.coss.enums.SignListType;

import java.io.Serializable;

/**
 * 签名任务列表查询条件: 页码从 1 开始, 日期为 yyyy-MM-dd
 */
public class SignListInfo implements Serializable {
    /**
     * Stays 0, the int default, until set, and 0 is below the first page number 1.
     */
    private int pageNum;
    private int pageSize;
    private String beginDate;
    private String endDate;
    private SignListType signListType;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public SignListType getSignListType() {
        return signListType;
    }

    public void setSignListType(SignListType signListType) {
        this.signListType = signListType;
    }
}
