/*
 * Checks StartAtBootReceiver. A boot broadcast with start_at_boot set starts the splash with
 * is_booting. The splash opens the main menu, which starts the class saved in boot_activity and
 * leaves the is_booting preference false. Any other broadcast, or the setting turned off, starts
 * nothing and writes no is_booting key.
 */
package tv.iptv.stream.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;
import tv.iptv.stream.splash.SplashActivity;

public class StartAtBootReceiverTest extends AppTestCase {

    private void setStartAtBoot(boolean on) {
        // commit() writes synchronously, so the receiver reads both values at once.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("start_at_boot", on)
                .putString("boot_activity", LiveTvActivity.class.getName()).commit();
    }

    @Test
    public void bootStartsTheSplashAndTheMenuOpensTheChosenBootActivity() throws Exception {
        signIn();
        setStartAtBoot(true);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The receiver is called directly with the broadcast instead of going through the system.
        new StartAtBootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent splash = app.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("is_booting", false));
        // The splash is built from the very intent the receiver started, so is_booting travels on.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // The splash starts the menu only after its own asynchronous work, hence the wait.
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent menu = app.getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
        assertEquals(LiveTvActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // The default of true makes this pass only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("is_booting", true));
    }

    @Test
    public void otherBroadcastsOrTheSettingOffDoNothing() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        setStartAtBoot(true);
        // The screen-on broadcast is sent while the setting is on, so only the action decides the
        // outcome.
        new StartAtBootReceiver().onReceive(context(), new Intent(Intent.ACTION_SCREEN_ON));
        setStartAtBoot(false);
        new StartAtBootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(app.getNextStartedActivity());
        // No is_booting key at all shows the receiver wrote nothing in either case.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).contains("is_booting"));
    }
}
