/*
 * Builds the key rows and opens a KeyBoardDialog for each keyboard variant, turning the disable
 * flags into the dialog's random, dark and tablet switches. The number and black keyboards take no
 * length arguments: they need at least one character and have no upper bound.
 */
package cn.org.bjca.signet.component.keyboard.helper;

import android.content.Context;

import cn.org.bjca.signet.component.keyboard.callback.KeyBoardBaseCallBack;
import cn.org.bjca.signet.component.keyboard.view.KeyBoardDialog;

/**
 * 打开各类安全键盘. budgetDefaultValue 为至少要输入的位数, budgetLimitValue 为最多可输入的位数
 * (如证书密码 6, 12); wildCardInputDisAble 时不带符号键; randomKeyBoardDisAble 时按键按常规顺序排列,
 * 否则每次打开时随机排列
 */
public class KeyBoardLauncher {

    private static final String DIGITS = "1234567890";
    private static final String[] LETTERS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String SYMBOLS = "!@#$%^&*()-_=+.,?/";

    private static String[] rows(boolean letters, boolean symbols) {
        // The row count is one digit row plus optional letter rows and symbols. rows(true, true)
        // gives 5 rows: digits, the three letter rows, then symbols. rows(false, false) gives the
        // digit row only.
        String[] rows = new String[1 + (letters ? LETTERS.length : 0) + (symbols ? 1 : 0)];
        rows[0] = DIGITS;
        if (letters) {
            System.arraycopy(LETTERS, 0, rows, 1, LETTERS.length);
        }
        if (symbols) {
            rows[rows.length - 1] = SYMBOLS;
        }
        return rows;
    }

    public static void showNormalPhoneKeyBoard(Context context, int budgetDefaultValue, int budgetLimitValue, boolean wildCardInputDisAble,
                                               boolean randomKeyBoardDisAble, KeyBoardBaseCallBack callBack) {
        // random is the inverse of randomKeyBoardDisAble. The phone and tablet variants differ
        // only in the last flag, which centers the dialog at three fifths of the screen width.
        new KeyBoardDialog(context, rows(true, !wildCardInputDisAble), budgetDefaultValue, budgetLimitValue,
                !randomKeyBoardDisAble, false, false, callBack).show();
    }

    public static void showNormalTabletKeyBoard(Context context, int budgetDefaultValue, int budgetLimitValue, boolean wildCardInputDisAble,
                                                boolean randomKeyBoardDisAble, KeyBoardBaseCallBack callBack) {
        new KeyBoardDialog(context, rows(true, !wildCardInputDisAble), budgetDefaultValue, budgetLimitValue,
                !randomKeyBoardDisAble, false, true, callBack).show();
    }

    public static void showNumberKeyBoard(Context context, KeyBoardBaseCallBack callBack) {
        new KeyBoardDialog(context, rows(false, false), 1, Integer.MAX_VALUE, true, false, false, callBack).show();
    }

    public static void showFullKeyBoard(Context context, int budgetDefaultValue, int budgetLimitValue, KeyBoardBaseCallBack callBack) {
        // Always passes random as false, so this layout never shuffles.
        new KeyBoardDialog(context, rows(true, true), budgetDefaultValue, budgetLimitValue, false, false, false, callBack).show();
    }

    public static void showBlackKeyBoard(Context context, KeyBoardBaseCallBack callBack) {
        // Dark colors and always shuffled, with letters but no symbols.
        new KeyBoardDialog(context, rows(true, false), 1, Integer.MAX_VALUE, true, true, false, callBack).show();
    }
}
