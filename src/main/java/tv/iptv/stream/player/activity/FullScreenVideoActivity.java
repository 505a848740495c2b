/*
 * Plays a video full screen through the shared ExoPlayerVideoHandler, reading isLive, videoUrl and
 * vodId from the launching intent in onResume. The URL is first requested with OkHttp so that any
 * redirect is followed, and the final URL is handed to the player on the UI thread. For a VOD,
 * where vodId is present, a timer saves or clears progress every 15 seconds until onPause cancels
 * it. Key and touch input show the controller for VOD and toggle an overlay for live streams. Two
 * static helpers instead load a stream into a VideoPlaybackFragment inside another activity.
 */
package tv.iptv.stream.player.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import tv.iptv.stream.R;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.IStreamable;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.player.VideoPlaybackFragment;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.KeyCodeUtils;
import tv.iptv.stream.vod.VodUtil;

public class FullScreenVideoActivity extends VaderActivity {
    FrameLayout overlayLayout;
    SimpleExoPlayerView playerView;
    private UserManager userManager;
    private Timer timer = null;
    private Handler handler = null;
    /**
     * Read from the intent in onResume, defaulting to true when the extra is absent; it decides
     * whether the controller, stop key handling and progress saving apply.
     */
    private boolean isLive = false;
    /**
     * True while the next pass of 85% should clear the stored progress; it becomes false after
     * clearing and true again once the position is below 85%, so each crossing clears only once.
     */
    private boolean watchMarkPending = true;

    /**
     * Reuses any arguments already on the fragment from VideoPlaybackFragment.getInstance(), adds
     * the stream and, only for a TvProgram, its live flag, then replaces the contents of
     * R.id.player_fragment_container; any exception from the onResume call after commit is
     * ignored.
     */
    public static void showPlayback(final VaderActivity activity, IStreamable stream){
        VideoPlaybackFragment playerFragment = VideoPlaybackFragment.getInstance();
        Bundle args = playerFragment.getArguments();
        if(args == null){
            args = new Bundle();
        }
        if (stream instanceof TvProgram) {
            args.putBoolean("isLive", ((TvProgram) stream).isLive());
        }
        args.putSerializable("streamable", stream);
        playerFragment.setArguments(args);

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_fragment_container, playerFragment)
                .commit();
        try {
            playerFragment.onResume();
        }catch(Exception e){

        }
    }
    /**
     * Works like showPlayback, but always starts from a new Bundle and also stores the given id
     * under streamId.
     */
    public static void showPlaybackWithId(final VaderActivity activity, IStreamable stream, int id){

        Bundle args = new Bundle();
        args.putSerializable("streamable", stream);
        args.putSerializable("streamId", id);
        if (stream instanceof TvProgram) {
            args.putBoolean("isLive", ((TvProgram) stream).isLive());
        }
        VideoPlaybackFragment playerFragment = VideoPlaybackFragment.getInstance();
        playerFragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_fragment_container, playerFragment)
                .commit();
        try {
            playerFragment.onResume();
        }catch(Exception e){

        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("PLAYER", "back pressed !!!! ");
        ExoPlayerVideoHandler.getInstance().stopPlayback();
        ExoPlayerVideoHandler.getInstance().releasePlayer();
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_player);
        userManager = new UserManager(getApplicationContext());
        overlayLayout = findViewById(R.id.exo_overlay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player here too, for exits that go through neither the back key nor
        // the stop key.
        ExoPlayerVideoHandler.getInstance().releasePlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("PLAYER", "Key Down: " + keyCode + " IS LIVE? " + Boolean.toString(isLive));
        // For VOD, any key first shows the controller, and only a stop key during playback stops,
        // releases and closes; for live the controller is off, so centre or Enter during playback
        // toggles the overlay between visible and gone.
        if(!isLive) {
            playerView.showController();
            if (ExoPlayerVideoHandler.getInstance().isPlaying() && KeyCodeUtils.isStopKey(keyCode, event)) {
                Log.d("PLAYER", "stop pressed !!!! ");
                ExoPlayerVideoHandler.getInstance().stopPlayback();
                ExoPlayerVideoHandler.getInstance().releasePlayer();
                finish();
            }
        }else{
            if((KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_DPAD_CENTER) || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_ENTER)) && ExoPlayerVideoHandler.getInstance().isPlaying()){
                FrameLayout overlay = findViewById(R.id.exo_overlay);
                if(overlay.getVisibility() == View.VISIBLE){
                    overlay.setVisibility(View.GONE);
                }else{
                    overlay.setVisibility(View.VISIBLE);
                }
            }
        }
        // Every key still reaches the default handling, including those acted on above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here and recreating in onResume keeps at most one progress timer per visible
        // session; the handler is dropped along with it.
        if(timer != null){
            timer.cancel();
            timer = null;
            handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView = findViewById(R.id.player_view);
        isLive = getIntent().getBooleanExtra("isLive", true);
        String videoUrl = getIntent().getStringExtra("videoUrl");
        final String vodId = getIntent().getStringExtra("vodId");

        // Live playback gets no controller; VOD seek steps are 30 seconds in each direction.
        playerView.setUseController(!isLive);
        playerView.setFastForwardIncrementMs(30000);
        playerView.setRewindIncrementMs(30000);
        if(vodId != null){
            FrameLayout overlay = playerView.findViewById(R.id.exo_overlay);
            overlay.setVisibility(View.INVISIBLE);
            // Created here on the UI thread, so each timer tick posts the progress check back to
            // this thread, where the player is read.
            handler = new Handler();
            timer = new java.util.Timer();
            // Every 15 seconds, store the VOD progress or mark it once 85% has been watched
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            ExoPlayerVideoHandler playerHandler = ExoPlayerVideoHandler.getInstance();
                            if(playerHandler.isPlaying() && !isLive){
                                long duration = playerHandler.getDuration();
                                long position = playerHandler.getPosition();
                                // Zero values, such as before the duration is known, skip both
                                // saving and clearing.
                                if(duration > 0 && position > 0) {
                                    // The integer percentage divided by 85 reaches 1 from 85% on:
                                    // with duration 1000 and position 850, 85 / 85 = 1, so it
                                    // counts as completed; with position 849, 84 / 85 = 0, so
                                    // progress is saved.
                                    boolean completed = (((position * 100) / duration) / 85) >= 1;
                                    if(completed && watchMarkPending){
                                        VodUtil.clearProgress(userManager, vodId);
                                        watchMarkPending = false;
                                    }else if(!completed){
                                        VodUtil.saveProgress(userManager, vodId, duration, position);
                                        if(!watchMarkPending){
                                            watchMarkPending = true;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }, 0, TimeUnit.SECONDS.toMillis(15));
        }

            // The request only follows redirects: the URL of the final request is kept and the
            // response is closed unread.
            OkHttpClient client = HttpUtils.createHttpClient(this);
            Request videoRequest = new Request.Builder()
                    .url(videoUrl)
                    .build();
            final FullScreenVideoActivity self = this;
            client.newCall(videoRequest).enqueue(new VadersAPICallBack(this) {
                @Override
                public void handleResponse(Call call, Response response) {
                    final String url = response.request().url().toString();
                    response.close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("PLAYER", "Pre-Url: " + url);
                            if(url != null && playerView != null) {

                                // Plays only if the view was found, on the UI thread;
                                // ExoPlayerVideoHandler.onPause is called directly after play.
                                ExoPlayerVideoHandler.getInstance().play(self, Uri.parse(url), playerView, isLive, vodId);
                                ExoPlayerVideoHandler.getInstance().onPause();

                            }
                        }
                    });
                }
            });

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // playerView is assigned only in onResume, so a touch before then is passed on without
        // showing the controller.
        if(playerView != null)
            playerView.showController();
        return super.onTouchEvent(event);
    }
}
