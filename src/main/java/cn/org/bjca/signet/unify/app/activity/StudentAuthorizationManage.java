/*
 * Shows the authorization list for the student token kept under "STUDENT_TOKEN" and lets the user
 * open AuthorizeActivity to start a new authorization. The first load in processLogic and each
 * pull-to-refresh call ServiceUtil.queryAuthorList with the same message code and the same
 * handler. The handler swaps the returned list into the adapter, or shows the server message, and
 * then ends the refresh animation. Both queries read the token field, so initData must set it
 * before processLogic runs.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.adpter.AuthorizationManageAdapter;
import cn.org.bjca.signet.unify.app.consts.AppConsts;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.ServiceUtil;
import cn.org.bjca.signet.unify.app.utils.SpacesItemDecoration;
import cn.org.bjca.signet.unify.app.view.CustomItemDecoration;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description 授权管理页
 **/
public class StudentAuthorizationManage extends BaseActivity implements View.OnClickListener {

    private ImageView iv_manage_back;
    private TextView tv_add_autvhorization;
    private AuthorizationManageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Starts empty and is handed to the adapter at creation, and each successful query replaces it
     * with the server's list.
     */
    private List<QueryAuthorListResponse.DataBean.DataListBean> lists = new ArrayList<>();
    /**
     * Read in initData and used by both query paths and the add-authorization bundle; it stays
     * null until initData reaches its last step.
     */
    private String token;
    /**
     * Never changed in this class, so the adapter and AuthorizeActivity always receive 0 here.
     */
    private int occupation=0;
    private RefreshLayout refreshLayout;

    /**
     * Both cases end the pull-to-refresh. QUERY_AUTHORIZE is the message code this screen passes
     * to queryAuthorList and carries a QueryAuthorListResponse; QUERY_AUTHOR_FAILED carries a String
     * that is shown as a toast.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppConsts.QUERY_AUTHORIZE: {
                    QueryAuthorListResponse listResponse = (QueryAuthorListResponse) msg.obj;
                    // Only status 200 updates the list; any other status leaves the current rows
                    // in place and shows the server message instead.
                    if (200 == listResponse.getStatus()) {
                        lists = listResponse.getData().getDataList();
                        if(lists.size() >= 0){
                            adapter.refresh(lists);
                        }
                    } else {
                        showShortToast(listResponse.getMessage());
                    }
                    refreshLayout.finishRefresh();
                }
                break;
                case AppConsts.QUERY_AUTHOR_FAILED: {
                    refreshLayout.finishRefresh();
                    showShortToast((String) msg.obj);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_student_authorization_manage);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        iv_manage_back = findViewById(R.id.iv_manage_back);
        tv_add_autvhorization = findViewById(R.id.tv_add_authorization);
        recyclerView = findViewById(R.id.recyclerview);
        refreshLayout = findViewById(R.id.refresh);



    }

    @Override
    protected void initData() {

        HashMap<String, Integer> itemOffsets = new HashMap<>();
        // Gives each row a 40-unit gap below it, read by SpacesItemDecoration through the
        // "bottom_decoration" key.
        itemOffsets.put("bottom_decoration", 40);//item的下间距
        recyclerView.addItemDecoration(new SpacesItemDecoration(itemOffsets));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CustomItemDecoration(this));
        // Only pull-down refresh is offered; the whole list comes back in one query, with no
        // paging.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        adapter = new AuthorizationManageAdapter(this, lists, occupation);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Reads the token field when the refresh fires, so the value assigned later in
                // initData is the one used.
                ServiceUtil.queryAuthorList(StudentAuthorizationManage.this, token, "AUTHORIZE", AppConsts.QUERY_AUTHORIZE, handler);

            }
        });

        token = AppShareUtil.getInfo(StudentAuthorizationManage.this, "STUDENT_TOKEN");

    }

    @Override
    protected void setListener() {
        iv_manage_back.setOnClickListener(this);
        tv_add_autvhorization.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        // Uses QUERY_AUTHORIZE as the reply code, so the first load goes through the same handler
        // branch as a refresh.
        ServiceUtil.queryAuthorList(this, token, "AUTHORIZE", AppConsts.QUERY_AUTHORIZE, handler);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_manage_back: {
                finish();
            }
            break;
            case R.id.tv_add_authorization: {
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_TOKEN", token);
                bundle.putInt("BUNDLE_STATUS", occupation);
                // "AUTH_INITIATE" tells AuthorizeActivity to open in initiate mode, and it
                // receives the same token and occupation value used on this screen.
                bundle.putString("BUNDLE_AUTH_TYPE", "AUTH_INITIATE");
                jumpActivity(AuthorizeActivity.class, bundle);
            }
            break;

            default:
                break;
        }
    }
}
