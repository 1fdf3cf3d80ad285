/*
 * Shows a list of authorizers in a dialog and passes the user's pick to a caller-supplied
 * IAuthorizerList. The constructor chosen decides what is shown: the three-argument form stores an
 * OthersListBean list and clears the student flag, and the four-argument form stores a
 * DataListBean list with the flag given. onCreate inflates the layout, then initView wires the
 * close icon, then initData builds an AuthorizerListAdapter for the flagged list type and attaches
 * it to the RecyclerView with a vertical linear layout and a CustomItemDecoration divider.
 * Selections reach the caller through a wrapping callback, and the close icon only dismisses.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.adpter.AuthorizerListAdapter;
import cn.org.bjca.signet.unify.app.interfaces.IAuthorizerList;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;

import java.util.List;

public class AuthorizerDialog extends Dialog implements View.OnClickListener{

    private Context context;
    /**
     * Set only by the three-argument constructor and read by initData when isStudent is false.
     */
    private List<QueryAuthorListResponse.DataBean.OthersListBean> lists;
    /**
     * Set only by the four-argument constructor and read by initData when isStudent is true.
     */
    private List<QueryAuthorListResponse.DataBean.DataListBean> dataLists;
    private RecyclerView rv_authorizer_list;
    private IAuthorizerList iauthorizerList;
    private ImageView dialog_authorizer_close;
    private AuthorizerListAdapter authorizerListAdapter;
    /**
     * Picks which stored list, and which adapter constructor, initData uses.
     */
    private boolean isStudent;

    public AuthorizerDialog(Context context, List<QueryAuthorListResponse.DataBean.OthersListBean> lists, IAuthorizerList iauthorizerList) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.lists = lists;
        this.iauthorizerList = iauthorizerList;
        // Sends initData down the OthersListBean branch for this constructor.
        isStudent = false;
    }

    public AuthorizerDialog(Context context, List<QueryAuthorListResponse.DataBean.DataListBean> lists, boolean isStudent, IAuthorizerList iauthorizerList) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.dataLists = lists;
        // This constructor sets dataLists and the flag, and leaves lists unset.
        this.isStudent = isStudent;
        this.iauthorizerList = iauthorizerList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_authorizer_list_layout);
        // initView must run first, because initData attaches the adapter to rv_authorizer_list,
        // which initView looks up.
        initView();
        initData();
    }

    private void initView(){
        dialog_authorizer_close = findViewById(R.id.dialog_authorizer_close);
        dialog_authorizer_close.setOnClickListener(this);
        rv_authorizer_list = findViewById(R.id.rv_authorizer_list);
    }

    private void initData(){
        if (!isStudent){
            // The wrapper hands the selected authorizer array unchanged to the listener given to
            // the constructor.
            authorizerListAdapter = new AuthorizerListAdapter(context, lists, new IAuthorizerList() {
                @Override
                public void onResult(String[] authorizer) {
                    iauthorizerList.onResult(authorizer);
                }
            });
        } else {
            authorizerListAdapter = new AuthorizerListAdapter(context, dataLists, isStudent, new IAuthorizerList() {
                @Override
                public void onResult(String[] authorizer) {
                    iauthorizerList.onResult(authorizer);
                }
            });
        }
        // Layout manager, divider decoration and adapter all go on the same RecyclerView before it
        // is shown.
        rv_authorizer_list.setLayoutManager(new LinearLayoutManager(context));
        rv_authorizer_list.addItemDecoration(new CustomItemDecoration(context));
        rv_authorizer_list.setAdapter(authorizerListAdapter);
    }

    @Override
    public void onClick(View v) {
        // The ID check matters because this dialog is a shared OnClickListener, though in this
        // class only the close icon registers it.
        if (v.getId() == R.id.dialog_authorizer_close) {
            dismiss();
        }
    }

}
