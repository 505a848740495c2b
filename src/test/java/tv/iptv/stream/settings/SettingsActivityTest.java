/*
 * Checks the settings screen and its model parsing against the stub server. The main test opens
 * the preference fragment and checks the fixed list entries and the dependency of boot_activity on
 * start_at_boot. It then checks the bouquet list loaded from the stub, the save of a new choice,
 * and the server, log and logout actions in turn. A second test closes the screen while a bouquet
 * save is still unanswered. A third parses UserPreferences and Bouquet JSON.
 */
package tv.iptv.stream.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.livetv.model.Bouquet;
import tv.iptv.stream.livetv.model.UserPreferences;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;
import tv.iptv.stream.settings.activity.SettingsActivity;
import tv.iptv.stream.stubserver.StubApiServer;

public class SettingsActivityTest extends AppTestCase {

    /**
     * The entries arrive as CharSequence[], so they are turned into strings for list comparison.
     */
    private static List<String> strings(CharSequence[] values) {
        List<String> list = new ArrayList<>();
        for (CharSequence value : values) {
            list.add(value.toString());
        }
        return list;
    }

    @Test
    public void settingsFillTheListsSaveBouquetsAndRunTheAccountActions() throws Exception {
        signIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // opened from the main menu, as the app opens it
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment is the one placed in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        assertEquals("Version: 1.6.31", fragment.findPreference("version_code").getTitle().toString());
        ListPreference player = (ListPreference) fragment.findPreference("default_player");
        assertEquals(Arrays.asList("ExoPlayer", "MX Player", "VLC Media Player"), strings(player.getEntries()));
        assertEquals(Arrays.asList("exoplayer", "mxplayer", "vlc"), strings(player.getEntryValues()));
        ListPreference boot = (ListPreference) fragment.findPreference("boot_activity");
        assertEquals(Arrays.asList("Main Menu", "Live Tv", "TV Guide", "VOD"), strings(boot.getEntries()));
        assertEquals("tv.iptv.stream.livetv.activity.LiveTvActivity", boot.getEntryValues()[1].toString());
        // boot_activity stays disabled until start_at_boot is turned on by the click below.
        assertFalse(boot.isEnabled());
        fragment.findPreference("start_at_boot").performClick();
        assertTrue(boot.isEnabled() && boot.isSelectable());

        final MultiSelectListPreference bouquets = (MultiSelectListPreference) fragment.findPreference("bouquets");
        // Bouquets load from the stub asynchronously, so the test waits until all four are there.
        waitFor(() -> bouquets.getEntries() != null && bouquets.getEntries().length == 4);
        assertEquals(Arrays.asList("Entertainment", "Kids", "News", "Sports"), strings(bouquets.getEntries()));
        // Entries are sorted by name, and their values keep each bouquet's id in the same order.
        assertEquals(Arrays.asList("1", "4", "2", "3"), strings(bouquets.getEntryValues()));
        // The preselected values are the ids the account already has saved.
        assertEquals(new HashSet<>(Arrays.asList("3", "1")), bouquets.getValues());
        // A true result means the change is accepted, and the save then runs against the stub.
        assertTrue(bouquets.callChangeListener(new HashSet<>(Arrays.asList("4", "2"))));
        waitFor(() -> "Categories Saved!".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray saved = server.stateOf(server.findUser("iptv_demo", "demo")).getJSONArray("bouquet");
        // The stub stores the ids as integers, and a set is used because their order is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList(2, 4)), new HashSet<>(Arrays.asList(saved.getInt(0), saved.getInt(1))));

        fragment.findPreference("select_server").performClick();
        // This click only starts the server screen, whose class name is checked without building
        // it.
        assertEquals("tv.iptv.stream.serverdetect.ServerDetectActivity", app.getNextStartedActivity().getComponent().getClassName());

        fragment.findPreference("send_log").performClick();
        // The toast shows at once, while the upload is awaited separately through the stub's
        // submitLog entry.
        assertEquals("Log file sent!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.state.containsKey("submitLog"));
        // the device log holds what the app logged in this test, the menu's line among it
        String menuLine = "MainMenuAcitity: " + ShadowLog.getLogsForTag("MainMenuAcitity").get(0).msg;
        assertTrue(server.state.get("submitLog").getJSONArray("logs").getString(0).contains(menuLine));

        fragment.findPreference("logout").performClick();
        // Logout removes the stored username from the "cred" preferences and opens the login
        // screen.
        assertFalse(context().getSharedPreferences("cred", 0).contains("username"));
        assertEquals("tv.iptv.stream.auth.activity.LoginActivity", app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheBouquetSaveAnswersCrashesNothing() throws Exception {
        signIn();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        final MultiSelectListPreference bouquets = (MultiSelectListPreference) fragment.findPreference("bouquets");
        waitFor(() -> bouquets.getEntries() != null && bouquets.getEntries().length == 4);
        // the save is answered only once the screen is left
        CountDownLatch left = new CountDownLatch(1);
        // The route holds its reply until the latch opens and then echoes the request body back.
        server.route(StubApiServer.API_HOST, "/user/preferences", req -> {
            left.await();
            return StubApiServer.Reply.json(new JSONObject(req.bodyText()));
        });
        assertTrue(bouquets.callChangeListener(new HashSet<>(Arrays.asList("4", "2"))));
        // The screen is destroyed while the save request is still waiting for its reply.
        controller.pause().stop().destroy();
        left.countDown();
        // Waiting for quiet lets the late reply be handled after the screen is gone.
        waitFor(() -> server.isQuietFor(300));
        // a crash would open the bug report screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bouquetPreferencesJson() throws Exception {
        UserPreferences preferences = UserPreferences.fromJson(new JSONObject("{\"bouquet\": [5, 1, 3]}"));
        // Ids are sorted ascending on parsing, and toJson writes the sorted list back.
        assertEquals(Arrays.asList(1, 3, 5), preferences.getBouquets());
        assertEquals("{\"bouquet\":[1,3,5]}", preferences.toJson().toString());
        // A non-integer element or a missing key leaves the bouquet list null.
        assertNull(UserPreferences.fromJson(new JSONObject("{\"bouquet\": [1, \"x\"]}")).getBouquets());
        assertNull(UserPreferences.fromJson(new JSONObject("{}")).getBouquets());

        List<Bouquet> list = Bouquet.fromJsonArray(new JSONArray(
                "[{\"id\": 2, \"name\": \"news\", \"streams\": [1]}, 7, {\"id\": 1, \"name\": \"Sports\"}, {\"id\": 3, \"name\": \"Movies\", \"streams\": []}]"));
        // Three of the four elements are kept: the number 7 is skipped, and the objects after it
        // still are taken.
        assertEquals(3, list.size());
        // Names are in plain String order, so capitalised names come before "news".
        assertArrayEquals(new String[]{"Movies", "Sports", "news"}, new String[]{list.get(0).getName(), list.get(1).getName(), list.get(2).getName()});
        // Sports keeps its id of 1 after sorting moves it to index 1.
        assertEquals(1, list.get(1).getId());
    }
}
