/*
 * Builds its key grid in code in onCreate from the rows passed in, and keeps typed characters in a
 * StringBuilder capped at maxLength. Every outcome goes through answer, which dismisses the dialog
 * before invoking the callback. The display TextView exists only after onCreate, and showInput
 * depends on it.
 */
package cn.org.bjca.signet.component.keyboard.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.keyboard.bean.KeyResultBean;
import cn.org.bjca.signet.component.keyboard.callback.KeyBoardBaseCallBack;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 安全键盘: 每行一组按键 (字母可切换大小写), 输入只显示为圆点; "确定" 在输入位数够时交出输入,
 * "取消" 或返回键交出取消. 结果只交一次
 */
public class KeyBoardDialog extends Dialog {

    private final String[] rows;
    private final int minLength;
    private final int maxLength;
    private final boolean random;
    private final boolean dark;
    private final boolean tablet;
    private final KeyBoardBaseCallBack callBack;
    /**
     * Holds the typed characters; only type appends to it and only the delete key removes from it.
     */
    private final StringBuilder input = new StringBuilder();
    /**
     * Holds letter buttons only. switchCase relabels them, and the case key is added only when at
     * least one exists.
     */
    private final List<Button> letterKeys = new ArrayList<>();
    private TextView display;
    private boolean upperCase;
    /**
     * Set by the first answer call; later calls from the cancel button, the back key or confirm
     * return early.
     */
    private boolean answered;

    public KeyBoardDialog(Context context, String[] rows, int minLength, int maxLength, boolean random, boolean dark,
                          boolean tablet, KeyBoardBaseCallBack callBack) {
        super(context, R.style.DialogTheme);
        this.rows = rows;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.random = random;
        this.dark = dark;
        this.tablet = tablet;
        this.callBack = callBack;
        // Cancelling the dialog, for example with the back key, reports the same code as the
        // cancel button.
        setOnCancelListener(dialog -> answer("0x11000001", "用户取消操作", null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int background = dark ? Color.BLACK : Color.LTGRAY;
        int keyColor = dark ? Color.WHITE : Color.BLACK;
        LinearLayout board = new LinearLayout(getContext());
        board.setOrientation(LinearLayout.VERTICAL);
        board.setBackgroundColor(background);
        display = new TextView(getContext());
        display.setGravity(Gravity.CENTER);
        display.setTextColor(keyColor);
        board.addView(display);
        // showInput reads display, so it must come after the assignment above. It shows the length
        // hint before anything is typed.
        showInput();
        // One SecureRandom shuffles each row separately. Keys change position within their row but
        // never move between rows, and a new order is drawn each time onCreate runs.
        SecureRandom shuffle = new SecureRandom();
        for (String row : rows) {
            List<Character> keys = new ArrayList<>();
            for (char key : row.toCharArray()) {
                keys.add(key);
            }
            if (random) {
                Collections.shuffle(keys, shuffle);
            }
            LinearLayout line = newLine(board);
            for (char key : keys) {
                Button button = addKey(line, String.valueOf(key), keyColor);
                // The character typed is read from the button label at click time, so after
                // switchCase an upper-case label types an upper-case letter.
                button.setOnClickListener(v -> type(((Button) v).getText().toString()));
                if (Character.isLetter(key)) {
                    letterKeys.add(button);
                }
            }
        }
        LinearLayout line = newLine(board);
        addKey(line, "取消", keyColor).setOnClickListener(v -> answer("0x11000001", "用户取消操作", null));
        if (!letterKeys.isEmpty()) {
            addKey(line, "大小写", keyColor).setOnClickListener(v -> switchCase());
        }
        addKey(line, "删除", keyColor).setOnClickListener(v -> {
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
                showInput();
            }
        });
        addKey(line, "确定", keyColor).setOnClickListener(v -> {
            // Confirm is ignored without any message below minLength: with minLength 6, five typed
            // characters leave the dialog open.
            if (input.length() >= minLength) {
                answer("0x00000000", "成功", input.toString());
            }
        });
        setContentView(board);
        getWindow().setGravity(tablet ? Gravity.CENTER : Gravity.BOTTOM);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // Tablets get three fifths of the screen width, centered, so 1600 px gives 960 px. Phones
        // span the full width at the bottom.
        getWindow().setLayout(tablet ? width * 3 / 5 : WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout newLine(LinearLayout board) {
        LinearLayout line = new LinearLayout(getContext());
        board.addView(line);
        return line;
    }

    private Button addKey(LinearLayout line, String text, int color) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(color);
        line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void type(String key) {
        // Keys pressed at maxLength are dropped without feedback.
        if (input.length() < maxLength) {
            input.append(key);
            showInput();
        }
    }

    private void switchCase() {
        upperCase = !upperCase;
        for (Button key : letterKeys) {
            String text = key.getText().toString();
            key.setText(upperCase ? text.toUpperCase() : text.toLowerCase());
        }
    }

    /**
     * 输入显示为圆点; 未输入时提示位数
     */
    private void showInput() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            dots.append('•');
        }
        if (dots.length() > 0) {
            display.setText(dots);
        } else if (maxLength == Integer.MAX_VALUE) {
            display.setText("请输入");
        } else {
            display.setText("请输入" + minLength + "-" + maxLength + "位");
        }
    }

    private void answer(String errCode, String errMsg, String keyValue) {
        if (answered) {
            return;
        }
        answered = true;
        KeyResultBean result = new KeyResultBean();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        result.setKeyValue(keyValue);
        // The dialog is already closing when the callback runs. dismiss does not fire the cancel
        // listener, so it triggers no second answer.
        dismiss();
        callBack.onKeyResult(result);
    }
}
