/*
 * Drives LoginActivity against the stub server: it types a username and password, clicks login and
 * checks both outcomes. An accepted pair disables the button while the request is out, then opens
 * the splash screen and stores the credentials with the typed name prefixed by iptv_. A refused
 * pair re-enables the button, shows a toast, opens nothing and stores nothing.
 */
package tv.iptv.stream.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.auth.activity.LoginActivity;
import tv.iptv.stream.splash.SplashActivity;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity login(String username, String password) {
        // The storage permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void aGoodLoginIsSavedAndGoesBackThroughTheSplash() throws Exception {
        final LoginActivity login = login("demo", "demo");
        // This is checked right after the click, before any answer is processed, so it shows that
        // the button is disabled while the request is out.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());

        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the typed name is saved with the username prefix
        SharedPreferences cred = context().getSharedPreferences("cred", 0);
        // The user typed "demo", but the stored name is "iptv_demo".
        assertEquals("iptv_demo", cred.getString("username", null));
        assertEquals("demo", cred.getString("password", null));
    }

    @Test
    public void aRefusedLoginShowsTheToastAndEnablesTheButtonAgain() throws Exception {
        final LoginActivity login = login("demo", "wrong");
        final Button button = login.findViewById(R.id.btn_login);

        // The button becoming enabled again marks the refusal as handled, so the toast, the
        // started activity and the preferences are checked only after that.
        waitFor(() -> button.isEnabled());
        assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(context().getSharedPreferences("cred", 0).contains("username"));
    }
}
