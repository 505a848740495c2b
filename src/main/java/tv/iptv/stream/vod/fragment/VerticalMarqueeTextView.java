/*
 * startMarquee posts a step that reschedules itself every marqueeSpeed ms. The steps continue
 * until stopMarquee clears the flag and removes the pending step, and detaching the view from its
 * window calls stopMarquee too.
 */
package tv.iptv.stream.vod.fragment;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text, when taller than the view, scrolls upwards one pixel at a time while the
 * marquee runs, and starts again from the top once the end has passed.
 */
public class VerticalMarqueeTextView extends TextView {

    /**
     * Milliseconds between two one-pixel steps.
     */
    private int marqueeSpeed = 50;
    private boolean running = false;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            Layout layout = getLayout();
            int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // With text 300 px tall in a 100 px area, maxScroll is 200, so the step after scrollY
            // 200 wraps back to 0. With no layout yet, or when the text fits, maxScroll is 0 and
            // the view stays at the top.
            int maxScroll = layout == null ? 0 : Math.max(0, layout.getHeight() - visibleHeight);
            int next = getScrollY() + 1;
            scrollTo(0, next > maxScroll ? 0 : next);
            postDelayed(this, marqueeSpeed);
        }
    };

    public VerticalMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The new delay takes effect from the next scheduled step.
     */
    public void setMarqueeSpeed(int marqueeSpeed) {
        this.marqueeSpeed = marqueeSpeed;
    }

    public void startMarquee() {
        // The flag keeps a second start from posting a second chain of steps, which would double
        // the scrolling speed.
        if (!running) {
            running = true;
            postDelayed(scrollStep, marqueeSpeed);
        }
    }

    /**
     * Stops scrolling and shows the text from the top again.
     */
    public void stopMarquee() {
        running = false;
        removeCallbacks(scrollStep);
        scrollTo(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopMarquee();
        super.onDetachedFromWindow();
    }
}
