/*
 * Base activity that prepares shared services and screen mode. onCreate creates the user manager,
 * installs a process-wide crash handler, enables vector resources and initialises Fresco, with
 * request logging, and Joda time. onResume reapplies landscape orientation, routes the volume keys
 * to music, enables hardware acceleration and sets immersive full-screen each time the activity
 * returns to the foreground.
 */
package tv.iptv.stream.core;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;

import java.util.HashSet;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.utils.ExceptionHandler;

public class VaderActivity extends AppCompatActivity{

    /**
     * Package-private, and recreated on each onCreate from the application context.
     */
    UserManager userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = new UserManager(getApplicationContext());

        // The default handler is process-wide, so each activity created replaces it and the last
        // one created wins.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Set<RequestListener> listeners = new HashSet<>();
        listeners.add(new RequestLoggingListener());

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext()).setRequestListeners(listeners).build();
        // Runs on every activity creation, not once per process.
        Fresco.initialize(this, config);

        JodaTimeAndroid.init(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Hardware volume keys adjust media volume rather than ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Sticky immersive mode hides the status and navigation bars, which reappear briefly after
        // a swipe; the layout flags keep content laid out behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
