/*
 * Server-side page of sign jobs with the same paging fields as CossGetSignListResult but none of
 * its error fields. It has getters only, so nothing in this class sets its values.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

import cn.org.bjca.signet.coss.bean.SignJobInfo;

import java.util.List;

public class GetSignListData {
    private int currentNum;
    private int pageNum;
    private int pageSize;
    private int totalNum;
    private int totalPage;
    private List<SignJobInfo> signList;

    public int getCurrentNum() {
        return currentNum;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public List<SignJobInfo> getSignList() {
        return signList;
    }
}
