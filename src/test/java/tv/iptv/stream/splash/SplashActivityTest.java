/*
 * Drives the splash screen under Robolectric against the stub API server and checks where it
 * leads. Stored credentials that the server accepts open the main menu and leave the account
 * details in default shared preferences. No credentials open the login screen, and refused
 * credentials show an error with a Login button. A stopped server shows retry and exit buttons
 * until it is reachable again. Each test arranges the sign-in state and the server before it
 * builds a fresh SplashActivity, because the check runs once the activity is set up and its answer
 * arrives later, so the helpers poll through waitFor.
 */
package tv.iptv.stream.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.auth.activity.LoginActivity;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;
import tv.iptv.stream.stubserver.StubApiServer;

public class SplashActivityTest extends AppTestCase {

    private Intent nextScreen(final SplashActivity splash) throws Exception {
        // Peeking while waiting leaves the intent queued; getNextStartedActivity then removes it,
        // so a second call on the same activity would give the next started intent or null.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private TextView waitForError(final SplashActivity splash) throws Exception {
        // The view is looked up once and only its visibility is polled, so the helper fails by
        // timeout if the error never becomes visible.
        final TextView error = splash.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        return error;
    }

    @Test
    public void storedCredentialsAreCheckedAndOpenTheMainMenu() throws Exception {
        signIn();
        Intent next = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails the check; the splash must pass false
        // explicitly.
        assertFalse(next.getBooleanExtra("is_booting", true));
        // the account JSON is kept: the expiry in milliseconds, the flags as given
        assertEquals(4102444800000L, PreferenceManager.getDefaultSharedPreferences(context()).getLong("exp_date", 0));
        // Defaults here are the opposite of the expected values, so a key that was never written
        // fails the assertion instead of passing by default.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("enabled", false));
        // each flag under its own key: the account is admin-enabled but not a super admin
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("admin_enabled", false));
        // A default of true means this passes only if is_super_admin was stored as false, not
        // merely left out.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("is_super_admin", true));
    }

    @Test
    public void withoutStoredCredentialsTheLoginOpens() throws Exception {
        Intent next = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedCredentialsOfferTheLogin() throws Exception {
        // The known user name with a wrong password makes the stub server refuse the check.
        signIn("iptv_demo", "wrong");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("Authentication Failed", waitForError(splash).getText().toString());
        Button action = splash.findViewById(R.id.button);
        assertEquals("Login", action.getText().toString());
        action.performClick();
        // No wait is needed here: the click starts the login activity at once, so it is already
        // queued.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerOffersRetryAndExit() throws Exception {
        signIn();
        // Stopped before the activity is built, so the very first check fails to connect.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("There was an error connecting to our servers. Please try again later.", waitForError(splash).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.exitbutton).getVisibility());
        // While the connection error is shown, the splash must not move on to any screen.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The new server is stored back in the shared field so that the retry below reaches it,
        // and so that later cleanup acts on the running server.
        server = StubApiServer.start();
        // After a connection error the same button retries the check, unlike the refused case,
        // where it opens the login.
        splash.findViewById(R.id.button).performClick();
        assertEquals(MainMenuActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }
}
