/*
 * Shows a TV program guide: the category list is fetched over HTTP on creation and placed in a
 * side drawer, and the category whose id matches the stored "user_cat" preference is selected
 * automatically. Selecting a category fetches its channels with their programs and builds the
 * guide view from them on the UI thread. A click on a program either starts full-screen playback
 * or, for a program whose time has passed, opens a catch-up dialog. Key presses toggle the guide
 * and the drawer, change channels and stop playback. Network callbacks run off the UI thread and
 * post all view work back through runOnUiThread.
 */
package tv.iptv.stream.epg.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tv.iptv.stream.R;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.epg.activity.listener.EPGClickListener;
import tv.iptv.stream.epg.activity.listener.OnEPGLoaded;
import tv.iptv.stream.epg.activity.listener.OnSelected;
import tv.iptv.stream.epg.activity.model.EPGData;
import tv.iptv.stream.livetv.adapter.TvCategoryListRecyclerViewAdapter;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.PlayerType;
import tv.iptv.stream.player.PlayerUtil;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.KeyCodeUtils;
import tv.iptv.stream.utils.SimpleDividerItemDecoration;

public class EpgActivity extends VaderActivity implements OnSelected<TvCategory> {
    public RecyclerView recyclerView;
    public DrawerLayout drawerLayout;
    /**
     * Stays null until populateEpg runs for the first loaded category, so onBackPressed and
     * onKeyDown check it before use.
     */
    public EPG epg;
    private ProgressBar progressBar;
    private RelativeLayout epgLayout;
    private TextView currentEventTextView;
    private TextView currentEventDescTextView;
    private TextView currentEventTimeTextView;
    private TextView clockTextView;
    /**
     * Twelve-hour clock with AM/PM marker in the device locale, so 14:05 is shown as "02:05 PM".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    /**
     * Source of the "default_player" and "user_cat" preferences read when playing catch-up and
     * choosing the first category.
     */
    private UserManager userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        drawerLayout = findViewById(R.id.drawer_layout);
        recyclerView = findViewById(R.id.tv_category_list);
        progressBar = findViewById(R.id.loading_progress);
        userManager = new UserManager(getApplicationContext());
        // Must come after the progressBar lookup, because loadCategories shows the spinner
        // immediately.
        loadCategories();
    }


    /**
     * Runs on the UI thread after a category's channels arrive and rewires the same guide view
     * each time, replacing its listeners and data. The map is keyed by channel, so channels that
     * compare equal collapse into one entry.
     */
    private void populateEpg(final List<TvChannel> channels) {
        HashMap<TvChannel, List<TvProgram>> channelEvents = Maps.newHashMap();
        for (TvChannel channel : channels) {
            channelEvents.put(channel, channel.getPrograms());
        }

        // Shown while the guide lays out; the loaded listener hides it again in onLoaded.
        progressBar.setVisibility(View.VISIBLE);
        epg = findViewById(R.id.epg);
        epg.setEpgLayout(findViewById(R.id.epg_layout));
        epg.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onProgramClick(int channelIndex, int programIndex, final TvProgram tvProgram) {
                epg.selectProgram(tvProgram, true);
                updateClock();
                TvChannel tvChannel = channels.get(channelIndex);
                // A program that is upcoming, or whose time range does not lie before the current
                // UTC instant, plays directly. Only a program that has already ended falls to the
                // catch-up dialog below.
                if(tvProgram.isUpcoming() || !tvProgram.getTimeRange().isBefore(DateTime.now(DateTimeZone.UTC))){
                    FullScreenVideoActivity.showPlayback(EpgActivity.this, tvProgram);
                    epg.hide();
                }else{
                    // Takes three listeners in order: the first plays the program as catch-up with
                    // the preferred player, the second does nothing, and the third plays the
                    // program's live streamable instead.
                    VideoPlaybackFragment.showCatchupDialog(EpgActivity.this, tvProgram, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // valueOf needs the stored text to match a PlayerType constant name
                            // exactly, or it throws IllegalArgumentException; with no stored value
                            // the exoplayer name is used.
                            PlayerType type = PlayerType.valueOf(userManager.getStringPreference("default_player",PlayerType.exoplayer.name()));

                            // The in-app player takes over the screen, so the guide is hidden; any
                            // other player type is handed to PlayerUtil and the guide is left as
                            // it is.
                            if(type.equals(PlayerType.exoplayer)){
                                FullScreenVideoActivity.showPlayback(EpgActivity.this,tvProgram);
                                epg.hide();
                            }else{
                                PlayerUtil.playMedia(EpgActivity.this,type,tvProgram,userManager);
                            }

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FullScreenVideoActivity.showPlayback(EpgActivity.this,tvProgram.getStreamable());
                        }
                    });
                }
            }

        });
        epg.setLoadedListener(new OnEPGLoaded() {
            @Override
            public void onLoaded() {
                progressBar.setVisibility(View.INVISIBLE);
                epg.show();
            }

            @Override
            public void onLoadFailed() {
                Toast.makeText(EpgActivity.this, "Failed to load EPG events. Please try another category.", Toast.LENGTH_LONG).show();
                // The no-argument Handler posts to the looper of the thread that creates it; the
                // one-second delay lets the toast show before the guide is hidden and the drawer
                // opens so another category can be chosen.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                epg.hide();
                                drawerLayout.openDrawer(recyclerView);
                            }
                        });
                    }
                }, 1000);
            }
        });

        // The guide is given the text views it fills with the selected event's title, time and
        // description.
        epgLayout = findViewById(R.id.epg_layout);
        clockTextView = findViewById(R.id.epg_clock);
        currentEventTextView = findViewById(R.id.current_task_title);
        currentEventDescTextView = findViewById(R.id.current_task_desc);
        currentEventTimeTextView = findViewById(R.id.current_task_time);
        epg.setCurrentEventTextView(currentEventTextView);
        epg.setCurrentEventTimeTextView(currentEventTimeTextView);
        epg.setCurrentEventDescTextView(currentEventDescTextView);
        // Must follow the clockTextView lookup, or updateClock dereferences a null view.
        updateClock();
        epg.setEPGData(new EPGData(channelEvents));
        // Data has to be set before refresh, which lays out the guide and later reports through
        // the loaded listener.
        epg.refresh(null, true);
    }

    /**
     * Runs once from onCreate. The request is enqueued, so parsing happens on an OkHttp worker
     * thread and only the view updates are posted to the UI thread.
     */
    private void loadCategories() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient httpClient = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getCategoriesUrl(getApplicationContext())).build();
        httpClient.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject contentObject = new JSONObject(response.body().string());
                    final List<TvCategory> categories = TvCategory.fromJson(contentObject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(new TvCategoryListRecyclerViewAdapter(EpgActivity.this, categories, EpgActivity.this));
                            // Adds one divider decoration per successful load; since this method
                            // runs only once, one divider set is added.
                            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(EpgActivity.this));
                            progressBar.setVisibility(View.INVISIBLE);
                            // Stored as text, with "9" as the default category id;
                            // Integer.parseInt throws NumberFormatException if the stored value is
                            // not a number.
                            int preferredCategory =  Integer.parseInt(userManager.getStringPreference("user_cat","9"));
                            // Selects the first category with the preferred id and scrolls the
                            // drawer to it; if none matches, nothing is selected and no guide is
                            // built until the user picks a category.
                            for(int i = 0; i < categories.size();i++){
                                TvCategory category = categories.get(i);
                                if(category.getId() == preferredCategory){
                                    onSelected(category);
                                    recyclerView.getLayoutManager().scrollToPosition(i);
                                    break;
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is passed to onFailure as an IOException, the same entry used
                    // for network errors.
                    onFailure(call, new IOException());
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // On error only the spinner is hidden; the drawer stays empty.
                            progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

    }

    /**
     * Called when the guide is built and on each program click; nothing repeats it on a timer, so
     * it shows the time of the last such call.
     */
    private void updateClock() {
        Date now = new Date();
        clockTextView.setText(timeFormat.format(now));
    }

    @Override
    public void onSelected(TvCategory item) {
        // The window spans two whole UTC days: at 15:30 UTC, from is today 00:00 UTC and to is
        // 00:00 UTC two days later, covering today and tomorrow.
        DateTime dateTime = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();
        DateTime toDate = DateTime.now(DateTimeZone.UTC).plusDays(2).withTimeAtStartOfDay();
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient httpClient = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getEpgChannelsUrl(getApplicationContext(), item.getId(),
                        dateTime, toDate)).build();
        // Each selection sends a new request, and each successful response rebuilds the guide
        // through populateEpg.
        httpClient.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, final Response response) throws IOException {
                try {
                    final List<TvChannel> channels = TvChannel.fromJsonArray(new JSONArray(response.body()
                            .string()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateEpg(channels);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors go down the same failure path as network errors, so the spinner
                    // is hidden and the guide is left unchanged.
                    onFailure(call, new IOException());
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back hides the guide only while it is showing over active playback; in every other case
        // the activity finishes.
        if (epg != null && epg.isShowing() && ExoPlayerVideoHandler.getInstance().isPlaying()) {
            epg.hide();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The guide is only created once a category's channels have loaded
        if (epg == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Taken from the current guide data; the channel-change and Enter branches below require
        // it to be non-null.
        List<TvChannel> channels = epg.getEpgData().getChannels();
        // E toggles the guide, treating both GONE and INVISIBLE as hidden.
        if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_E)) {
            if (epg.getVisibility() == View.GONE || epg.getVisibility() == View.INVISIBLE) {
                epg.show();
            } else {
                epg.hide();
            }
        } else if (KeyCodeUtils.isStopKey(keyCode, event)) {
            // Stop acts only while the player is playing, and then brings the guide back.
            if (ExoPlayerVideoHandler.getInstance().isPlaying()) {
                ExoPlayerVideoHandler.getInstance().stopPlayback();
                if(epg != null){
                    epg.show();
                }
            }
        } else if (KeyCodeUtils.isMenuKey(keyCode, event) || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_C)) {
            // Menu or C toggles the drawer and moves focus to whichever view becomes active.
            if (drawerLayout.isDrawerOpen(recyclerView)) {
                drawerLayout.closeDrawer(recyclerView);
                epg.requestFocus();
            } else {
                drawerLayout.openDrawer(recyclerView);
                recyclerView.requestFocus();
            }
        } else if (KeyCodeUtils.isDpadDown(keyCode, event) && channels != null && !epg
                .isShowing() &&
                !drawerLayout.isDrawerOpen(recyclerView)) {
            // Down with the guide hidden and the drawer closed switches playback to the next
            // channel; a null result leaves playback unchanged.
            TvChannel channel = epg.nextChannel();
            if (channel != null) {
                FullScreenVideoActivity.showPlayback(EpgActivity.this,channel);
            }
        } else if (KeyCodeUtils.isDpadUp(keyCode, event) && channels != null && !epg.isShowing() && !drawerLayout.isDrawerOpen
                (recyclerView)) {
            // Up mirrors the Down case with the previous channel.
            TvChannel channel = epg.previousChannel();
            if (channel != null) {
                FullScreenVideoActivity.showPlayback(EpgActivity.this,channel);
            }
        } else if (KeyCodeUtils.isDpadLeft(keyCode, event)) {
            // Left toggles the drawer only while the guide is hidden.
            if (!epg.isShowing()) {
                if (drawerLayout.isDrawerOpen(recyclerView)) {
                    drawerLayout.closeDrawer(recyclerView);
                    epg.requestFocus();
                } else {
                    drawerLayout.openDrawer(recyclerView);
                    recyclerView.requestFocus();
                }
            }
        } else if (KeyCodeUtils.isDpadRight(keyCode, event)) {
            if (!epg.isShowing()) {
                epg.show();
            }
        } else if((KeyCodeUtils.isSameKeyCode(keyCode,KeyEvent.KEYCODE_DPAD_CENTER) || KeyCodeUtils.isSameKeyCode(keyCode,KeyEvent.KEYCODE_ENTER))
                && !drawerLayout.isDrawerOpen(recyclerView)){
            if (channels != null && !epg.isShowing()) {
                if(ExoPlayerVideoHandler.getInstance().isPlaying()){
                    FrameLayout custom = findViewById(R.id.exo_overlay);
                    if(custom.getVisibility()  == View.VISIBLE){
                        custom.setVisibility(View.GONE);
                    }else{
                        custom.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Every branch falls through here, so the event always also goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
