/*
 * Checks the crash path. The default handler left installed after SettingsActivity starts is
 * called with an exception, and it must start BugReportActivity. That screen installs its own
 * handler, sends the crash log to the stub server's submitLog route and shows its finished view.
 * Its restart button then opens the splash screen.
 */
package tv.iptv.stream.bugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.settings.activity.SettingsActivity;
import tv.iptv.stream.splash.SplashActivity;

public class BugReportActivityTest extends AppTestCase {

    @Test
    public void crashOpensTheReportWhichSendsTheLogAndRestarts() throws Exception {
        signIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Thread.UncaughtExceptionHandler crashed = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is called directly on the test thread instead of an exception being thrown,
        // so the test keeps running.
        crashed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in settings"));

        Intent report = app.getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
        // the report screen's own handler, as in the new process it starts in, sends what the crashing one wrote
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
        // A different handler means the report screen replaced the crashing one on creation.
        assertNotSame(crashed, Thread.getDefaultUncaughtExceptionHandler());
        View finished = activity.findViewById(R.id.finishedView);
        waitFor(() -> finished.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingProgressBar).getVisibility());
        // server.state holds what was posted to submitLog. Its first log entry must name the
        // crashing screen and carry the exception's message.
        String log = server.state.get("submitLog").getJSONArray("logs").getString(0);
        assertTrue(log, log.contains("SettingsActivity") && log.contains("IllegalStateException: boom in settings"));

        activity.findViewById(R.id.restartButton).performClick();
        assertEquals(SplashActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
