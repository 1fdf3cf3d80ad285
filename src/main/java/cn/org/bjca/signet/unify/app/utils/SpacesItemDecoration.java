/*
 * Gives every RecyclerView row the same outer offsets, looking each side up by name in a map on
 * every layout pass.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Leaves room around every list row, in pixels, by side: the map's keys are "top_decoration",
 * "bottom_decoration", "left_decoration" and "right_decoration"; a side not named gets none.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Held by reference, so later changes to the caller's map take effect at the next layout pass.
     */
    private HashMap<String, Integer> spaces;

    public SpacesItemDecoration(HashMap<String, Integer> spaces) {
        this.spaces = spaces;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the first and last included, gets all four sides: with top 8 and bottom 8,
        // rows stand 16 px apart and 8 px from the ends of the list.
        outRect.set(space("left_decoration"), space("top_decoration"), space("right_decoration"), space("bottom_decoration"));
    }

    private int space(String key) {
        Integer space = spaces.get(key);
        return space == null ? 0 : space;
    }
}
