/*
 * Checks the server detection screen against the stub server from AppTestCase. The stub's account
 * state records each server switch in server_changes. startLoaded signs in, opens the screen and
 * waits for the three-entry spinner and the current-server fetch that follows it. The tests cover
 * selecting and saving a server, and the speed test, which switches through every server and then
 * keeps the fastest or restores the previous one. They also cover reloading on resume and the
 * Server JSON parsing.
 */
package tv.iptv.stream.serverdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.serverdetect.model.Server;

public class ServerDetectActivityTest extends AppTestCase {
    /**
     * These are the three hosts the stub serves, in list order.
     */
    private static final String S1 = "s1.streamsvc.example", S2 = "s2.streamsvc.example", S3 = "s3.streamsvc.example";

    private JSONObject account() throws Exception {
        // This returns the stub's live account object, so puts on it change what later requests
        // see.
        return server.stateOf(server.findUser("iptv_demo", "demo"));
    }

    private ServerDetectActivity startLoaded() throws Exception {
        signIn();
        ServerDetectActivity activity = Robolectric.buildActivity(ServerDetectActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.server_spinner);
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 3);
        // the current server is fetched after the list
        waitFor(() -> server.isQuietFor(300));
        return activity;
    }

    /** The speed test pauses a second per server: a longer wait than waitFor's. */
    private void waitLong(Callable<Boolean> condition) throws Exception {
        // The wait uses wall-clock time, with the main looper idled between 20 ms sleeps so that
        // posted UI updates run meanwhile.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("speed test did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<String> changes() throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray changes = account().optJSONArray("server_changes");
        // The null check gives an empty list before any switch has been recorded.
        for (int i = 0; changes != null && i < changes.length(); i++) {
            list.add(changes.getString(i));
        }
        return list;
    }

    @Test
    public void listsServersSelectsTheCurrentOneAndSavesAChoice() throws Exception {
        // The current server is set before the screen opens, so the spinner should land on index
        // 1.
        account().put("server", S2);
        ServerDetectActivity activity = startLoaded();
        Spinner spinner = activity.findViewById(R.id.server_spinner);
        assertEquals("Europe 1", spinner.getAdapter().getItem(0));
        waitFor(() -> spinner.getSelectedItemPosition() == 1);
        View status = activity.findViewById(R.id.server_status_image);
        // The status image stays hidden for the preselected server.
        assertEquals(View.GONE, status.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Choosing index 0 saves the first server to the account and shows the status image.
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(S1, account().getString("server"));
    }

    @Test
    public void speedTestSavesEachServerListsTimesAndKeepsTheFastest() throws Exception {
        ServerDetectActivity activity = startLoaded();
        activity.findViewById(R.id.speed_test_button).performClick();
        // a press while the test runs starts no second one
        activity.findViewById(R.id.speed_test_button).performClick();
        // Four changes are three switches plus the final one, which also shows that the second
        // press started no second run.
        waitLong(() -> changes().size() == 4);
        waitLong(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Set server"));
        waitLong(() -> server.isQuietFor(1500));
        assertEquals("Set server to best result of: Europe 2", ShadowToast.getTextOfLatestToast());
        // The second server was fastest, so it is set again as the fourth change.
        assertEquals(Arrays.asList(S1, S2, S3, S2), changes());
        ListView results = activity.findViewById(R.id.server_results);
        assertEquals(2, results.getAdapter().getCount());
        // Results are listed fastest first.
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("Europe 2 -> "));
        assertTrue(results.getAdapter().getItem(1).toString().startsWith("Europe 1 -> "));
    }

    @Test
    public void speedTestWithHalfTheServersDownRestoresTheFirst() throws Exception {
        // Marking the second server offline leaves too few results to pick the best one.
        server.state.put(S2, new JSONObject().put("online", false));
        ServerDetectActivity activity = startLoaded();
        activity.findViewById(R.id.speed_test_button).performClick();
        waitLong(() -> changes().size() == 4);
        // The fourth change restores the first server, which was current before the test.
        assertEquals(Arrays.asList(S1, S2, S3, S1), changes());
        waitLong(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Not enough"));
        assertEquals(S1, account().getString("server"));
    }

    @Test
    public void withoutAKnownCurrentServerAShortSpeedTestRestoresNone() throws Exception {
        server.state.put(S2, new JSONObject().put("online", false));
        // An error status on the current-server request leaves the screen with no current server.
        account().put("user_server_error", 503);
        ServerDetectActivity activity = startLoaded();
        activity.findViewById(R.id.speed_test_button).performClick();
        waitLong(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Not enough"));
        waitLong(() -> server.isQuietFor(500));
        // Only the three test switches appear, since there is nothing to restore.
        assertEquals(Arrays.asList(S1, S2, S3), changes());
        // the test thread ends without a crash (which would open the bug report screen)
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSecondResumeListsEachServerOnce() throws Exception {
        signIn();
        ActivityController<ServerDetectActivity> controller = Robolectric.buildActivity(ServerDetectActivity.class).setup();
        Spinner spinner = controller.get().findViewById(R.id.server_spinner);
        waitFor(() -> spinner.getAdapter() != null);
        SpinnerAdapter first = spinner.getAdapter();
        controller.pause().resume();
        // The resume replaces the adapter, and a count of three shows the list was not appended
        // twice.
        waitFor(() -> spinner.getAdapter() != first);
        assertEquals(3, spinner.getAdapter().getCount());
    }

    @Test
    public void serverJsonParsing() throws Exception {
        // server_ip and server_name take precedence over ip and name when both are present.
        Server chosen = Server.fromJsonObject(new JSONObject("{\"server_ip\": \"a.example\", \"ip\": \"b\", \"server_name\": \"A\", \"name\": \"B\"}"));
        assertEquals("a.example", chosen.getIp());
        assertEquals("A", chosen.getName());
        Server plain = Server.fromJsonObject(new JSONObject("{\"ip\": \"b.example\"}"));
        assertEquals("b.example", plain.getIp());
        // An object without a name gives a null name instead of failing.
        assertNull(plain.getName());

        List<Server> list = Server.fromJsonArray(new JSONArray("[{\"ip\": \"1\", \"name\": \"x\"}, 5, {\"ip\": \"2\", \"name\": \"y\"}]"));
        // Only one server comes back: the object after the non-object 5 is not taken.
        assertEquals(1, list.size());
    }
}
