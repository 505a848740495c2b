/*
 * Shows a TV program guide beside a video frame. It fetches categories, then loads one category's
 * channels and programs and lays them out as a grid of time slots: one row per channel, with a
 * channel column and a time header that scrolls with the grid. onCreate calls loadCategories,
 * which picks the saved category and calls onSelected. onSelected fetches the EPG window and
 * animates a spinner until the reply arrives, then builds the grid on a worker thread; that thread
 * posts its view insertions to the UI thread in order and ends with linkFocusNeighbors wiring
 * D-pad focus between cards. Card x and width come from minutes since startTime scaled by
 * slotWidth per 30 minutes, so timeToX, programWidth and the header slots share one scale; the
 * focus handlers share focusTime and focusedProgram to keep a time column when moving between
 * rows.
 */
package tv.iptv.stream.epg.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import devlight.io.library.ArcProgressStackView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.epg.activity.listener.OnSelected;
import tv.iptv.stream.livetv.fragment.ChannelChangeFragment;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.splash.SplashActivity;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.KeyCodeUtils;

public class EpgActivity2 extends VaderActivity implements OnSelected<TvCategory>, ChannelChangeFragment.OnChannelChangeListener {

    /**
     * Prints times on a 12-hour clock with an AM/PM marker, for the header labels and the focused
     * program's time range.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a");

    private LinearLayout timeHeaderLayout;

    private LinearLayout panelLayout;
    private ConstraintLayout overlayLayout;

    private ArcProgressStackView progressView;

    private TextView nowIndicator;

    private AspectRatioFrameLayout videoFrame;
    private Guideline splitGuideline;

    private TextView programTitle;
    private TextView programDescription;
    private TextView programTime;

    /**
     * Bounds of the loaded guide window, set by onSelected before each request; startTime is x = 0
     * for timeToX, and programs outside the window are left out of the grid.
     */
    private DateTime startTime;
    private DateTime endTime;

    /**
     * Pixel width of one 30-minute slot and pixel height of one channel row, both read from
     * dimension resources in onCreate.
     */
    private long slotWidth;
    private long rowHeight;

    /**
     * Channels of the last loaded category; row i of programRows and of channelColumn shows
     * channels.get(i), which linkFocusNeighbors and the focus handler rely on.
     */
    private List<TvChannel> channels;
    /**
     * Redraws the now-line on the UI thread; onResume schedules it one minute ahead and onPause
     * cancels a pending run.
     */
    private Runnable nowUpdater;

    /**
     * Time column kept while focus moves between channel rows; set to a card's start when focus
     * moves along one row.
     */
    private DateTime focusTime;

    /**
     * Set when a card loses focus, when the live card is focused after loading, and when focus is
     * redirected to a same-time card; the focus handler compares it with the new card to tell a
     * row change from a move within a row.
     */
    private TvProgram focusedProgram;
    /**
     * Channel last played from a card or by channel stepping; while it is null,
     * playPreviousChannel and playNextChannel do nothing.
     */
    private TvChannel currentChannel;
    /**
     * Filled by loadCategories; showCategoryDialog does nothing while this is null.
     */
    private List<TvCategory> categories;

    private UserManager userManager;

    private HorizontalScrollView headerScroll;
    private HorizontalScrollView gridScroll;

    private LinearLayout channelColumn;
    private LinearLayout programRows;

    /**
     * Written by the network callbacks and read by the spinner thread, hence volatile so the loop
     * sees the change.
     */
    private volatile boolean loading = false;

    /**
     * Source of view ids for rows and cards; incrementAndGet starts at 1, so ids are positive and
     * differ within one activity instance, as the focus neighbor links need.
     */
    AtomicInteger idCounter = new AtomicInteger();

    private Handler handler = new Handler();
    /**
     * Replaced after each channel change so later digits start a new entry.
     */
    private ChannelChangeFragment channelChangeFragment = ChannelChangeFragment.newInstance(this);

    /**
     * Float division comes before scaling so part-slots are kept. With d.getStandardMinutes() = 45
     * and slotWidth = 200, x = 45 / 30 * 200 = 300; integer division would give 200. The 30 must
     * match the step used for the header slots in buildGrid.
     */
    private int timeToX(DateTime t) {
        // A time before startTime gives a negative Duration and so a negative x.
        Duration d = new Duration(startTime , t);
        return (int) (((float) d.getStandardMinutes())  / 30 * slotWidth);
    }

    /**
     * Card width on the timeToX scale; an end past endTime is clamped, so a show from 23:30 to
     * 01:00 with endTime at midnight counts 30 minutes, one slotWidth.
     */
    private long programWidth(TvProgram p) {

        DateTime endProgramTime = p.getEndTime();
        if (endProgramTime.isAfter(endTime)) endProgramTime = endTime;

        Duration d = new Duration(p.getStartTime() , endProgramTime);
        return (long) (((float) d.getStandardMinutes()) / 30 * slotWidth);
    }



    /**
     * Returns the card in row channelPosition whose span holds targetTime, start included and end
     * excluded, or null when no card covers it. getChildAt gives null for an index out of range,
     * including -1, so a missing row also yields null. With cards 20:00-21:00 and 21:00-22:00,
     * targetTime 21:00 picks the second.
     */
    private ViewGroup findProgramView(int channelPosition, DateTime targetTime) {

        ViewGroup programTrack = (ViewGroup) programRows.getChildAt(channelPosition);
        if (programTrack == null) return null;




        for (int i = 0; i < programTrack.getChildCount(); i++) {
            ViewGroup programView = (ViewGroup) programTrack.getChildAt(i);
            // Every card carries its TvProgram as tag, set in addProgramView.
            TvProgram program = (TvProgram) programView.getTag();

            if (targetTime.isAfter(program.getStartTime()) || targetTime.isEqual(program.getStartTime())) {
                if (targetTime.isBefore(program.getEndTime())) {
                    return programView;
                }

            }
        }

        return null;
    }

    /**
     * Callable from any thread; the model change and redraw are posted to the UI thread.
     */
    private void updateProgress(final int index , final long progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.getModels().get(index).setProgress(progress);
                progressView.invalidate();
            }
        });

    }

    /**
     * Runs on a worker thread started by onSelected. Views are created here, but each insertion is
     * posted with runOnUiThread, so the UI thread adds them in posting order: header labels first,
     * then each channel's entry and its row, then the focus links.
     */
    private void buildGrid(List<TvChannel> channelList,  DateTime from, DateTime to) {

        programRows.postInvalidate();

        List<DateTime> timeList = new ArrayList<>();

        // A slot is added only while the slot after it starts before to. With from 22:00 and to
        // 23:00, 22:00 is added and the loop stops, so 22:30 gets no label.
        DateTime slotTime = from;
        while (slotTime.plusMinutes(30).isBefore(to)) {
            timeList.add(slotTime);
            slotTime = slotTime.plusMinutes(30);
        }


        for (final DateTime t : timeList) {

            TextView msg = new TextView(EpgActivity2.this);
            msg.setText(timeFormatter.print(t.getMillis()));
            // A fixed width equal to slotWidth keeps each label above its slot on the timeToX
            // scale.
            msg.setMinWidth((int)slotWidth);
            msg.setMaxWidth((int)slotWidth);
            msg.setBackground(getResources().getDrawable(R.drawable.time_back));
            msg.setPadding(10 , 0 , 0 , 5);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeHeaderLayout.addView(msg);
                }
            });
        }

        // i is the 1-based row number printed on each channel entry, e.g. 1 prints as 001.
        int i = 1;
        for (TvChannel channel : channelList) {



            final View channelLayout = getLayoutInflater().inflate(R.layout.channel_list_item_2, null, false);
            TextView tvChannelName = channelLayout.findViewById(R.id.tv2);
            TextView tvChanelNumber = channelLayout.findViewById(R.id.chanNum);
            tvChanelNumber.setText(String.format("%03d" , i));
            tvChannelName.setText(channel.getName());
            SimpleDraweeView logoImage = channelLayout.findViewById(R.id.iv);
            logoImage.setImageURI(channel.getLogoUrl());

            final LinearLayout programRow = (LinearLayout) getLayoutInflater().inflate(R.layout.horizontal_linear_layout, null, false);
            // Loaded here and started once the row is attached.
            Animation a = AnimationUtils.loadAnimation(SplashActivity.getAppContext(), android.R.anim.fade_in);
            programRow.setId(nextViewId());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channelColumn.addView(channelLayout);
                }
            });



            // Holds the last added program so that an entry repeating its UTC start is skipped.
            TvProgram prevProgram = null;
           for (int j = 0; j < channel.getPrograms().size(); j++) {
                TvProgram program = channel.getPrograms().get(j);

                // A program starting before startTime is skipped even if it is still running then,
                // and so is one starting after endTime. The first program that ends after endTime
                // ends the row, so programs after it in the list are not checked.
                if (program.getStartTime().isBefore(startTime)) continue;

                if (program.getStartTime().isAfter(endTime)) continue;

                if (prevProgram != null && prevProgram.getUtcStart().equals(program.getUtcStart()))
                    continue;


                if (program.getEndTime().isAfter(endTime)) break;

                addProgramView(program, programRow);
                prevProgram = program;
            }

            // After the third channel is processed, the spinner is hidden. One second later on the
            // UI thread, the grid scrolls to half an hour ago, the now-line is placed and the card
            // on air in the first row takes focus, which also seeds focusTime and focusedProgram.
            // With fewer than three channels this step does not run.
            if (i == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToTime(DateTime.now().minusMinutes(30));
                                        updateNowIndicator();

                                        View liveProgramView = findProgramView(0 , DateTime.now());
                                        if (liveProgramView != null) {
                                            focusedProgram = (TvProgram) liveProgramView.getTag();
                                            focusTime = focusedProgram.getStartTime();
                                            liveProgramView.requestFocus();
                                        }

                                    }
                                });


                            }
                        } , 1000);

                    }
                });
            }


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    programRows.addView(programRow);
                    // Started on the UI thread, once the row is attached.
                    programRow.startAnimation(a);
                }
            });

            i += 1;
        }
        // Posted after the rows, so it runs once they are attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linkFocusNeighbors();
            }
        });


    }

    /**
     * Inflates a card for one program, tags it with the program and sizes it by programWidth. The
     * card is added to the row before its width is set, because inflating with no root leaves it
     * without layout params and addView supplies default ones. The row is not attached yet, so its
     * first layout uses this width.
     */
    private void addProgramView(TvProgram program, ViewGroup parentView) {
        View programView = getLayoutInflater().inflate(R.layout.program_card_layout, null, false);
        // A unique id is needed for the setNextFocus*Id links.
        programView.setId(nextViewId());
        TextView cardTitle = programView.findViewById(R.id.program_name);
        cardTitle.setText(program.getTitle());
        parentView.addView(programView);

        programView.setTag(program);


        ViewGroup.LayoutParams pvParams = programView.getLayoutParams();
        pvParams.width = (int)programWidth(program);

        programView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                TvProgram tag = (TvProgram) v.getTag();
                // The clicked program's channel becomes currentChannel, the starting point for
                // channel stepping.
                currentChannel = tag.getChannel();

                // Plays at once when the program is live or its UTC start is not before now, e.g.
                // a show starting in ten minutes. Any other show opens the catch-up dialog: its
                // first listener plays the program, the second does nothing and the third plays
                // the program's channel.
                if (tag.isLive() || !tag.getUtcStart().isBefore(DateTime.now(DateTimeZone.UTC))) {
                    FullScreenVideoActivity.showPlayback(EpgActivity2.this , tag);
                    hideGuide();
                } else {
                    VideoPlaybackFragment.showCatchupDialog(EpgActivity2.this , tag , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FullScreenVideoActivity.showPlayback(EpgActivity2.this , tag);
                            hideGuide();
                        }
                    } , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    } , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FullScreenVideoActivity.showPlayback(EpgActivity2.this , tag.getChannel());
                            hideGuide();
                        }
                    });
                }
            }
        });

        // Focus events fill the detail text and keep the time column. Android calls the losing
        // card's listener before the gaining card's, so on gain focusedProgram is the card just
        // left.
        programView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TvProgram tag = (TvProgram) v.getTag();
                // Row index of this card's channel by list position; -1 if that channel is not in
                // channels.
                int channelIndex = channels.indexOf(tag.getChannel());
                if (hasFocus) {




                    programTitle.setText(tag.getTitle());
                    programDescription.setText(tag.getDescription());
                    // program is the card's captured program, the same object as the tag.
                    programTime.setText(String.format("%s - %s", timeFormatter.print(program.getStartTime().getMillis()), timeFormatter.print(program.getEndTime().getMillis())));








                    // Channels are compared by name. When focus arrives from another row, the card
                    // at focusTime in the new row takes focus and the grid scrolls there, unless
                    // that card starts at the same moment as the card left. A move along one row
                    // instead sets focusTime to the new card's start. Example: from channel A with
                    // focusTime 20:00, pressing down into channel B moves focus to B's card
                    // covering 20:00.
                    if (focusTime != null) {

                        View sameTimeView = findProgramView(channelIndex , focusTime);
                        if (sameTimeView != null
                                && !focusedProgram.getChannel().getName().equals(((TvProgram)sameTimeView.getTag()).getChannel().getName())//Program is on another channel
                                && focusedProgram.getStartMillis() != ((TvProgram)sameTimeView.getTag()).getStartMillis()) {//Do not clash with program transition
                            sameTimeView.requestFocus();
                            scrollToTime(focusTime);

                            focusedProgram = tag;
                        }
                        else if (tag.getChannel().getName().equals(focusedProgram.getChannel().getName())) {
                            focusTime = tag.getStartTime();
                        }
                    }

                } else {
                    // On loss, remember the card left so the next gain can compare channels.
                    focusedProgram = tag;



                }
            }
        });
    }

    /**
     * Scrolls only horizontally, keeping the vertical position; the header follows through the
     * scroll listener set in onCreate.
     */
    private void scrollToTime(DateTime time) {
        gridScroll.smoothScrollTo(timeToX(time) , gridScroll.getScrollY());
    }

    /**
     * Steps to the channel before currentChannel and plays it; nothing happens at the first
     * channel or before any channel was played. Bound to D-pad down while the guide is hidden.
     */
    private void playPreviousChannel() {
        if (currentChannel != null && currentChannel.getPrevious() != null) {
            currentChannel = currentChannel.getPrevious();
            FullScreenVideoActivity.showPlayback(this , currentChannel);
        }
    }

    /**
     * Steps to the channel after currentChannel and plays it; bound to D-pad up while the guide is
     * hidden.
     */
    private void playNextChannel() {
        if (currentChannel != null && currentChannel.getNext() != null) {
            currentChannel = currentChannel.getNext();
            FullScreenVideoActivity.showPlayback(this , currentChannel);
        }
    }

    /**
     * Fetches the category list and stores it. Then, on the UI thread, it selects the category
     * whose id equals the saved user_cat preference, or 9 when none is saved, by calling
     * onSelected. If no category has that id, no guide loads; the saved value must parse as an
     * integer.
     */
    private void loadCategories() {
        Request request = new Request.Builder()
                .url(VadersAPI.getCategoriesUrl(getApplicationContext()))
                .build();
        HttpUtils.createHttpClient(this).newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    final List<TvCategory> categoryList = TvCategory.fromJson(jsonObject);
                    EpgActivity2.this.categories = categoryList;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            int prefCatId = Integer.parseInt(
                                    userManager.getStringPreference("user_cat", "9"));

                            for (int i = 0; i < categoryList.size(); i++) {
                                TvCategory category = categoryList.get(i);
                                if (category.getId() == prefCatId) {
                                    onSelected(category);
                                    break;
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionHandler.showError(EpgActivity2.this, "Server Error", "The server returned a bad response. Please try again.");
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                // Without categories no guide can load, so a network failure shows a toast and
                // closes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Could not load EPG data. Try again later", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });
    }

    //Setup focus neighbors of Program Views for D-Pad Navigation
    private void linkFocusNeighbors() {
        // Left and right point at each card's neighbors in its row. Up and down point at the card
        // in the row above or below that holds this card's midpoint, its start plus half its
        // duration: a card from 20:00 to 21:00 links to what is on the neighboring channel at
        // 20:30. The up link is set only for a card with a left neighbor and the down link only
        // for one with a right neighbor.
        for (int i = 0; i < programRows.getChildCount(); i++) {
            // Row i maps to channels.get(i) because buildGrid adds rows in channel order.
            TvChannel previousChannel = (i-1) >= 0 ? channels.get(i-1) : null;
            TvChannel nextChannel = (i+1) < channels.size() ? channels.get(i + 1) : null;

            ViewGroup programTrack = (ViewGroup) programRows.getChildAt(i);

            for (int j = 0; j < programTrack.getChildCount(); j++) {
                ViewGroup child = (ViewGroup)programTrack.getChildAt(j);

                // getChildAt gives null at -1 and past the end, so the first card gets no left
                // link and the last card no right link.
                ViewGroup previous = (ViewGroup)programTrack.getChildAt(j - 1);
                ViewGroup next = (ViewGroup)programTrack.getChildAt(j + 1);

                TvProgram program = (TvProgram) child.getTag();


                if (previous != null) {
                    child.setNextFocusLeftId(previous.getId());

                    if (previousChannel != null) {

                        TvProgram p = previousChannel.getProgramAt(
                                new DateTime(program.getStartMillis() + program.getDurationMillis() / 2));

                        if (p != null) {
                            int ppIndex = previousChannel.indexOfProgram(p);

                            if (ppIndex >= 0) {
                                // The neighbor card is found by tag, so a program that buildGrid
                                // filtered out has no view and leaves no link.
                                ViewGroup pp = (ViewGroup) programRows.getChildAt(i - 1).findViewWithTag(p);
                                if (pp != null) child.setNextFocusUpId(pp.getId());
                            }
                        }
                    }
                }

                if (next != null) {

                    child.setNextFocusRightId(next.getId());


                    if (nextChannel != null) {

                        TvProgram p = nextChannel.getProgramAt(
                                new DateTime(program.getStartMillis() + program.getDurationMillis() / 2));

                        if (p != null) {
                            int npIndex = nextChannel.indexOfProgram(p);

                            if (npIndex >= 0) {
                                ViewGroup np = (ViewGroup) programRows.getChildAt(i + 1).findViewWithTag(p);
                                if (np != null) child.setNextFocusDownId(np.getId());
                            }
                        }

                    }

                }



            }

        }

    }

    /**
     * Moves the now-line to the current time on the timeToX scale and stretches it over all
     * channel rows, e.g. 40 rows of 100 px give 4000 px.
     */
    private void updateNowIndicator() {
        DateTime now = DateTime.now();
        int x = timeToX(now);

        nowIndicator.setX(x);
        int height = (int) (rowHeight * channels.size());
        nowIndicator.setMinHeight(height);
        nowIndicator.getLayoutParams().height = height;
    }

    /**
     * The guide counts as shown only when the panel is VISIBLE; INVISIBLE counts as hidden.
     */
    private boolean isGuideVisible() {return panelLayout.getVisibility() == View.VISIBLE;}

    private int nextViewId() {
        return idCounter.incrementAndGet();
    }


    /**
     * Loads the EPG for one category: hides the guide, starts the spinner, sets the window and
     * requests programs between startTime and endTime in UTC. At 15:20 the window runs from 03:00
     * today to midnight two days ahead, 45 hours or 90 slots.
     */
    @Override
    public void onSelected(TvCategory category) {
        // Model 1 labels the spinner with the category name; model 0 is the one the thread
        // animates.
        progressView.getModels().get(1).setTitle(category.getName());
        hideGuide();
        // Animates the spinner until the EPG request sets loading to false, on success or on
        // error. Interrupts do not end the loop. The flag is set before the thread starts, so an
        // answer that comes first is not overwritten.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each 10 ms step sets model 0 to 101 - 2000/result: 1 at step 20, 51 at step 40,
                // and 91 at step 200, about two seconds in; after loading ends it is set to 100.
                float increment = 1.0f;
                while (loading) {
                    final float result = increment++;
                    updateProgress(0, (long) (1 - (100.0f / (result/20)) + 100.0f));


                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {}

                }


                updateProgress(0 , 100);


            }
        }).start();

        progressView.setVisibility(View.VISIBLE);

        // startTime is 12 hours back, cut to the whole hour; endTime is midnight two days ahead.
        startTime = DateTime.now().minusHours(12).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        endTime = DateTime.now().plusDays(2).withTimeAtStartOfDay();

        Request request = new Request.Builder()
                .url(VadersAPI.getEpgChannelsUrl(getApplicationContext(), category.getId(),
                        startTime.withZone(DateTimeZone.UTC), endTime.withZone(DateTimeZone.UTC)))
                .build();
        HttpUtils.createHttpClient(this).newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try {
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    final List<TvChannel> channelList = TvChannel.fromJsonArray(jsonArray);
                    // Channels are stored and the spinner stopped before the grid is built;
                    // buildGrid then runs on its own thread.
                    channels = channelList;
                    loading = false;
                    // The guide's views and animation belong to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showGuide();
                        }
                    });
                    final Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            buildGrid(channelList, startTime, endTime);
                        }
                    });
                    t.start();
                } catch (JSONException e) {
                    // A body that does not parse is passed to onFailure as an IOException, the
                    // callback OkHttp uses for a network failure.
                    onFailure(call, new IOException());
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                // Stops the spinner thread and hides the spinner when the request fails; the
                // error itself is shown by VadersAPICallBack.onFailure.
                loading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * A value of -1 means no change, as does any number before the channels have loaded. Typed
     * numbers are 1-based, matching the row labels; numbers past the end go to the last channel,
     * and 0 plays nothing.
     */
    @Override
    public void changeChannel(int to) {
        channelChangeFragment = ChannelChangeFragment.newInstance(this);
        if(to != -1 && channels != null) {
            int toChannel = to - 1;
            // With 40 channels, typing 57 is clamped to row 39; typing 5 gives row 4 and scrolls
            // down four rows.
            if(toChannel > channels.size() -1) toChannel = channels.size() -1;

            ViewGroup targetView = findProgramView(toChannel, DateTime.now());
            // The vertical scroller is the ScrollView around the channel column and the grid.
            ((View) gridScroll.getParent().getParent()).scrollTo(0, (int) getResources().getDimension(R.dimen.channel_row_height) * toChannel);
            if (targetView != null) targetView.requestFocus();

            // Plays the channel only while the guide is hidden; with the guide shown, the row is
            // only scrolled to and focused.
            if (!isGuideVisible() && toChannel >= 0 && toChannel < channels.size()) FullScreenVideoActivity.showPlayback(this , channels.get(toChannel));

        }
    }

    /**
     * Lists names in the stored order, so which indexes categories directly. A pick is saved as
     * user_cat and the activity is recreated, and loadCategories in the new onCreate then selects
     * it; the pick is ignored while programRows holds one row or fewer.
     */
    public void showCategoryDialog() {
        if (categories == null) return;
        List<String> catNameList = new ArrayList<>();
        for (TvCategory category : categories) catNameList.add(category.getName());
        AlertDialog.Builder categoryDialog = new AlertDialog.Builder(this);
        categoryDialog.setTitle("Categories").setItems(
                catNameList.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (programRows.getChildCount() > 1) {
                                    userManager.putStringPreference("user_cat", "" + categories.get(which).getId());
                                    recreate();
                                }

                            }
                        });

                    }
                }
        );
        categoryDialog.create().show();

    }

    /**
     * Fades the panel in. The layout changes run at animation start, so the video shrinks to the
     * area left of splitGuideline at full overlay height, filled rather than fitted, while the
     * panel appears.
     */
    public void showGuide() {
        Animation a = AnimationUtils.loadAnimation(SplashActivity.getAppContext(), android.R.anim.fade_in);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


                FrameLayout.LayoutParams videoFrameParams =
                        (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                videoFrameParams.height = overlayLayout.getHeight();
                videoFrameParams.width = splitGuideline.getLeft();
                videoFrame.setLayoutParams(videoFrameParams);
                videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                panelLayout.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);


                progressView.setVisibility(View.GONE);

                // Gravity is changed on the params object already set above.
                videoFrameParams.gravity = Gravity.START | Gravity.TOP;

                scrollToTime(DateTime.now().minusMinutes(30));
                updateNowIndicator();

                // Focuses the program on air in currentChannel's row; an index of 0, or -1 when
                // there is no channel or it is not in this category, leaves focus unchanged.
                int curChIndex = channels.indexOf(currentChannel);
                if (curChIndex > 0) {

                    View targetView = findProgramView(curChIndex, DateTime.now());
                    if (targetView != null) {

                        targetView.requestFocus();
                    }
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        panelLayout.startAnimation(a);
    }

    /**
     * Fades the panel out. Only when the fade ends does the video return to full screen, centered
     * and fitted, and the panel and overlay become GONE; until then isGuideVisible stays true.
     */
    public void hideGuide() {
        Animation a = AnimationUtils.loadAnimation(SplashActivity.getAppContext(), android.R.anim.fade_out);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FrameLayout.LayoutParams videoFrameParams =
                        (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                videoFrameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                videoFrameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                videoFrameParams.gravity = Gravity.CENTER;
                videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                videoFrame.setLayoutParams(videoFrameParams);

                panelLayout.setVisibility(View.GONE);
                overlayLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        panelLayout.startAnimation(a);
    }

    @Override
    public void onBackPressed() {
        // Back shows the guide over playing video and hides it when nothing plays. In the other
        // cases it closes the activity, including when the guide is shown during playback.
        if(!isGuideVisible() && ExoPlayerVideoHandler.getInstance().isPlaying()) {
            showGuide();
        } else  if(isGuideVisible() && !ExoPlayerVideoHandler.getInstance().isPlaying()){
            hideGuide();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg2);

        userManager = new UserManager(getApplicationContext());


        progressView = findViewById(R.id.apv_horizontal);

        // Two arc models: index 0 is the download spinner driven by onSelected, index 1 holds the
        // category name.
        ArrayList<ArcProgressStackView.Model> models = new ArrayList<>();
        models.add(new ArcProgressStackView.Model("Download", 10.0f, getResources().getColor(R.color.bgColor), getResources().getColor(R.color.colorAccent)));
        models.add(new ArcProgressStackView.Model("", 100.0f, getResources().getColor(R.color.bgColor), getResources().getColor(R.color.colorAccent)));

        progressView.setModels(models);


        headerScroll = findViewById(R.id.time_header_scroll);
        // The scroll views are not focusable, so D-pad focus lands on program cards, not their
        // containers.
        headerScroll.setFocusable(false);
        gridScroll = findViewById(R.id.epgScroll);
        gridScroll.setFocusable(false);


        panelLayout = findViewById(R.id.epg_panel);
        overlayLayout = findViewById(R.id.dataOverlay);

        nowIndicator = findViewById(R.id.now_indicator);

        programTitle = findViewById(R.id.program_title);
        programDescription = findViewById(R.id.program_desc);
        programTime = findViewById(R.id.program_time);


        videoFrame = findViewById(R.id.exo_content_frame);
        splitGuideline = findViewById(R.id.dataOverlayGL);

        slotWidth = getResources().getDimensionPixelSize(R.dimen.epg_slot_width);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.channel_row_height);


        // Keeps the header's x scroll equal to the grid's, so labels stay above their slots.
        gridScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                headerScroll.scrollTo(gridScroll.getScrollX(), 0);
            }
        });
        gridScroll.setEnabled(false);


        channelColumn = findViewById(R.id.channeLinearLayout);
        programRows = findViewById(R.id.programsLinearLayout);

        timeHeaderLayout = findViewById(R.id.time_header);




         nowUpdater = new Runnable() {
            @Override
            public void run() {
                // Posts to the UI thread itself, so it can run from any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNowIndicator();
                    }
                });
            }
        };




        // Starts the load chain: categories first, then onSelected for the saved category.
        loadCategories();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each digit is appended to the text read from the fragment and stored back in its TYPED
        // argument; the dialog is shown if it is not already added, and the key is consumed.
        if(KeyCodeUtils.isNumericKey(keyCode)){
            Bundle savedInput;
            if(channelChangeFragment.getArguments() == null) savedInput = new Bundle();
            else savedInput = channelChangeFragment.getArguments();
            savedInput.putString("TYPED", channelChangeFragment.getTypedText() + (char) event.getUnicodeChar());
            channelChangeFragment.setArguments(savedInput);
            if(!channelChangeFragment.isAdded()) channelChangeFragment.show(getSupportFragmentManager(), "");
            return true;
        }else  if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_E)) {
            // E toggles the guide; INVISIBLE counts as hidden here too.
            if (panelLayout.getVisibility() != View.GONE && panelLayout.getVisibility() != View.INVISIBLE) hideGuide();
            else showGuide();
        } else if (KeyCodeUtils.isStopKey(keyCode, event)) {
            if(ExoPlayerVideoHandler.getInstance().isPlaying()) {
                ExoPlayerVideoHandler.getInstance().stopPlayback();
                showGuide();
            }
        } else if (KeyCodeUtils.isDpadLeft(keyCode, event) && !isGuideVisible()
                || (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_C))
                || (KeyCodeUtils.isMenuKey(keyCode, event))) {
                // Reached on D-pad left with the guide hidden, or on C or Menu at any time; &&
                // binds tighter than ||.
                showCategoryDialog();

        } else if (KeyCodeUtils.isDpadRight(keyCode, event)) {
                if(!isGuideVisible())showGuide();
        } else if (KeyCodeUtils.isDpadDown(keyCode, event) && !isGuideVisible()) {
            playPreviousChannel();
        } else if (KeyCodeUtils.isDpadUp(keyCode, event) && !isGuideVisible()) {
            playNextChannel();
        } else if ((KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_DPAD_CENTER)
                        || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_ENTER))
                && !isGuideVisible() && ExoPlayerVideoHandler.getInstance().isPlaying()) {
            // Enter or center while video plays with the guide hidden toggles the player overlay.
            FrameLayout overlay = findViewById(R.id.exo_overlay);
            if (overlay.getVisibility() == View.VISIBLE) overlay.setVisibility(View.GONE);
            else overlay.setVisibility(View.VISIBLE);
        }

        // Every key except a digit also goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        // Cancels a pending now-line update while the activity is paused.
        handler.removeCallbacks(nowUpdater);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Schedules one now-line update a minute after resuming.
        handler.postDelayed(nowUpdater , 60 * 1000);
        super.onResume();
    }
}
