/*
 * Drives the main menu, splash and settings screens under Robolectric after signing in against the
 * test server. It checks that the six menu tiles start their screens, that Back asks before
 * leaving, and that the status line names a blocked account. It also checks that the update check
 * offers, downloads and installs an update at start, or reports none when run by hand from
 * settings. Started screens are read from the shadow application's intent queue, and dialogs from
 * the shadow dialog list.
 */
package tv.iptv.stream.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;
import tv.iptv.stream.settings.activity.SettingsActivity;
import tv.iptv.stream.splash.SplashActivity;

public class MainMenuActivityTest extends AppTestCase {

    /**
     * Shadow of the application, whose queue of started intents tells which screen a click opened.
     */
    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it has to be excluded explicitly; a dialog
            // without a title is listed as the string null.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    public void tilesOpenTheSixScreensAndBackAsksToExit() throws Exception {
        signIn();
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.menu_list);
        String[] targets = {"livetv.activity.LiveTvActivity", "epg.activity.EpgActivity2", "catchup.CatchupActivity",
                "matchcenter.activity.MatchCenterActivity", "vod.activity.VodActivity", "settings.activity.SettingsActivity"};
        assertEquals(6, list.getAdapter().getItemCount());
        // Each pass consumes the started intent with getNextStartedActivity, so it sees only the
        // screen its own tile opened; tiles are checked in adapter order.
        for (int i = 0; i < targets.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.menu_tile_icon).performClick();
            assertEquals("tv.iptv.stream." + targets[i], app().getNextStartedActivity().getComponent().getClassName());
        }
        // A good account shows no status line once its user info has arrived.
        waitFor(() -> server.isQuietFor(300));
        assertEquals(View.GONE, activity.findViewById(R.id.menu_status).getVisibility());

        // The exit dialog uses the support library layout, so its title is read from the appcompat
        // alertTitle view.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Really Exit?", ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void accountStatusLineNamesBannedSuspendedAndExpiredAccounts() throws Exception {
        String[][] cases = {{"iptv_banned", "This account is banned!"}, {"iptv_suspended", "This account is suspended!"},
                {"iptv_expired", "This account has expired! Please renew your subscription."}};
        for (String[] c : cases) {
            // Each account is signed in with the same password and gets a fresh menu activity; the
            // user info arrives asynchronously, so the test waits for the line to become visible.
            signIn(c[0], "demo");
            final TextView status = Robolectric.buildActivity(MainMenuActivity.class).setup().get().findViewById(R.id.menu_status);
            waitFor(() -> status.getVisibility() == View.VISIBLE);
            assertEquals(c[1], status.getText().toString());
        }
    }

    @Test
    public void newerUpdateIsOfferedAtStartAndUpdateNowDownloadsAndInstalls() throws Exception {
        signIn();
        // The splash screen starts the menu, and that intent is consumed and handed to the menu
        // activity so the menu is built from the intent the splash screen produced.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> app().peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainMenuActivity.class, app().getNextStartedActivity()).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(offer).getTitle().toString());

        // Update now downloads the package before the install intent appears, which is why the
        // test waits for the intent.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().peekNextStartedActivity() != null);
        Intent install = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The package is stored in the app's external downloads folder and must be exactly 48 KiB,
        // 49152 bytes.
        assertEquals(context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());
        assertEquals(48 * 1024, apk.length());
        // The progress dialog shown during the download must be closed once the download ends.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void noDialogWhenUpToDateUntilSettingsChecksByHand() throws Exception {
        signIn();
        // Setting the installed version name makes the start-up check find no newer version, so
        // the menu built next shows no offer dialog.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "1.6.32";
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Clicking the check_updates preference finishes settings at once, and the result dialog
        // appears later.
        fragment.findPreference("check_updates").performClick();
        assertTrue(settings.isFinishing());
        waitFor(() -> dialogTitles().contains("Update not available"));
        // The automatic check from the menu built above must not have shown an offer in the
        // meantime.
        assertFalse(dialogTitles().contains("Update available"));
    }
}
