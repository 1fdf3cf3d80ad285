/*
 * Shows a list of strings in a dialog pinned to the bottom of the screen; tapping one writes it
 * into the given TextView and closes the dialog. onCreate inflates the layout, makes the cancel
 * button dismiss, fills the ListView through an ArrayAdapter with light grey 2px dividers, then
 * sets the window to the bottom gravity at full width and content height. The list and the target
 * view are only taken in the constructor and used from onCreate.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;

import java.util.ArrayList;
import java.util.List;

public class IDCardSelectDialog extends Dialog {
    /**
     * The view whose text is replaced by the chosen entry; the dialog never reads it.
     */
    private final TextView tvIdCardType;
    private List<String> datas;
    private final Context context;

    public IDCardSelectDialog(Context context, TextView tvIdCardType, List<String> data) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.datas = data;
        this.tvIdCardType = tvIdCardType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bjca_signet_select_dialog);
        findViewById(R.id.btn_select_cancel).setOnClickListener(v -> dismiss());

        ListView lvSelectData = findViewById(R.id.lv_select_data);//listview 设置分割线
        ColorDrawable divider = new ColorDrawable();
        divider.setColor(Color.parseColor("#ffeeeeee"));
        lvSelectData.setDivider(divider);
        lvSelectData.setDividerHeight(2);
        // A null list becomes an empty one, so the adapter and the click handler have a list; the
        // dialog then shows no rows.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        lvSelectData.setAdapter(new ArrayAdapter<>(context, R.layout.item_select_idtype, datas));
        lvSelectData.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same datas list the adapter shows, so the text written matches
            // the tapped row.
            tvIdCardType.setText(datas.get(position));
            dismiss();
        });
        getWindow().setGravity(Gravity.BOTTOM);//设置方向位于底部
        Window window = getWindow();
        // Clearing the decor view's padding together with the MATCH_PARENT width lets the content
        // reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }
}
