/*
 * Hosts the catch-up browser: a player view, an overlay of browse controls and a detail panel for
 * the focused program. onCreate binds the views and places CategorySelectFragment in the controls
 * container. The fragments and adapters then push state back through setChannels,
 * setSelectedIndex, showProgram, setLoading and the overlay fade methods, and the adapters read
 * the index back. onKeyDown routes remote keys to one of three actions: toggling the overlay,
 * stopping playback, or bringing up the player's own transport controller.
 */
package tv.iptv.stream.catchup;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.catchup.fragments.CategorySelectFragment;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.utils.KeyCodeUtils;

public class CatchupActivity extends VaderActivity {

    /**
     * 12-hour time with the AM/PM marker, as in the program list adapter.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a");

    /**
     * Set through setSelectedIndex and read by the date list adapter, which passes it with the
     * chosen date to TvProgramSelectFragment.
     */
    private int selectedIndex;

    private List<TvChannel> channels;

    private SimpleExoPlayerView playerView;

    private SimpleDraweeView programImage;
    /**
     * Overlay holding the browse fragments. Whether it is GONE steers how onKeyDown treats back
     * and D-pad right.
     */
    ConstraintLayout controlsLayout;
    private TextView titleView;
    private TextView subtitleView;
    private TextView timeView;

    private ProgressBar progressBar;

    private UserManager userManager;

    public void setChannels(List<TvChannel> channels) {
        this.channels = channels;
    }

    /**
     * A null program clears the panel, which the program adapter does when a row loses focus.
     * Otherwise the panel shows the channel logo, title, description and a time range such as
     * "08:00 PM - 09:30 PM".
     */
    public void showProgram(TvProgram program) {
        if (program == null) {
            programImage.setImageURI("none");
            titleView.setText("");
            subtitleView.setText("");
            timeView.setText("");
        } else {
            programImage.setImageURI(program.getChannel().getLogoUrl());
            titleView.setText(program.getTitle());
            subtitleView.setText(program.getDescription());
            timeView.setText(String.format("%s - %s", program.getStartTime().toString(timeFormatter), program.getEndTime().toString(timeFormatter)));
        }
    }

    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The overlay is made visible when the fade-in starts, so the animation plays on a visible
     * view. Calling this while the overlay is already shown just replays the fade.
     */
    public void showControls() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        controlsLayout.startAnimation(fadeIn);
    }

    /**
     * Visibility becomes GONE only when the fade-out ends, so the overlay stays drawn while it
     * fades. Because onKeyDown checks for GONE, the overlay still counts as shown during the fade.
     */
    public void hideControls() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        controlsLayout.startAnimation(fadeOut);
    }

    public List<TvChannel> getChannels() {
        return channels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);
        userManager = new UserManager(getApplicationContext());

        playerView = findViewById(R.id.videoPlayerView);
        playerView.setUseController(true);

        progressBar = findViewById(R.id.loadingProgressBar);
        controlsLayout = findViewById(R.id.controlsLayout);
        programImage = findViewById(R.id.channelLogoImageView);
        titleView = findViewById(R.id.titleTextView);
        subtitleView = findViewById(R.id.subtitleTextView);
        timeView = findViewById(R.id.timeTextView);

        // Category selection is the entry point of the browse overlay. The adapters later swap
        // fragments into other containers for dates and programs.
        CategorySelectFragment categorySelectFragment = CategorySelectFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .add(R.id.controlsFragmentContainer, categorySelectFragment)
                .commit();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true, so the back and stop branches report the key as consumed whatever super
        // would return.
        boolean handled = true;
        // Back while playing with the overlay hidden only fades the overlay in, and the activity
        // stays open. With the overlay visible, super handles back, but its result is ignored and
        // true is returned.
        if (ExoPlayerVideoHandler.getInstance().isPlaying() && KeyCodeUtils.isBackKey(keyCode, event)) {
            // While playing, back first brings the controls back
            if (controlsLayout.getVisibility() == View.GONE)
                showControls();
            else{
                super.onKeyDown(keyCode, event);}
        } else if (KeyCodeUtils.isStopKey(keyCode, event)) {
            ExoPlayerVideoHandler.getInstance().stopPlayback();
            showControls();
        } else {
            // This branch and the ones below turn the player's controller on before calling
            // playerView.showController().
            if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_PLAY)
                    || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_SPACE)
                    ) {
                playerView.setUseController(true);
                playerView.showController();
            } else if ((KeyCodeUtils.isDpadRight(keyCode, event) && controlsLayout.getVisibility() != View.GONE) || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                playerView.setUseController(true);
                playerView.showController();
            } else if (KeyCodeUtils.isDpadLeft(keyCode, event) || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_MEDIA_REWIND)) {
                playerView.setUseController(true);
                playerView.showController();
            } else if (KeyCodeUtils.isDpadRight(keyCode, event) && controlsLayout.getVisibility() == View.GONE) {
                showControls();
            } else if (KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_DPAD_CENTER) || KeyCodeUtils.isSameKeyCode(keyCode, KeyEvent.KEYCODE_ENTER)) {
                playerView.setUseController(true);
                playerView.setFastForwardIncrementMs(30000);
                playerView.setRewindIncrementMs(30000);
                playerView.showController();
            }
            // Every key that reaches this branch, matched or not, is also passed to super, and
            // super's result becomes the return value.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
