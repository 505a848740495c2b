/*
 * Before each test, a fresh stub server is started. After each test, pending answers are drained,
 * the player is released and the server is stopped, in that order. signIn seeds the stored
 * credentials, and waitFor polls a condition while it runs queued main-thread work.
 */
package tv.iptv.stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tv.iptv.stream.player.ExoPlayerVideoHandler;
import tv.iptv.stream.splash.SplashActivity;
import tv.iptv.stream.stubserver.StubApiServer;

/**
 * Base of the app's tests: the host's part (SoLoader in test mode) and the stub API server that the
 * app reaches through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubApiServer server;

    @Before
    public void startServer() throws Exception {
        // SoLoader must be in test mode before any screen asks it to load native libraries.
        SoLoader.setInTestMode();
        server = StubApiServer.start();
        // What the launcher leaves for the screens a test opens directly.
        ReflectionHelpers.setStaticField(SplashActivity.class, "appContext", context());
    }

    @After
    public void stopServer() throws Exception {
        // The answers still on their way reach this test's screens, not the next test's.
        long end = System.currentTimeMillis() + 5000;
        // For up to 5 s, queued main-looper work is run every 20 ms until the server has been idle
        // for 500 ms.
        while (!server.isQuietFor(500) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A player left running would keep loading into the next test.
        ExoPlayerVideoHandler.getInstance().releasePlayer();
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an account the way a successful login leaves it. */
    protected void signIn(String username, String password) {
        // The same pair goes into the cred file and the default preferences. commit writes
        // synchronously, so a screen built right after this sees the values.
        context().getSharedPreferences("cred", 0).edit().putString("username", username).putString("password", password).commit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("username", username).putString("password", password).commit();
    }

    protected void signIn() {
        signIn("iptv_demo", "demo");
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on OkHttp's threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms for up to 10 s. It is checked after each idle, so
        // work that the answer posted has already run. A timeout throws AssertionError through
        // fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
