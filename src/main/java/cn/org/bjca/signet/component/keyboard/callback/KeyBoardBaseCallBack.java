/*
 * A base callback that opens one of several keyboard screens through KeyBoardLauncher. The
 * launcher receives this object itself, and subclasses supply onKeyResult to take a KeyResultBean.
 * The Context stored by the public constructor is the only state, and jump reads it to pick and
 * launch a screen.
 */
package cn.org.bjca.signet.component.keyboard.callback;

import android.app.Activity;
import android.content.Context;

import cn.org.bjca.signet.component.keyboard.helper.KeyBoardLauncher;
import cn.org.bjca.signet.component.keyboard.helper.ActivityUtil;
import cn.org.bjca.signet.component.keyboard.bean.KeyResultBean;
import cn.org.bjca.signet.component.keyboard.enums.BoardType;

import java.io.Serializable;

public abstract class KeyBoardBaseCallBack
        implements Serializable {
    /**
     * Being private, this constructor makes every subclass and anonymous instance go through the
     * Context constructor.
     */
    private KeyBoardBaseCallBack() {
    }

    /***
     * 有参构造器
     * @param context 上下文
     */
    public KeyBoardBaseCallBack(Context context) {
        this.context = context;
    }

    /***
     * 功能描述: 按键盘类型打开对应键盘
     * @param boardType 键盘类型
     * @return 始终返回true
     */
    public final boolean jump(BoardType boardType, int budgetDefaultValue, int budgetLimitValue, boolean wildCardInputDisAble, boolean randomKeyBoardDisAble) {
        // With a null context no screen opens, yet the method still returns true, so the return
        // value never shows whether a keyboard was launched.
        if (context != null) {
            if (boardType == BoardType.NORMAL) {
                // 普通键盘根据当前Activity选择两种展示方式之一
                if (ActivityUtil.isPhone((Activity) context)) {
                    KeyBoardLauncher.showNormalPhoneKeyBoard(context, budgetDefaultValue, budgetLimitValue, wildCardInputDisAble, randomKeyBoardDisAble, this);
                } else {
                    KeyBoardLauncher.showNormalTabletKeyBoard(context, budgetDefaultValue, budgetLimitValue, wildCardInputDisAble, randomKeyBoardDisAble, this);
                }
            } else if (boardType == BoardType.NUMBER) {
                // NUMBER and BLACK ignore the budget values and both flags, and FULL takes only
                // the two budget values. A boardType matching none of the four branches opens
                // nothing.
                KeyBoardLauncher.showNumberKeyBoard(context, this);
            } else if (boardType == BoardType.FULL) {
                KeyBoardLauncher.showFullKeyBoard(context, budgetDefaultValue, budgetLimitValue, this);
            } else if (boardType == BoardType.BLACK) {
                KeyBoardLauncher.showBlackKeyBoard(context, this);
            }
        }

        return true;
    }

    public abstract void onKeyResult(KeyResultBean keyResultBean);

    /**
     * This field is assigned only in the public constructor and read only by jump.
     */
    private Context context;

}
