/*
 * Runs the match center: a drawer of categories, a list of scheduled events and full-screen
 * playback. onCreate registers this activity as the shared player's listener and loads the
 * categories. When they arrive they fill the drawer and then load the schedule for id -1.
 * loadSchedule replaces the shared schedule field and fades the list in; 300 ms after the fade
 * starts, the list scrolls to the current event or to the one chosen last. Choosing an event plays
 * its only stream or asks which one; D-pad left and right move between the drawer and the list,
 * and the stop key ends playback. Network callbacks run off the UI thread and post every view
 * change with runOnUiThread.
 */
package tv.iptv.stream.matchcenter.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import tv.iptv.stream.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.matchcenter.adapter.McCategoryListRecyclerViewAdapter;
import tv.iptv.stream.matchcenter.adapter.McScheduleListRecyclerViewAdapter;
import tv.iptv.stream.matchcenter.model.McCategory;
import tv.iptv.stream.matchcenter.model.McScheduleItem;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.player.listener.PlayerListener;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.KeyCodeUtils;
import tv.iptv.stream.utils.WrappedScrollView;

public class MatchCenterActivity extends VaderActivity implements PlayerListener {
    private WrappedScrollView categoryList;
    private WrappedScrollView scheduleList;
    private DrawerLayout drawerLayout;
    /**
     * -1 until an event is chosen. It is reset on every schedule load, so the scroll lands on the
     * current event rather than on a position from the previous list.
     */
    private int selectedIndex = -1;
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private UserManager userManager;
    /**
     * Written on the network thread in loadSchedule and read on the UI thread by the posted
     * runnable and by scrollToCurrentEvent.
     */
    List<McScheduleItem> schedule;

    /**
     * The list is hidden first, then the item and the stream stored under the chosen name go to
     * FullScreenVideoActivity.
     */
    private void playStream(McScheduleItem scheduleItem, String streamName) {
        hideScheduleList();
        FullScreenVideoActivity.showPlaybackWithId(this, scheduleItem,
                scheduleItem.getStreams().get(streamName));
    }

    private void scrollToCurrentEvent() {
        // Nothing to scroll to before a schedule has loaded.
        if (schedule == null) return;
        // An index of 0 counts as "nothing chosen", so after picking the first event the list
        // scrolls by time instead.
        if (selectedIndex <= 0) {
            for (int i = 0; i < schedule.size(); i++) {
                McScheduleItem scheduleItem = schedule.get(i);
                DateTime startTime = new DateTime(scheduleItem.getStartTime());
                // The first event that starts after now (UTC) or is marked live is taken. If none
                // qualifies, nothing scrolls or takes focus.
                if (startTime.isAfter(DateTime.now(DateTimeZone.UTC)) ||
                        schedule.get(i).isLive()) {
                    Log.d("MC", schedule.get(i).getDisplayName());
                    // Scrolls three rows past the match when at least four more rows follow, so a
                    // few coming events are visible while focus stays on row i. Example: with 10
                    // items, i = 2 scrolls to 5; i = 7 scrolls to 7, because 11 is not below 10.
                    scheduleList.scrollToPosition(i + 4 < schedule.size() ? i + 3 : i);
                    scheduleList.requestFocusAt(i);
                    break;
                }
            }
        } else {
            scheduleList.smoothScrollToPosition(selectedIndex);
            scheduleList.requestFocusAt(selectedIndex);
        }
    }

    /**
     * Shows the spinner and fetches the category list. On success the drawer adapter is set, the
     * spinner is hidden and the full schedule is requested with -1. A bad body shows an error
     * dialog instead.
     */
    private void loadCategories() {
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request.Builder requestBuilder =
                new Request.Builder().url(VadersAPI.getMcCategoriesUrl(getApplicationContext()));
        client.newCall(requestBuilder.build())
                .enqueue(new VadersAPICallBack(this) {
                    public void handleResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read and parsed on the callback thread; only the
                            // finished list is handed to the UI thread.
                            final List<McCategory> categories =
                                    McCategory.fromJsonArray(new JSONArray(response.body().string()));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    categoryList.setAdapter(new McCategoryListRecyclerViewAdapter(
                                            MatchCenterActivity.this, categories));
                                    progressBar.setVisibility(View.GONE);
                                    loadSchedule(-1);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ExceptionHandler.showError(MatchCenterActivity.this, "Server Error",
                                    "The server returned a bad response. Please try again.");
                        }
                    }

                    public void handleError(Call call, IOException e) {
                        Log.d("MatchCenter: ", "Failed to retrieve MC Categories");
                        // The error dialog comes from VadersAPICallBack.onFailure.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Remembers the position so the list can return to it. A single stream plays at once with no
     * dialog. Otherwise the stream names are offered in the map's key order, and with no streams
     * the dialog opens with an empty list.
     */
    public void chooseStream(final McScheduleItem scheduleItem, int position) {
        selectedIndex = position;

        if (scheduleItem.getStreams().size() == 1) {
            Iterator<String> iterator = scheduleItem.getStreams().keySet().iterator();
            String streamName = iterator.next();
            playStream(scheduleItem, streamName);
            return;
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_stream);
        builder.setTitle("Select a stream");
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        adapter.addAll(scheduleItem.getStreams().keySet());
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String streamName = adapter.getItem(which);
                playStream(scheduleItem, streamName);
            }
        });

        builder.show();
    }

    @Override
    public void onPlayerError(ExoPlayerVideoHandler v, ExoPlaybackException e) {
        // Only errors caused by a NullPointerException bring the list and the artwork back; all
        // other player errors are left unhandled here.
        if (e.getCause() instanceof NullPointerException) {
            showScheduleList();
            findViewById(R.id.exo_artwork).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the remembered selection and fetches the schedule for categoryId. The mc_show_ended
     * preference (default true) is passed to the parser. An empty result only shows a toast and
     * leaves the drawer and the current list as they are.
     */
    public void loadSchedule(int categoryId) {
        selectedIndex = -1;
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request.Builder requestBuilder =
                new Request.Builder().url(VadersAPI.getMcScheduleUrl(getApplicationContext(),
                        categoryId));

        client.newCall(requestBuilder.build())
                .enqueue(new VadersAPICallBack(this) {
                    public void handleResponse(Call call, Response response) throws IOException {
                        try {
                            schedule = McScheduleItem.fromJsonArray(
                                    new JSONArray(response.body().string()),
                                    userManager.getBooleanPreference("mc_show_ended", true));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!schedule.isEmpty()) {
                                        scheduleList.setAdapter(
                                                new McScheduleListRecyclerViewAdapter(
                                                        MatchCenterActivity.this, schedule));
                                        // Closing the drawer before showing the list lets the list
                                        // be focused by scrollToCurrentEvent.
                                        drawerLayout.closeDrawer(categoryList);
                                        showScheduleList();
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        Toast.makeText(MatchCenterActivity.this,
                                                "No events available.", Toast.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ExceptionHandler.showError(MatchCenterActivity.this, "Server Error",
                                    "The server returned a bad response. Please try again.");
                        }
                    }

                    public void handleError(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * The list becomes visible and focusable when the fade starts, so the fade can be seen. The
     * scroll is posted 300 ms later, after the new adapter has been set.
     */
    public void showScheduleList() {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                scheduleList.setVisibility(View.VISIBLE);
                scheduleList.setFocusable(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scrollToCurrentEvent();
                            }
                        });
                    }
                }, 300);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scheduleList.startAnimation(anim);
    }

    /**
     * The view is set to GONE only when the fade ends, so a visibility check made during the fade
     * still sees VISIBLE.
     */
    public void hideScheduleList() {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scheduleList.startAnimation(anim);
    }

    @Override
    public void onBackPressed() {
        // While a stream plays and the list covers it, back only hides the list to show the
        // player; in every other case it leaves the screen.
        if (scheduleList.getVisibility() == View.VISIBLE &&
                ExoPlayerVideoHandler.getInstance().isPlaying()) {
            hideScheduleList();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_center);
        scheduleList = findViewById(R.id.mc_schedule);
        drawerLayout = findViewById(R.id.mc_drawer);
        categoryList = findViewById(R.id.mc_categories);
        progressBar = findViewById(R.id.mc_progress);
        userManager = new UserManager(getApplicationContext());

        // Registers on the shared player singleton, so its error callbacks reach onPlayerError
        // here.
        ExoPlayerVideoHandler.getInstance().setPlayerListener(this);
        loadCategories();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With the drawer open, left closes it if something is playing or the list is showing, and
        // otherwise leaves the screen. If the drawer is only partly visible it is focused; if it
        // is closed it is opened and focused.
        if (KeyCodeUtils.isDpadLeft(keyCode, event)) {
            if (drawerLayout.isDrawerOpen(categoryList)) {
                if (ExoPlayerVideoHandler.getInstance().isPlaying()) {
                    drawerLayout.closeDrawer(categoryList);
                } else if (scheduleList.getVisibility() == View.VISIBLE) {
                    drawerLayout.closeDrawer(categoryList);
                } else {
                    finish();
                }
            } else if (drawerLayout.isDrawerVisible(categoryList)) {
                categoryList.requestFocus();
            } else {
                drawerLayout.openDrawer(categoryList);
                categoryList.requestFocus();
            }
        } else if (KeyCodeUtils.isDpadRight(keyCode, event) &&
                !drawerLayout.isDrawerOpen(categoryList)) {
            // Right works only while the drawer is closed and toggles the schedule list.
            if (scheduleList.getVisibility() == View.GONE) {
                showScheduleList();
            } else {
                hideScheduleList();
            }
        } else if (KeyCodeUtils.isStopKey(keyCode, event)) {
            // Stops playback and shows the list again so another event can be chosen.
            ExoPlayerVideoHandler.getInstance().stopPlayback();
            showScheduleList();
        }
        // Always forwarded to super, so the keys handled above also get their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
