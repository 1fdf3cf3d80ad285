/*
 * Shows a bottom sheet listing card-type strings in the order given. Tapping one writes it into
 * the target view, tells the listener and closes the sheet; the cancel button only closes it.
 */
package cn.org.bjca.signet.component.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.org.bjca.signet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的证件类型选择: 选中的类型代码写入 target 并交给 listener
 */
public class IdCardTypeDialog extends Dialog {

    public interface OnTypeSelectedListener {
        void onTypeSelected(String cardType);
    }

    private final TextView target;
    private final List<String> cardTypes;
    private final OnTypeSelectedListener listener;

    public IdCardTypeDialog(Activity activity, TextView target, List<String> cardTypes, OnTypeSelectedListener listener) {
        super(activity, R.style.DialogTheme);
        this.target = target;
        // A null list becomes an empty one, so the adapter and the click handler never see null.
        this.cardTypes = cardTypes == null ? new ArrayList<String>() : cardTypes;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bjca_signet_select_dialog);
        findViewById(R.id.btn_select_cancel).setOnClickListener(v -> dismiss());
        ListView listView = findViewById(R.id.lv_select_data);
        listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_select_idtype, cardTypes));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            target.setText(cardTypes.get(position));
            // listener must be non-null. It is called after target is updated, so it can read the
            // new text.
            listener.onTypeSelected(cardTypes.get(position));
            dismiss();
        });
        // Window gravity and size are set after setContentView, pinning the sheet to the bottom at
        // full screen width.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
