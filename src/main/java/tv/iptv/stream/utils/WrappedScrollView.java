/*
 * Extends RecyclerView so that a caller can scroll to a row and give it focus in one call.
 */
package tv.iptv.stream.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView list that can move the focus to one of its rows.
 */
public class WrappedScrollView extends RecyclerView {

    public WrappedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestFocusAt(final int position) {
        scrollToPosition(position);
        // The scroll lays the row out only on the next pass, so the focus request is posted to run
        // after it. If the row still has no holder then, nothing is focused.
        post(new Runnable() {
            @Override
            public void run() {
                ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            }
        });
    }
}
