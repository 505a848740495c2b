/*
 * Draws and drives a scrollable TV guide on a Canvas. refresh measures the time span of all
 * channels' programs, picks a selection and redraws, and onDraw maps times to pixels through xOf
 * and millisPerPixel and rows through scrollYOffset. Touch goes through a GestureDetector (tap to
 * select and click, drag to scroll) and D-pad keys go through onKeyDown; both end in select, which
 * updates the current-event texts, scrolls the cell into view when asked and invalidates. The
 * selection lives as two indices into the EPGData rows, so setEPGData clears them and refresh must
 * follow new data before the guide draws or reacts. Saved state keeps the selected program itself
 * so it can be found again in fresh data.
 */
package tv.iptv.stream.epg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeUtils;

import tv.iptv.stream.R;
import tv.iptv.stream.epg.activity.listener.EPGClickListener;
import tv.iptv.stream.epg.activity.listener.OnEPGLoaded;
import tv.iptv.stream.epg.activity.model.EPGData;
import tv.iptv.stream.epg.activity.model.EPGState;
import tv.iptv.stream.epg.activity.util.EPGUtil;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

/**
 * The guide view that EpgActivity drives: a column of channels (logo, or name until the logo has
 * loaded) beside a time line with one row of program cells per channel of the EPGData, under a
 * bar of half-hour labels. One program is selected at a time; its title, description and times
 * go to the current-event text views. D-pad keys move the selection, Enter or a tap on a cell
 * reports the program to the EPGClickListener.
 */
public class EPG extends View {

    /** The time line shows two hours across the program area. */
    private static final long MILLIS_IN_VIEW = 2 * 60 * 60 * 1000;
    /**
     * Step of the time bar labels; onDraw aligns the first label to a multiple of it counted from
     * the epoch.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000;

    /**
     * Paint and Rect are reused by every draw call, so each drawing step sets its own color and
     * bounds before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    /**
     * Logo bitmaps by logo URL. A key with a null value means the fetch was started but no bitmap
     * arrived; it keeps the URL from being requested again, and onDraw falls back to the channel
     * name.
     */
    private final Map<String, Bitmap> channelLogos = Maps.newHashMap();
    private final GestureDetector gestureDetector;

    /**
     * Sizes in pixels, fixed at construction from the display density or a dimension resource.
     */
    private final int channelWidth;
    private final int rowHeight;
    private final int timeBarHeight;
    private final int cellMargin;
    private final int textSize;

    private EPGData epgData;
    private EPGClickListener clickListener;
    private OnEPGLoaded loadedListener;
    private View epgLayout;
    private TextView currentEventTextView;
    private TextView currentEventTimeTextView;
    private TextView currentEventDescTextView;

    /**
     * Row and cell index of the selected program in the EPGData; -1 means nothing is selected yet.
     */
    private int selectedChannel = -1;
    private int selectedProgram = -1;
    /** Program kept by onRestoreInstanceState until the next refresh selects it. */
    private TvProgram restoredProgram;

    /**
     * Earliest program start and latest program end over all channels, in epoch milliseconds, set
     * by refresh; x positions are measured from timeLowerBoundary.
     */
    private long timeLowerBoundary;
    private long timeUpperBoundary;
    /**
     * Scroll position in pixels from the top-left of the whole guide, clamped to 0..maxScrollX and
     * 0..maxScrollY whenever scrollGuide changes it.
     */
    private int scrollXOffset;
    private int scrollYOffset;

    public EPG(Context context) {
        this(context, null);
    }

    public EPG(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EPG(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // At density 2.0, for example, the channel column is 240 px wide and the time bar is 60 px
        // high.
        float density = getResources().getDisplayMetrics().density;
        channelWidth = (int) (120 * density);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.channel_row_height);
        timeBarHeight = (int) (30 * density);
        cellMargin = (int) (2 * density);
        textSize = (int) (14 * density);
        paint.setTextSize(textSize);
        // Focus lets the view receive the D-pad key events handled in onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down makes the detector, and so onTouchEvent, claim the gesture;
            // otherwise later move and up events would not reach this view, and neither taps nor
            // scrolls would be seen.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the time bar, below the last row, on the channel column or on a gap
                // between cells gives -1 and is ignored.
                int channelIndex = channelAtY((int) e.getY());
                int programIndex = programAtX(channelIndex, (int) e.getX());
                if (programIndex >= 0) {
                    // The tapped cell is already on screen, so it is selected without scrolling
                    // and then reported like an Enter press.
                    select(channelIndex, programIndex, false);
                    performProgramClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the current one, so
                // dragging left gives a positive dx and reveals later times.
                scrollGuide((int) distanceX, (int) distanceY);
                return true;
            }
        });
    }

    public void setEpgLayout(View epgLayout) {
        this.epgLayout = epgLayout;
    }

    public void setEPGClickListener(EPGClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLoadedListener(OnEPGLoaded loadedListener) {
        this.loadedListener = loadedListener;
    }

    public void setCurrentEventTextView(TextView currentEventTextView) {
        this.currentEventTextView = currentEventTextView;
    }

    public void setCurrentEventTimeTextView(TextView currentEventTimeTextView) {
        this.currentEventTimeTextView = currentEventTimeTextView;
    }

    public void setCurrentEventDescTextView(TextView currentEventDescTextView) {
        this.currentEventDescTextView = currentEventDescTextView;
    }

    /**
     * Old indices would point into the previous data, so the selection is cleared; the time
     * boundaries stay as they were until refresh runs.
     */
    public void setEPGData(EPGData epgData) {
        this.epgData = epgData;
        selectedChannel = -1;
        selectedProgram = -1;
    }

    public EPGData getEpgData() {
        return epgData;
    }

    /**
     * Lays the data out again and selects the given program, else the one kept from a restored
     * state, else the program airing now on the first channel. A guide without any program
     * reports onLoadFailed, otherwise onLoaded.
     */
    public void refresh(TvProgram program, boolean scrollToSelection) {
        // Starts from an empty range: if no channel has any program, lower stays above upper,
        // which the check below and onDraw treat as nothing to show.
        timeLowerBoundary = Long.MAX_VALUE;
        timeUpperBoundary = Long.MIN_VALUE;
        if (epgData != null) {
            for (int i = 0; i < epgData.getChannelCount(); i++) {
                List<TvProgram> programs = epgData.getPrograms(i);
                if (programs != null && !programs.isEmpty()) {
                    // Only each row's first start and last end are read, so each channel's program
                    // list is expected in time order.
                    timeLowerBoundary = Math.min(timeLowerBoundary, programs.get(0).getStartMillis());
                    TvProgram last = programs.get(programs.size() - 1);
                    timeUpperBoundary = Math.max(timeUpperBoundary, last.getStartMillis() + last.getDurationMillis());
                }
            }
        }
        // Nothing is selected or redrawn on this path; the listener call is the only result.
        if (timeLowerBoundary > timeUpperBoundary) {
            if (loadedListener != null) {
                loadedListener.onLoadFailed();
            }
            return;
        }
        // Logos are requested only when there is something to show, and URLs already known are
        // skipped.
        loadChannelLogos();

        // An explicit program wins over the restored one, and the restored one is dropped either
        // way, so a later refresh does not jump back to it.
        TvProgram target = program != null ? program : restoredProgram;
        restoredProgram = null;
        if (target != null) {
            selectProgram(target, scrollToSelection);
        } else {
            // Falls back to the program airing now on the first channel, or the nearest one if
            // none is airing.
            selectChannel(0, DateTimeUtils.currentTimeMillis(), scrollToSelection);
        }
        invalidate();
        if (loadedListener != null) {
            loadedListener.onLoaded();
        }
    }

    /** Selects the program's cell, fills the current-event texts and, when asked, scrolls to it. */
    public void selectProgram(TvProgram program, boolean scrollToSelection) {
        if (epgData == null) {
            return;
        }
        // Looks the program up by equals in each row in turn, so a program object from other data
        // still matches; if no row holds it, the selection is left unchanged.
        for (int i = 0; i < epgData.getChannelCount(); i++) {
            List<TvProgram> programs = epgData.getPrograms(i);
            int index = programs == null ? -1 : programs.indexOf(program);
            if (index >= 0) {
                select(i, index, scrollToSelection);
                return;
            }
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        if (epgLayout != null) {
            epgLayout.setVisibility(VISIBLE);
        }
        requestFocus();
    }

    public void hide() {
        setVisibility(GONE);
        if (epgLayout != null) {
            epgLayout.setVisibility(GONE);
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Moves the selection one channel down; null past the last channel. */
    public TvChannel nextChannel() {
        return moveChannel(1);
    }

    /** Moves the selection one channel up; null before the first channel. */
    public TvChannel previousChannel() {
        return moveChannel(-1);
    }

    private TvChannel moveChannel(int step) {
        int target = selectedChannel + step;
        // Out of range or without data, the selection stays where it is, and null tells the caller
        // there is no such channel.
        if (epgData == null || target < 0 || target >= epgData.getChannelCount()) {
            return null;
        }
        // The target channel gets its program airing now, not the one under the current selection
        // as the up and down keys do.
        selectChannel(target, DateTimeUtils.currentTimeMillis(), true);
        return epgData.getChannel(target);
    }

    /** Selects the channel's program airing at the given time, or its nearest one. */
    private void selectChannel(int channelIndex, long time, boolean scrollToSelection) {
        // Walks the row until the first program that ends after the time. best is the last program
        // started by then, or the first program if even that one starts later. For rows
        // 10:00–11:00 and 11:00–12:00, a time of 11:30 gives 1, 9:00 gives 0 and 13:00 gives 1; an
        // empty or missing row gives -1.
        List<TvProgram> programs = epgData.getPrograms(channelIndex);
        int best = -1;
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                TvProgram program = programs.get(i);
                if (program.getStartMillis() <= time || best < 0) {
                    best = i;
                }
                if (program.getStartMillis() + program.getDurationMillis() > time) {
                    break;
                }
            }
        }
        select(channelIndex, best, scrollToSelection);
    }

    /**
     * This is the single place where the selection changes. Indices are stored before the lookup,
     * and when no program is found the texts keep their old values.
     */
    private void select(int channelIndex, int programIndex, boolean scrollToSelection) {
        selectedChannel = channelIndex;
        selectedProgram = programIndex;
        TvProgram program = epgData.getProgram(channelIndex, programIndex);
        if (program != null) {
            if (currentEventTextView != null) {
                currentEventTextView.setText(program.getTitle());
            }
            if (currentEventDescTextView != null) {
                currentEventDescTextView.setText(program.getDescription());
            }
            if (currentEventTimeTextView != null) {
                // Shown as start - end, with the end derived from start plus duration.
                currentEventTimeTextView.setText(EPGUtil.formatTime(program.getStartMillis()) + " - "
                        + EPGUtil.formatTime(program.getStartMillis() + program.getDurationMillis()));
            }
            // Key moves and refresh ask for scrolling; taps do not, since their cell is already
            // visible.
            if (scrollToSelection) {
                scrollToProgram(channelIndex, program);
            }
        }
        invalidate();
    }

    private void performProgramClick() {
        // Does nothing without data, a selected program or a listener.
        TvProgram program = epgData == null ? null : epgData.getProgram(selectedChannel, selectedProgram);
        if (program != null && clickListener != null) {
            clickListener.onProgramClick(selectedChannel, selectedProgram, program);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys act only while a program is selected. Otherwise, and when a move would leave the
        // guide, the key goes to the default handling, so focus can move out of the view.
        TvProgram program = epgData == null ? null : epgData.getProgram(selectedChannel, selectedProgram);
        if (program != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // At a row's first program, the left key is not consumed.
                    if (selectedProgram > 0) {
                        select(selectedChannel, selectedProgram - 1, true);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Moves right only when the data yields a program at the next index.
                    if (epgData.getProgram(selectedChannel, selectedProgram + 1) != null) {
                        select(selectedChannel, selectedProgram + 1, true);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // A selection from 20:00 to 21:00, for example, aims at 20:30, so the new row
                    // gets the program airing at 20:30 even if it started earlier.
                    int target = selectedChannel + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (target >= 0 && target < epgData.getChannelCount()) {
                        // Keeps the time column: the program airing at the middle of the selected one.
                        selectChannel(target, program.getStartMillis() + program.getDurationMillis() / 2, true);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    performProgramClick();
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes through the detector, which returns true for gestures it claims.
        return gestureDetector.onTouchEvent(event);
    }

    private void scrollGuide(int dx, int dy) {
        // min comes before max, so when the content is smaller than the view the maximum is 0 and
        // the offset is pinned at 0.
        scrollXOffset = Math.max(0, Math.min(scrollXOffset + dx, maxScrollX()));
        scrollYOffset = Math.max(0, Math.min(scrollYOffset + dy, maxScrollY()));
        invalidate();
    }

    private void scrollToProgram(int channelIndex, TvProgram program) {
        // left is measured from the guide's start, not from the screen, like scrollXOffset.
        int left = (int) ((program.getStartMillis() - timeLowerBoundary) / millisPerPixel());
        int top = channelIndex * rowHeight;
        int areaWidth = programAreaWidth();
        int areaHeight = Math.max(rowHeight, getHeight() - timeBarHeight);
        int dx = 0;
        int dy = 0;
        // The cell is left alone while its start lies in the visible span, less one row height at
        // the right; otherwise the view jumps so the cell starts at the left edge.
        if (left < scrollXOffset || left > scrollXOffset + areaWidth - rowHeight) {
            dx = left - scrollXOffset;
        }
        // Vertically the smallest move is made: up to the row's top, or down until its bottom
        // meets the area's bottom. With rowHeight 100, a 400 px area, scrollYOffset 0 and channel
        // 5 (top 500), dy is 500 + 100 − 0 − 400 = 200, showing 200 to 600.
        if (top < scrollYOffset) {
            dy = top - scrollYOffset;
        } else if (top + rowHeight > scrollYOffset + areaHeight) {
            dy = top + rowHeight - scrollYOffset - areaHeight;
        }
        scrollGuide(dx, dy);
    }

    /**
     * At least 1, so the divisions below never divide by zero before the view is laid out.
     */
    private int programAreaWidth() {
        return Math.max(1, getWidth() - channelWidth);
    }

    /**
     * Two hours spread over the program area: with 1800 px that is 7,200,000 / 1800 = 4000 ms per
     * pixel. The division is integer and the result is floored at 1.
     */
    private long millisPerPixel() {
        return Math.max(1, MILLIS_IN_VIEW / programAreaWidth());
    }

    private int maxScrollX() {
        // Pixel width of the whole time span less one screen; six hours at 4000 ms per pixel is
        // 5400 px, so up to 3600 px of scroll.
        return Math.max(0, (int) ((timeUpperBoundary - timeLowerBoundary) / millisPerPixel()) - programAreaWidth());
    }

    private int maxScrollY() {
        int rows = epgData == null ? 0 : epgData.getChannelCount();
        // Height of all rows less the space under the time bar.
        return Math.max(0, rows * rowHeight - (getHeight() - timeBarHeight));
    }

    private int xOf(long time) {
        // Screen x of a time: the channel column, plus the time's pixel offset from the guide's
        // start, minus the scroll.
        return channelWidth + (int) ((time - timeLowerBoundary) / millisPerPixel()) - scrollXOffset;
    }

    private int channelAtY(int y) {
        if (epgData == null || y < timeBarHeight) {
            return -1;
        }
        // With a 30 px time bar, rowHeight 100 and scrollYOffset 150, y = 230 gives (230 − 30 +
        // 150) / 100 = row 3.
        int index = (y - timeBarHeight + scrollYOffset) / rowHeight;
        return index < epgData.getChannelCount() ? index : -1;
    }

    private int programAtX(int channelIndex, int x) {
        List<TvProgram> programs = channelIndex < 0 ? null : epgData.getPrograms(channelIndex);
        if (programs == null || x < channelWidth) {
            return -1;
        }
        for (int i = 0; i < programs.size(); i++) {
            TvProgram program = programs.get(i);
            // Half-open like the program times, so a tap exactly on a boundary belongs to the
            // later program.
            if (xOf(program.getStartMillis()) <= x && xOf(program.getStartMillis() + program.getDurationMillis()) > x) {
                return i;
            }
        }
        return -1;
    }

    /** Logos are fetched once per URL; each arrival redraws the guide. */
    private void loadChannelLogos() {
        // Must run with epgData set; refresh calls it only after finding programs.
        for (final TvChannel channel : epgData.getChannels()) {
            final String url = channel.getLogoUrl();
            if (url == null || url.isEmpty() || channelLogos.containsKey(url)) {
                continue;
            }
            // The placeholder goes in before the request, so a refresh during loading does not
            // start a second fetch of the same URL.
            channelLogos.put(url, null);
            EPGUtil.loadImage(getContext(), url, new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline recycles its bitmap after this call, so a copy is kept.
                    if (bitmap != null) {
                        channelLogos.put(url, bitmap.copy(Bitmap.Config.ARGB_8888, false));
                        // postInvalidate may be called from any thread, unlike invalidate.
                        postInvalidate();
                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn first on every pass so nothing of the previous frame remains; without data or a
        // time span, only the background shows.
        canvas.drawColor(getResources().getColor(R.color.bgColor));
        if (epgData == null || timeLowerBoundary > timeUpperBoundary) {
            return;
        }
        paint.setColor(Color.WHITE);
        // The date of the time at the left edge of the scrolled program area.
        canvas.drawText(EPGUtil.formatDate(timeLowerBoundary + scrollXOffset * millisPerPixel()), cellMargin,
                timeBarHeight - textSize / 2, paint);
        // Labels go every half hour from the lower boundary rounded down on epoch milliseconds; a
        // first program at 10:17 UTC starts the labels at 10:00 UTC. Labels left of the program
        // area or past the right edge are skipped.
        for (long time = timeLowerBoundary - timeLowerBoundary % HALF_HOUR; time < timeUpperBoundary; time += HALF_HOUR) {
            int x = xOf(time);
            if (x >= channelWidth && x < getWidth()) {
                canvas.drawText(EPGUtil.formatTime(time), x + cellMargin, timeBarHeight - textSize / 2, paint);
            }
        }

        canvas.save();
        // Everything below stays under the time bar when rows are scrolled up.
        canvas.clipRect(0, timeBarHeight, getWidth(), getHeight());
        for (int i = 0; i < epgData.getChannelCount(); i++) {
            int top = timeBarHeight + i * rowHeight - scrollYOffset;
            // Rows wholly above the bar or below the view are skipped, so only visible rows cost
            // drawing.
            if (top + rowHeight < timeBarHeight || top > getHeight()) {
                continue;
            }
            // Programs are drawn first, then the channel cell over the column at the left.
            drawPrograms(canvas, i, top);
            TvChannel channel = epgData.getChannel(i);
            rect.set(0, top + cellMargin, channelWidth - cellMargin, top + rowHeight - cellMargin);
            paint.setColor(getResources().getColor(R.color.colorPrimary));
            canvas.drawRect(rect, paint);
            // Null both before the logo arrives and after a failed load, so the name is drawn in
            // both cases.
            Bitmap logo = channelLogos.get(channel.getLogoUrl());
            if (logo != null) {
                canvas.drawBitmap(logo, null, rect, paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawText(channel.getName(), rect.left + cellMargin, rect.centerY() + textSize / 2, paint);
            }
        }
        int nowX = xOf(DateTimeUtils.currentTimeMillis());
        // Drawn only when now falls right of the channel column, as a cellMargin-wide bar over the
        // rows.
        if (nowX >= channelWidth) {
            paint.setColor(getResources().getColor(R.color.colorAccent));
            canvas.drawRect(nowX, timeBarHeight, nowX + cellMargin, getHeight(), paint);
        }
        canvas.restore();
    }

    private void drawPrograms(Canvas canvas, int channelIndex, int top) {
        List<TvProgram> programs = epgData.getPrograms(channelIndex);
        if (programs == null) {
            return;
        }
        for (int j = 0; j < programs.size(); j++) {
            TvProgram program = programs.get(j);
            // A program that started before the visible edge is drawn from the column edge; its
            // end is not clamped.
            int left = Math.max(channelWidth, xOf(program.getStartMillis()));
            int right = xOf(program.getStartMillis() + program.getDurationMillis());
            if (right <= channelWidth || left >= getWidth()) {
                continue;
            }
            // The selected cell is painted in the accent color, all others in the primary color.
            boolean selected = channelIndex == selectedChannel && j == selectedProgram;
            paint.setColor(getResources().getColor(selected ? R.color.colorAccent : R.color.colorPrimary));
            rect.set(left + cellMargin, top + cellMargin, right - cellMargin, top + rowHeight - cellMargin);
            canvas.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            // Clips the title to its cell so long titles do not run into the next one;
            // String.valueOf prints "null" for a missing title.
            canvas.clipRect(rect);
            canvas.drawText(String.valueOf(program.getTitle()), rect.left + cellMargin, rect.centerY() + textSize / 2, paint);
            canvas.restore();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        EPGState state = new EPGState(super.onSaveInstanceState());
        // Stores the program, not its indices, since the indices may not match the data present
        // after restore.
        state.setProgram(epgData == null ? null : epgData.getProgram(selectedChannel, selectedProgram));
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not saved by this view go straight to the superclass.
        if (!(state instanceof EPGState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        EPGState epgState = (EPGState) state;
        super.onRestoreInstanceState(epgState.getSuperState());
        // Only kept here; refresh selects it once data is back, finding it by TvProgram.equals.
        restoredProgram = epgState.getProgram();
    }
}
