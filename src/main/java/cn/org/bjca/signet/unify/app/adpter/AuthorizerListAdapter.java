/*
 * Lists possible authorizers as a name plus a masked phone and reports the tapped one to an
 * IAuthorizerList callback. The first constructor holds OthersListBean records and sets isStudent
 * to false. The second holds DataListBean records and takes isStudent from the caller. Binding,
 * counting and taps all read from the list that isStudent selects. A tap sends onResult a
 * three-element array of name, business id and end time.
 */
package cn.org.bjca.signet.unify.app.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.interfaces.IAuthorizerList;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;

import java.util.List;

public class AuthorizerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<QueryAuthorListResponse.DataBean.OthersListBean> lists;
    private List<QueryAuthorListResponse.DataBean.DataListBean> studentAuthList;
    private Context mContext;
    private IAuthorizerList iAuthorizerList;
    /**
     * Chooses which list is read, so the list it selects must be non-null: getItemCount calls size
     * on it without a check.
     */
    private boolean isStudent;

    public AuthorizerListAdapter(Context context, List<QueryAuthorListResponse.DataBean.OthersListBean> lists,IAuthorizerList authorizeActivity){
        mContext = context;
        this.lists = lists;
        iAuthorizerList = authorizeActivity;
        isStudent = false;

    }
    public AuthorizerListAdapter(Context context,List<QueryAuthorListResponse.DataBean.DataListBean> studentAuthList,boolean isStudent,IAuthorizerList authorizeActivity){
        mContext = context;
        this.studentAuthList = studentAuthList;
        this.isStudent = isStudent;
        iAuthorizerList = authorizeActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(View.inflate(mContext, R.layout.item_authorizer_list_listview,null));

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // onCreateViewHolder only builds the inner ViewHolder, so this guard passes for every row
        // it creates.
        if(viewHolder instanceof ViewHolder){
            ViewHolder holder = (ViewHolder)viewHolder;
            if(isStudent){
                String phone= studentAuthList.get(viewHolder.getAdapterPosition()).getAuthorizerPhone();
                // A missing phone becomes an empty string so replaceAll has a value to act on; the
                // row then shows the name followed by a trailing space.
                if(phone == null){
                    phone = "";
                }
                // The mask keeps the first three and last four digits of a digit run of at least
                // seven. For example, 13812345678 becomes 138****5678 and 1234567 becomes
                // 123****4567, while shorter runs are left unchanged.
                holder.tv_authorizer_name_phone.setText(
                        studentAuthList.get(viewHolder.getAdapterPosition()).getAuthorizerName()
                                +" "
                                +phone.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2"));
                holder.ll_item_name_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index 0 holds the name, 1 the business id and 2 the end time. The
                        // position is read at tap time so the values match the row's current
                        // place, and any getter returning null overwrites the empty default.
                        String [] authorizer={"","",""};
                        authorizer[0] = studentAuthList.get(viewHolder.getAdapterPosition()).getAuthorizerName();
                        authorizer[1] = studentAuthList.get(viewHolder.getAdapterPosition()).getBusinessId();
                        authorizer[2] = studentAuthList.get(viewHolder.getAdapterPosition()).getEndTime();
                        iAuthorizerList.onResult(authorizer);
                    }
                });
            }else{
                // Same masking and tap handling as the student branch, but reading the
                // OthersListBean list.
                String phone= lists.get(viewHolder.getAdapterPosition()).getAuthorizerPhone();
                if(phone == null){
                    phone = "";
                }
                holder.tv_authorizer_name_phone.setText(
                        lists.get(viewHolder.getAdapterPosition()).getAuthorizerName()
                        +" "
                        +phone.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2"));
                holder.ll_item_name_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String [] authorizer={"","",""};
                        authorizer[0] = lists.get(viewHolder.getAdapterPosition()).getAuthorizerName();
                        authorizer[1] = lists.get(viewHolder.getAdapterPosition()).getBusinessId();
                        authorizer[2] = lists.get(viewHolder.getAdapterPosition()).getEndTime();
                        iAuthorizerList.onResult(authorizer);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        if(isStudent){
            return studentAuthList.size();
        }else{
            return lists.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and shift when rows move.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_item_name_phone;
        TextView tv_authorizer_name_phone;
        public ViewHolder(View v) {
            super(v);
            tv_authorizer_name_phone = v.findViewById(R.id.tv_authorizer_name_phone);
            ll_item_name_phone = v.findViewById(R.id.ll_item_name_phone);
        }
    }
}
