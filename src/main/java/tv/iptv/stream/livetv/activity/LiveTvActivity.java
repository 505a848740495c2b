/*
 * Runs the live TV screen: a player view with two side drawers, one listing categories and one
 * listing the channels of the chosen category. Startup fetches the categories, picks the one saved
 * under "user_cat" and fetches its channels. That response fills the channel drawer and the
 * channels list, which D-pad Up/Down and typed channel numbers index into. While the activity is
 * resumed, refreshRunnable refetches the same category every ten minutes without moving the
 * drawers or showing the spinner. Keys are routed through onKeyDown and handleKeyEvent, touches
 * through the gesture callbacks, and ChannelChangeFragment reports typed numbers back through
 * changeChannel.
 */
package tv.iptv.stream.livetv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import tv.iptv.stream.R;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.adapter.TvCategoryListRecyclerViewAdapter;
import tv.iptv.stream.livetv.adapter.TvChannelListRecyclerViewAdapter;
import tv.iptv.stream.livetv.fragment.ChannelChangeFragment;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.player.listener.PlayerListener;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.KeyCodeUtils;
import tv.iptv.stream.utils.WrappedScrollView;

public class LiveTvActivity extends VaderActivity implements GestureDetector.OnGestureListener, ChannelChangeFragment.OnChannelChangeListener, PlayerListener {
    /**
     * Channels from the last applied channel load. This is null until a load arrives, which is why
     * Up and Down check it before indexing.
     */
    private List<TvChannel> channels;
    public DrawerLayout drawerLayout;
    public WrappedScrollView categoryList;
    public WrappedScrollView channelList;
    private SimpleExoPlayerView playerView;
    private ProgressBar progressBar;
    /**
     * Becomes true only when the inflated layout contains darkView, and is passed on to the
     * channel adapter.
     */
    private boolean isTablet;
    /**
     * Position of the channel last reached with Up or Down. A value of -1 means none yet, so the
     * first Down selects position 0.
     */
    private int selectedIndex = -1;
    private GestureDetectorCompat gestureDetector;
    /**
     * Bound to the looper of the thread that creates the activity, which is where refreshRunnable
     * then runs.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable;
    private UserManager userManager;
    /**
     * Dialog that collects typed digits; changeChannel swaps in a new instance after each number.
     */
    private ChannelChangeFragment channelChangeFragment = ChannelChangeFragment.newInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livetv);

        userManager = new UserManager(getApplicationContext());

        // isTablet is only ever set to true here, depending on which layout variant was inflated.
        if (findViewById(R.id.darkView) != null) {
            isTablet = true;
        }

        gestureDetector = new GestureDetectorCompat(getApplicationContext(), this);
        playerView = findViewById(R.id.exo_player_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        categoryList = findViewById(R.id.category_list);
        channelList = findViewById(R.id.channel_list);
        progressBar = findViewById(R.id.overlay_loading_indicator);

        // Reloads the channels of the saved category every ten minutes
        refreshRunnable = new Runnable() {
            @Override
            public void run() {

                // Falls back to "9" when no category is saved; a saved value that is not an
                // integer makes parseInt throw.
                int userCat = Integer.parseInt(userManager.getStringPreference("user_cat", "9"));
                // Passing true keeps the spinner hidden and leaves the drawers where the user put
                // them.
                loadChannels(userCat, true);
                // Reposting itself makes the refresh repeat until onPause removes it.
                handler.postDelayed(this, 600000);
            }
        };

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawer) {
                // When the channel drawer closes while nothing is playing and the category drawer
                // is shut, the category drawer is reopened so a list stays on screen.
                if (drawer == channelList && !ExoPlayerVideoHandler.getInstance().isPlaying() && !drawerLayout.isDrawerOpen(categoryList)) {
                    drawerLayout.openDrawer(categoryList);
                }
                super.onDrawerClosed(drawer);
            }

        });
        // Needed so that onPlayerError below gets called.
        ExoPlayerVideoHandler.getInstance().setPlayerListener(this);

        // Load category list
        loadCategories();

        // Touches on the player view feed the gesture detector, whose tap and fling callbacks
        // control playback.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Fetches a list of TV Categories from the endpoint and populates the list.
     */
    private void loadCategories() {
        // The spinner stays up until the categories arrive or the request fails.
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getCategoriesUrl(getApplicationContext()))
                .build();
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try {

                    // The view changes below go through runOnUiThread, so they run on the main
                    // thread whatever thread delivers this response.
                    JSONObject result = new JSONObject(response.body().string());
                    final List<TvCategory> categories = TvCategory.fromJson(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            categoryList.setAdapter(new TvCategoryListRecyclerViewAdapter(LiveTvActivity.this, categories, null));
                            drawerLayout.openDrawer(categoryList);
                            categoryList.requestFocus();
                            progressBar.setVisibility(View.INVISIBLE);

                            int userCat = Integer.parseInt(userManager.getStringPreference("user_cat", "9"));

                            // Finds the saved category by id and loads its channels as a
                            // foreground load, which swaps the drawers. If no id matches, no
                            // channels load and the category drawer stays open.
                            for (int i = 0; i < categories.size(); i++) {

                                TvCategory category = categories.get(i);
                                if (category.getId() == userCat) {
                                    loadChannels(category.getId(), false);
                                    // Redraws the matching row, then scrolls it into view and
                                    // gives it focus.
                                    categoryList.getAdapter().notifyItemChanged(i);
                                    categoryList.getLayoutManager().scrollToPosition(i);
                                    categoryList.requestFocusAt(i);
                                    break;
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionHandler.showError(LiveTvActivity.this, "Server Error", "The server returned a bad response. Please try again.");
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                // A network failure only hides the spinner and leaves the category drawer as it
                // was.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Fetches the channel list for categoryId and shows it in the channel drawer. isFetchRunning
     * marks the silent background refresh, which skips the spinner and the drawer moves.
     */
    public void loadChannels(int categoryId, boolean isFetchRunning) {
        progressBar.setVisibility(isFetchRunning ? View.INVISIBLE : View.VISIBLE);
        OkHttpClient client = HttpUtils.createHttpClient(this);
        final String url = VadersAPI.getEpgChannelsUrl(getApplicationContext(), categoryId, null, null);
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Start time for the log line that reports how long the request took.
        final DateTime startTime = DateTime.now();
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                Log.d("LiveTvActivity", "Status Code: " + response.code() + " URL: " + url);
                // A background refresh applies new data only on status 200, while a foreground
                // load parses the body whatever the status.
                if (response.code() == 200 || !isFetchRunning) {
                    try {

                        final JSONArray result = new JSONArray(response.body().string());
                        final List<TvChannel> channelList = TvChannel.fromJsonArray(result);
                        Log.d("PLAYER", String.format("Took %dms to get API response", DateTime.now().getMillis() - startTime.getMillis()));
                        // Replaced before the adapter is swapped, so the key handlers already
                        // index the new list.
                        channels = channelList;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh adapter is set on every load, including the background
                                // refresh.
                                LiveTvActivity.this.channelList.setAdapter(new TvChannelListRecyclerViewAdapter(LiveTvActivity.this, channelList, isTablet));
                                // Only a foreground load moves the user from the category drawer
                                // to the channel drawer.
                                if (!isFetchRunning) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    drawerLayout.closeDrawer(categoryList);
                                    drawerLayout.openDrawer(LiveTvActivity.this.channelList);
                                    drawerLayout.requestFocus();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ExceptionHandler.showError(LiveTvActivity.this, "Server Error", "The server returned a bad response. Please try again.");
                    }
                } else {
                    // Closing the unused response releases its connection, as OkHttp expects for
                    // every response.
                    response.close();
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner was shown only for a foreground load, so only that case
                        // hides it.
                        if (!isFetchRunning) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down event as consumed, so the player view keeps receiving the
        // rest of the gesture and the tap and fling callbacks can fire.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling in any direction stops playback and opens the channel drawer.
        ExoPlayerVideoHandler.getInstance().stopPlayback();
        drawerLayout.openDrawer(channelList);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls are consumed without any effect.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap toggles between play and pause and briefly shows the overlay.
        ExoPlayerVideoHandler.getInstance().togglePlayback();
        VideoPlaybackFragment.getInstance().showOverlayBriefly();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Digit keys append the key's character to the TYPED argument and show the channel-change
        // dialog if it is not already shown. These keys are consumed without reaching the
        // superclass.
        if (KeyCodeUtils.isNumericKey(keyCode)) {

            Bundle fragmentBundle;
            // Reusing the existing bundle lets digits accumulate; for example, if getTypedText
            // returns "1", pressing 2 stores "12".
            if (channelChangeFragment.getArguments() == null) {
                fragmentBundle = new Bundle();
            } else {
                fragmentBundle = channelChangeFragment.getArguments();
            }

            fragmentBundle.putString("TYPED", channelChangeFragment.getTypedText() + (char) event.getUnicodeChar());
            channelChangeFragment.setArguments(fragmentBundle);

            if (!channelChangeFragment.isAdded()) {
                channelChangeFragment.show(getSupportFragmentManager(), "");
            }
            handled = true;
        } else {
            // Left and Right manage the drawers. While either drawer is open, D is the only other
            // key acted on here, and with both drawers closed the key goes to handleKeyEvent.
            if (KeyCodeUtils.isDpadLeft(keyCode, event)) {
                handleNavigationKey(keyCode, event);
            } else if (KeyCodeUtils.isDpadRight(keyCode, event)) {
                toggleChannelDrawer(keyCode, event);
            } else if (drawerLayout.isDrawerOpen(categoryList) || drawerLayout.isDrawerOpen(channelList)) {
                if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_D)) {
                    VideoPlaybackFragment.getInstance().toggleStats();
                }
            } else {
                handleKeyEvent(keyCode, event);
            }
            // Every non-digit key is still passed to the superclass, and its result is returned.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Method for handling dispatched key events.
     *
     * @param keyCode The keyCode that was sent.
     * @param event   The {@link KeyEvent} which was sent.
     */
    private void handleKeyEvent(final int keyCode, final KeyEvent event) {
        // Stop takes effect only while a stream is playing.
        if (KeyCodeUtils.isStopKey(keyCode, event)) {
            if (ExoPlayerVideoHandler.getInstance().isPlaying()) {
                ExoPlayerVideoHandler.getInstance().stopPlayback();
            }
        } else if (KeyCodeUtils.isDpadDown(keyCode, event) && channels != null) {
            // Down moves one channel and wraps at the end; with 5 channels, position 4 goes to 0,
            // and -1 also goes to 0.
            int index = getSelectedIndex();
            if (index >= channels.size() - 1) {
                // We are at the end of the list, wrap around to the front.
                index = 0;
            } else {
                index++;
            }
            setSelectedIndex(index);
            if (channels != null) {
                TvChannel channel = channels.get(index);
                // Each Up or Down step opens full-screen playback of the newly selected channel.
                FullScreenVideoActivity.showPlayback(this, channel);
            }
        } else if (KeyCodeUtils.isDpadUp(keyCode, event) && channels != null) {
            // Up wraps from the first channel to the last. Starting from -1, the first Up selects
            // the last channel.
            int index = getSelectedIndex();
            if (index <= 0) {
                // We are at the front of the list, wrap around to the end.
                index = channels.size() - 1;
            } else {
                index--;
            }
            setSelectedIndex(index);
            if (channels != null) {
                TvChannel channel = channels.get(index);
                FullScreenVideoActivity.showPlayback(this, channel);
            }
        } else if ((KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_DPAD_CENTER)
                || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_ENTER))
                && ExoPlayerVideoHandler.getInstance().isPlaying()) {
            VideoPlaybackFragment.getInstance().showOverlayBriefly();
        } else if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_D)) {
            // D toggles the stats display.
            VideoPlaybackFragment.getInstance().toggleStats();
        } else if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_SPACE)
                || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_PLAY)
                || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            // Space and the play keys toggle playback, just as a tap on the player does.
            ExoPlayerVideoHandler.getInstance().togglePlayback();
            VideoPlaybackFragment.getInstance().showOverlayBriefly();
        } else if (KeyCodeUtils.isNumericKey(keyCode)) {

            Bundle fragmentBundle;
            if (channelChangeFragment.getArguments() == null) {
                fragmentBundle = new Bundle();
            } else {
                fragmentBundle = channelChangeFragment.getArguments();
            }

            fragmentBundle.putString("TYPED", channelChangeFragment.getTypedText() + (char) event.getUnicodeChar());
            channelChangeFragment.setArguments(fragmentBundle);
            if (!channelChangeFragment.isAdded()) {
                channelChangeFragment.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Handles the Right key and does nothing until the channel list has items. After that, it
     * opens the drawer when closed, focuses the list when open but unfocused, and closes it when
     * open and focused.
     */
    public void toggleChannelDrawer(final int keyCode, final KeyEvent event) {
        if (channelList.getAdapter() != null && channelList.getAdapter().getItemCount() > 0) {
            if (drawerLayout.isDrawerOpen(channelList)) {
                if (channelList.hasFocus()) {
                    drawerLayout.closeDrawer(channelList);
                } else {
                    channelList.requestFocus();
                }
            } else {
                drawerLayout.openDrawer(channelList);
            }
        }
    }

    /**
     * Handles the Left key. With the category drawer open and focused, it closes that drawer while
     * playing, or finishes the activity when nothing plays. With both drawers open it closes the
     * channel drawer; otherwise it opens the category drawer.
     */
    public void handleNavigationKey(final int keyCode, final KeyEvent event) {

        if (drawerLayout.isDrawerOpen(categoryList) && categoryList.hasFocus()) {
            if (ExoPlayerVideoHandler.getInstance().isPlaying()) {
                drawerLayout.closeDrawer(categoryList);
            } else {
                finish();
            }
        } else if (drawerLayout.isDrawerOpen(categoryList) && drawerLayout.isDrawerOpen(channelList)) {
            drawerLayout.closeDrawer(channelList);
        } else {
            drawerLayout.openDrawer(categoryList);
        }
    }

    @Override
    public void onPlayerError(ExoPlayerVideoHandler exoPlayerVideoHandler, ExoPlaybackException e) {
        // Only errors caused by a NullPointerException get a response here: the artwork view is
        // shown and the channel drawer opened so another channel can be picked.
        if (e.getCause() instanceof NullPointerException) {
            findViewById(R.id.exo_artwork).setVisibility(View.VISIBLE);
            drawerLayout.openDrawer(channelList);
        }
    }

    @Override
    protected void onPause() {
        // Removing the pending refresh stops background loads while paused and keeps onResume from
        // starting a second chain.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The first refresh after resuming comes ten minutes later, not immediately.
        handler.postDelayed(refreshRunnable, 600000);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While playing, the first Back opens the channel drawer; Back with that drawer open, or
        // with nothing playing, leaves the activity.
        if (!drawerLayout.isDrawerOpen(channelList) && ExoPlayerVideoHandler.getInstance().isPlaying()) {
            drawerLayout.openDrawer(channelList);
        } else {
            finish();
        }
    }

    @Override
    public void changeChannel(int channel) {
        // A new dialog instance replaces the old one, so digits typed later start from arguments
        // that are null again.
        channelChangeFragment = ChannelChangeFragment.newInstance(LiveTvActivity.this);
        // A value of -1 ends the change without moving the list.
        if (channel == -1) {
            return;
        }

        // Channel numbers count from 1, and a number past the end clamps to the last position; for
        // example, 35 with 20 channels gives position 19.
        int index = channel - 1;
        if (index > channels.size() - 1) {
            index = channels.size() - 1;
        }

        channelList.scrollToPosition(index);
        channelList.requestFocusAt(index);

        // If the channel drawer is closed, and the index is valid, send the user to the FullScreenVideoActivity
        if (!drawerLayout.isDrawerOpen(channelList)) {
            if (index >= 0 && index < channels.size()) {
                TvChannel tvChannel = channels.get(index);
                FullScreenVideoActivity.showPlayback(this, tvChannel);
            }
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed also go to the gesture detector, so taps and flings work
        // outside the player view too.
        return gestureDetector.onTouchEvent(event);
    }
}
