/*
 * Binds authorization records to RecyclerView rows, each showing a name and an end time. The
 * occupation value given at construction sets the mode. With 1, a row shows the authorizee name,
 * and a tap hands that record to AuthorizeActivity. With any other value, a row shows the
 * authorizer name and taps do nothing. refresh swaps in a new list and asks for a full rebind.
 */
package cn.org.bjca.signet.unify.app.adpter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.AuthorizeActivity;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

import java.util.List;

public class AuthorizationManageAdapter extends RecyclerView.Adapter<AuthorizationManageAdapter.ViewHolder> {

    private Context mContext;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private List<QueryAuthorListResponse.DataBean.DataListBean> datas;
    private int occupation;

    // 提供一个重新设置数据的方法
    public void refresh(List<QueryAuthorListResponse.DataBean.DataListBean> newData) {
        // The held list is emptied in place before the reference is replaced, so any other holder
        // of that same list sees it cleared too.
        if(datas!=null){
            datas.clear();
        }
        datas = newData;
        notifyDataSetChanged();
    }

    public AuthorizationManageAdapter(Context context, List<QueryAuthorListResponse.DataBean.DataListBean> data, int occupation) {
        mContext = context;
        datas = data;
        this.occupation = occupation;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(View.inflate(mContext, R.layout.item_authori_manage_listview, null));

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        if(occupation==1){
            // The position comes from the holder rather than the position argument. Occupation 1
            // shows the authorizee; any other value shows the authorizer.
            viewHolder.tv_authori_name.setText(datas.get(viewHolder.getAdapterPosition()).getAuthorizeeName());
        }else {
            viewHolder.tv_authori_name.setText(datas.get(viewHolder.getAdapterPosition()).getAuthorizerName());

        }

        viewHolder.tv_time.setText("截至时间: "+datas.get(viewHolder.getAdapterPosition()).getEndTime());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (occupation == 1) {
                    Bundle bundle = new Bundle();
                    // The position is looked up at tap time, so the record sent is the one the row
                    // shows then. It goes under BUNDLE_AUTH_OBJECT, with AUTH_AUTHORIZE as the
                    // type and the occupation as the status.
                    bundle.putSerializable("BUNDLE_AUTH_OBJECT", datas.get(viewHolder.getAdapterPosition()));
                    bundle.putString("BUNDLE_AUTH_TYPE", "AUTH_AUTHORIZE");
                    bundle.putInt("BUNDLE_STATUS", occupation);
                    AndroidUtils.jumpActivity(mContext, AuthorizeActivity.class, bundle);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows shift.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_authori_name, tv_time;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_authori_name = itemView.findViewById(R.id.tv_authori_name);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

}
