/*
 * Each step waits for the current screen to start another activity, builds that activity from the
 * recorded Intent and repeats, for at most three hops.
 */
package tv.iptv.stream;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.iptv.stream.splash.SplashActivity;

/**
 * The README's start example, not a test (surefire's default run leaves it out): starts the launcher
 * activity against the stub server and follows the screens it opens, printing each.
 * -Dusername/-Dpassword start it as a returning user with those stored credentials.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // the user allows the storage permissions the login screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without -Dusername, the launcher runs with no stored credentials.
        if (System.getProperty("username") != null) {
            signIn(System.getProperty("username"), System.getProperty("password"));
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (int i = 0; i < 3; i++) {
            final Activity current = screen;
            try {
                // peekNextStartedActivity leaves the Intent queued, so getNextStartedActivity
                // below can take it.
                waitFor(() -> shadowOf(current).peekNextStartedActivity() != null);
            } catch (AssertionError stayed) {
                break;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            // The class named in the Intent's component is loaded by reflection and built with
            // that same Intent, so its extras reach the new screen.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
