/*
 * Carries one page of the sign-job list back to the caller: paging counters and the jobs on that
 * page, with the error code and cert state inherited from CossResultBase. Its paging fields match
 * GetSignListData one for one.
 */
package cn.org.bjca.signet.coss.bean;

import java.util.List;

public class CossGetSignListResult extends CossResultBase {
    private int currentNum;
    private int pageNum;
    private int pageSize;
    private int totalNum;
    private int totalPage;
    /**
     * Holds SignJobInfo entries as given and stays null until setSignList is called.
     */
    private List<SignJobInfo> signList;

    public int getCurrentNum() {
        return currentNum;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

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

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<SignJobInfo> getSignList() {
        return signList;
    }

    public void setSignList(List<SignJobInfo> signList) {
        this.signList = signList;
    }
}
