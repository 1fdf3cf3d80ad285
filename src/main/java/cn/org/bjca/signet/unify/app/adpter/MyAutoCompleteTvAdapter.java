/*
 * Feeds a suggestion list of department users, each shown as a name plus a masked mobile, and
 * fills the authorize form when one is picked. Construction clears the static
 * AuthorizeActivity.isClick flag, and a tap sets it to true. A tap also stores the unmasked mobile
 * in AuthorizeActivity.mobile and writes the masked mobile and the name into the passed views. It
 * then locks the name field and dismisses the popup.
 */
package cn.org.bjca.signet.unify.app.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.AuthorizeActivity;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryDepartmentUserResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class MyAutoCompleteTvAdapter extends BaseAdapter {

    /**
     * The empty default is replaced by the constructor argument, so getCount relies on that
     * argument being non-null.
     */
    private List<QueryDepartmentUserResponse.DataBean> list = new ArrayList<>();
    private Context context;

    private EditText et_auth_name;
    private TextView tv_auth_mobile;
    private PopupWindow popupWindow;

    public MyAutoCompleteTvAdapter(Context context, List<QueryDepartmentUserResponse.DataBean> list, TextView tv_auth_mobile, EditText et_auth_name, PopupWindow popupWindow) {

        AuthorizeActivity.isClick = false;
        this.context = context;
        this.list = list;
        this.tv_auth_mobile = tv_auth_mobile;
        this.et_auth_name = et_auth_name;
        this.popupWindow = popupWindow;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TvViewHolder holder;
        // Rows are recycled: a new view stores its holder as its tag, and a reused view gets the
        // holder back from there.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_search_listview, null);
            holder = new TvViewHolder();
            holder.tv = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (TvViewHolder) convertView.getTag();
        }

        // A user the server sends without a mobile shows and fills an empty one.
        final String mobile = list.get(position).getMobile() == null ? "" : list.get(position).getMobile();
        // The listener is reset on every bind so a recycled view acts on its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthorizeActivity.isClick = true;
                // This stores the raw value, which can be null, while the text views below use the
                // null-safe copy.
                AuthorizeActivity.mobile = list.get(position).getMobile();
                tv_auth_mobile.setText(mobile.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2"));
                et_auth_name.setText(list.get(position).getName());
                // The cursor moves to the end of the filled name. The field then stops taking
                // focus and the keyboard is hidden, so it cannot be typed into until it is made
                // focusable again.
                et_auth_name.setSelection(list.get(position).getName().length());
                et_auth_name.setFocusable(false);
                AndroidUtils.hideKeyboard(et_auth_name);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        holder.tv.setText(list.get(position).getName() + " " + mobile.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2"));

        return convertView;
    }


    class TvViewHolder {
        TextView tv;
    }

}
