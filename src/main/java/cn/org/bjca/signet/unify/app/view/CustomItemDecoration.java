/*
 * Draws a thin head_grey divider below the rows of a RecyclerView. getItemOffsets reserves a gap
 * of dividerHeight below every item except the adapter's last one. onDraw paints a bar of the same
 * height starting at each attached child's bottom, spanning the width inside the parent's
 * horizontal padding.
 */
package cn.org.bjca.signet.unify.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    private int dividerHeight;

    public CustomItemDecoration(Context context) {
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.head_grey));
        // 1dp is converted to pixels once, and the same value sizes both the reserved gap and the
        // painted bar.
        dividerHeight = AndroidUtils.dp2px(context, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        // The bar's right edge excludes the right padding, so it matches the content width.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);
            // The bar starts at the child's bottom edge, inside the gap getItemOffsets reserved.
            int top = childView.getBottom();
            int bottom = top + dividerHeight;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemCount = parent.getAdapter().getItemCount();
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get a bottom offset of dividerHeight and position 4 gets
        // none.
        if (childAdapterPosition != itemCount - 1) {
            outRect.bottom = dividerHeight;
        }

    }
}
