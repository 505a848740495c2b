/*
 * Shows one channel or programme fullscreen in the activity's shared player view, with an info
 * overlay and an optional stats panel. Each onResume reads the streamable from the fragment
 * arguments and works out its URL, with timeshift URLs for programmes that are not live. It
 * schedules loadStream on a Timer and fills the overlay from the programme shown. loadStream
 * requests the URL over HTTP, takes the final URL after redirects and hands it to
 * ExoPlayerVideoHandler on the UI thread. A static Handler drives the timed overlay fade-out and
 * the self-reposting stats refresher; the Handler, the stats runnable and the instance reference
 * are shared through static fields.
 */
package tv.iptv.stream.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import tv.iptv.stream.R;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.IStreamable;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.utils.HttpUtils;

public class VideoPlaybackFragment extends Fragment {

    /**
     * Looked up in the activity's layout in onResume, not in this fragment's own view; the overlay
     * and stats views are found inside it.
     */
    SimpleExoPlayerView playerView;
    private LinearLayout statsLayout;
    private AppCompatImageView playPauseIcon;
    private TextView bitrateText;
    private TextView framerateText;
    private TextView droppedFramesText;
    private TextView unusedStatText;
    private TextView bufferText;

    /**
     * Delay before the first stats refresh; later refreshes repost at their own shorter interval.
     */
    private final int intervalMs = 500;
    /**
     * Static, so every instance posts to the same Handler; onCreate replaces it with a fresh one.
     */
    private static Handler handler = new Handler();
    /**
     * Static, so at most one stats runnable exists across instances, and hideStats or onDestroy
     * nulls it to force a fresh one.
     */
    private static Runnable statsUpdater;
    private Runnable hideOverlayTask;

    private VaderActivity activity;
    /**
     * Each constructor call overwrites this, so getInstance returns the most recently created
     * fragment, or makes one if none exists yet.
     */
    private static VideoPlaybackFragment instance;
    private String streamUrl;
    private IStreamable streamable;
    private Timer timer;

    public VideoPlaybackFragment() {
        instance = this;
    }

    public static VideoPlaybackFragment getInstance() {
        if (instance == null) {
            instance = new VideoPlaybackFragment();
        }
        return instance;
    }

    /**
     * The message reads the programme's title and its channel's name, so the programme must have a
     * channel. Each button runs the callback passed for it.
     */
    public static void showCatchupDialog(Context context, TvProgram program, DialogInterface.OnClickListener yesCallback,
                                         DialogInterface.OnClickListener noCallback, DialogInterface.OnClickListener watchLiveCallback) {
        AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Catchup");
        dialogBuilder
            .setMessage(String.format("Launch TV Catchup for %s on %s?", program.getTitle(), program.getChannel().getName()))
            .setPositiveButton("Yes", yesCallback)
            .setNegativeButton("No", noCallback)
            .setNeutralButton("Watch Live", watchLiveCallback);

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the host is not a VaderActivity, but showOverlay, hideOverlay
        // and loadStream all dereference it.
        if (context instanceof VaderActivity) {
            activity = (VaderActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        userManager = new UserManager(getContext());
        // Kept as one object so removeCallbacks can cancel a pending hide before a new one is
        // posted.
        hideOverlayTask = new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        };
    }

    private UserManager userManager;

    public void showOverlay() {
        final FrameLayout overlay = playerView.findViewById(R.id.exo_overlay);

        ExoPlayerVideoHandler exoPlayerVideoHandler = ExoPlayerVideoHandler.getInstance();
        // The overlay icon is chosen from the player's current playing state each time the overlay
        // appears.
        int iconId = exoPlayerVideoHandler.isPlaying() ? R.drawable.exo_controls_play : R.drawable.exo_controls_pause;
        playPauseIcon.setImageDrawable(getResources().getDrawable(iconId));

        Animation overlayAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in);
        overlayAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the fade-in starts so the animation can be seen from its first
                // frame.
                overlay.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        overlay.startAnimation(overlayAnim);
    }

    public void hideOverlay() {
        final FrameLayout overlay = playerView.findViewById(R.id.exo_overlay);

        Animation overlayAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out);
        overlayAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only once the fade-out finishes, so the animation is not cut short.
                overlay.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        overlay.startAnimation(overlayAnim);
    }

    public void toggleStats() {
        // Does nothing until onResume has looked up statsLayout.
        if (statsLayout != null) {
            if (statsLayout.getVisibility() != View.GONE) {
                hideStats();
            } else {
                showStats();
            }
        }
    }

    public void showStats() {
        // Reused if already present. Once running, it reposts itself every 200 ms until hideStats
        // or onDestroy removes it.
        if (statsUpdater == null) {
            statsUpdater = new Runnable() {
                @Override
                public void run() {
                    ExoPlayerVideoHandler exoPlayerVideoHandler = ExoPlayerVideoHandler.getInstance();
                    bitrateText.setText("Bitrate: " + exoPlayerVideoHandler.getBitrate());
                    framerateText.setText("Framerate: " + exoPlayerVideoHandler.getFormat().frameRate);
                    droppedFramesText.setText("Frames Dropped: " + exoPlayerVideoHandler.getDroppedFrames());
                    bufferText.setText("Buffer(%): " + exoPlayerVideoHandler.getBufferedPercentage());
                    handler.postDelayed(this, 200);
                }
            };
        }
        if (handler != null) {
            statsLayout.setVisibility(View.VISIBLE);
            // Removing before posting keeps a single refresh chain even if showStats is called
            // twice.
            handler.removeCallbacks(statsUpdater);
            handler.postDelayed(statsUpdater, intervalMs);
        }
    }

    public void hideStats() {
        // Nulling makes the next showStats build a new runnable bound to the current instance's
        // text views.
        handler.removeCallbacks(statsUpdater);
        statsUpdater = null;
        statsLayout.setVisibility(View.GONE);
    }

    public void showOverlayBriefly() {
        showOverlay();
        handler.removeCallbacks(hideOverlayTask);
        // Removing first restarts the 6000 ms timer, so repeated calls keep the overlay up until 6
        // s after the last one.
        handler.postDelayed(hideOverlayTask, 3000 * 2);
    }

    public void loadStream() {
        // Non-live programs get their timeshift URL (start, end and the channel's stream id).
        // Everything else uses streamUrl as taken from the arguments.
        if (streamable instanceof TvProgram) {
            TvProgram program = (TvProgram) streamable;
            if (!program.isLive()) {
                streamUrl = VadersAPI.getTimeshiftUrl(getActivity().getApplicationContext(), program.getStartTime(), program.getEndTime(), program.getChannel().getStreamId());
            }
        }

        // Called from the Timer's background thread. The request only resolves the address; the
        // body is never read.
        HttpUtils.createHttpClient(getActivity()).newCall(new Request.Builder().url(streamUrl).build()).enqueue(new VadersAPICallBack(activity) {
            @Override
            public void handleError(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp follows redirects, so this request's URL is the final address the player
                // is given.
                final String finalUrl = response.request().url().toString();
                // The body is not needed, so the response is closed at once to release the
                // connection.
                response.close();
                // OkHttp calls back on a background thread, while the player and its views must be
                // driven from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalUrl != null && playerView != null) {
                            // Anything other than a TvProgram, such as a channel, is treated as
                            // live.
                            boolean isLive = !(streamable instanceof TvProgram) || ((TvProgram) streamable).isLive();
                            ExoPlayerVideoHandler.getInstance().play(getActivity(), Uri.parse(finalUrl), playerView, isLive, null);
                            ExoPlayerVideoHandler.getInstance().onPause();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player held by ExoPlayerVideoHandler for every user, not only for
        // this fragment.
        ExoPlayerVideoHandler.getInstance().releasePlayer();
        // A pending load and the stats updates would reach this instance after it is gone.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacks(statsUpdater);
        statsUpdater = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment arguments must be set; without the "streamable" key the streamable from an
        // earlier resume is reused.
        Bundle bundle = getArguments();

        if (bundle.containsKey("streamable")) {
            streamable = (IStreamable) bundle.get("streamable");
            if (bundle.containsKey("streamId")) {
                // The optional "streamId" argument picks a specific stream variant through the
                // overload that takes an id.
                streamUrl = streamable.getStreamUrl(getActivity().getApplicationContext(), (Integer) bundle.get("streamId"));
            } else {
                streamUrl = streamable.getStreamUrl(getActivity().getApplicationContext());
            }
        }

        // Cancelling the previous timer leaves only one pending load per resume.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadStream();
            }
        }, ExoPlayerVideoHandler.getInstance().isPlaying() ? 500 : 0);

        playerView = getActivity().findViewById(R.id.player_view);
        playerView.setUseController(false);

        SimpleDraweeView posterImage = playerView.findViewById(R.id.overlay_poster);
        statsLayout = playerView.findViewById(R.id.stats_layout);
        bitrateText = playerView.findViewById(R.id.stats_bitrate);
        framerateText = playerView.findViewById(R.id.stats_framerate);
        droppedFramesText = playerView.findViewById(R.id.stats_dropped_frames);
        unusedStatText = playerView.findViewById(R.id.stats_unused);
        bufferText = playerView.findViewById(R.id.stats_buffer);
        TextView channelNameText = playerView.findViewById(R.id.overlay_channel_name);
        TextView programTitleText = playerView.findViewById(R.id.overlay_title);
        TextView programDescriptionText = playerView.findViewById(R.id.overlay_description);
        TextView programStartText = playerView.findViewById(R.id.overlay_start);
        TextView programEndText = playerView.findViewById(R.id.overlay_end);
        ProgressBar timeProgress = playerView.findViewById(R.id.overlay_time_progress);
        playPauseIcon = playerView.findViewById(R.id.overlay_play_pause);

        // streamable must be set by now, from these arguments or an earlier resume. A String id is
        // loaded as an image URI and an Integer as a drawable resource.
        Object streamId = streamable.getStreamId();
        if (streamId != null) {
            if (streamId instanceof String) {
                // An empty string id is replaced with a fixed URI before it reaches the poster
                // view.
                String uriStr = ((String) streamId).isEmpty() ? "http://bogus" : (String) streamId;
                posterImage.setImageURI(uriStr);
            } else if (streamId instanceof Integer) {
                posterImage.setImageResource((Integer) streamId);
            }
        }

        if (streamable instanceof TvChannel | streamable instanceof TvProgram) {
            // A channel shows its current programme; if that is null, the overlay's text fields
            // are not filled.
            TvProgram program = streamable instanceof TvProgram ? (TvProgram) streamable : ((TvChannel) streamable).getCurrentProgram();
            if (program != null) {
                channelNameText.setText(program.getChannel().getName());
                programTitleText.setText(program.getTitle());
                programDescriptionText.setText(program.getDescription());
                DateTime nowDt = DateTime.now(DateTimeZone.UTC);
                DateTimeFormatter format = DateTimeFormat.forPattern("hh:mm a");
                float programDurationMs = program.getEndMillis() - program.getStartMillis();
                // Percent of the programme elapsed. For a 60-minute programme 15 minutes in,
                // 900000 / 3600000 * 100 gives 25.
                int timeProgressInt = (int) ((nowDt.getMillis() - program.getStartMillis()) / programDurationMs * 100);
                timeProgress.setProgress(timeProgressInt);
                programStartText.setText(format.print(program.getStartTime()));
                programEndText.setText(format.print(program.getEndTime()));
            }
        }

        // Same effect as showOverlayBriefly: the overlay fades in and hides 6000 ms later.
        showOverlay();
        handler.removeCallbacks(hideOverlayTask);
        handler.postDelayed(hideOverlayTask, 3000 * 2);
    }
}
