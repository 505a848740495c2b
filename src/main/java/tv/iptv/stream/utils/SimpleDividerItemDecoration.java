/*
 * Paints a horizontal divider below each visible row of a RecyclerView. The divider spans the
 * list's width inside its left and right padding.
 */
package tv.iptv.stream.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import tv.iptv.stream.R;

/**
 * Draws the divider drawable under every row of a vertical list.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public SimpleDividerItemDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider);
    }

    /**
     * onDrawOver runs after the rows are drawn, so the divider is painted on top of any row
     * content it overlaps.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The divider starts just below the row's bottom margin and is as tall as the
            // drawable's intrinsic height. Only attached children are visited, so rows that are
            // off screen get no divider.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
