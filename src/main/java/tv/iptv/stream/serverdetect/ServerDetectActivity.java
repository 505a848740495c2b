package tv.iptv.stream.serverdetect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import devlight.io.library.ArcProgressStackView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.serverdetect.model.Server;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;

/**
 * Server Detect Class
 *
 * Attempts to detect the fastest server
 */
public class ServerDetectActivity extends VaderActivity {
    private ListView resultsList;
    private Spinner serverSpinner;
    private AppCompatImageView statusImage;
    private Button startButton;
    private ArcProgressStackView progressStack;
    /**
     * Spinner positions index straight into this list, because the adapter strings are built from
     * it in the same order.
     */
    private ArrayList<Server> servers = new ArrayList<>();
    /**
     * Stays null until a speed test starts, and refreshResultsList does nothing while it is null.
     */
    private Map<Server, Long> pingResults;
    private Server selectedServer;
    /**
     * Gates the spinner listener so that selections made by code are not saved as user choices. It
     * is set to false again on every resume.
     */
    private boolean spinnerReady = false;
    private Handler handler = new Handler();
    /** The running speed test, so that a press of the start button while it runs starts no second one. */
    private Thread speedTestThread;

    /**
     * Update Progress
     *
     * Updates (on the UI Thread) the title, if given, and the progress of the given model.
     *
     * @param position
     * @param newText
     * @param percent
     */
    private void updateProgress(final int position, final String newText, final long percent){
        // Position 0 is the per-server arc and 1 the download arc. onCreate creates exactly these
        // two models, so no other position exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(newText != null){
                    progressStack.getModels().get(position).setTitle(newText);
                }
                Log.d("SERVER", "Setting progress to " + percent + " for " + position);
                progressStack.getModels().get(position).setProgress(percent);
                progressStack.invalidate();
            }
        });
    }

    /**
     * Find Matches
     *
     * Finds a list of matches for a string and Regex pattern
     * @param text
     * @param pattern
     * @return
     */
    private List<String> findMatches(String text, String pattern){
        // Returns every non-overlapping match in order of appearance, or an empty list when
        // nothing matches.
        Pattern p = Pattern.compile(pattern);
        List<String> listMatches = new ArrayList<>();
        Matcher m = p.matcher(text);
        while (m.find()) {
            listMatches.add(m.group());
        }
        return listMatches;
    }

    /**
     * Sort By Value
     *
     * Sorts a map by value results
     * @param map
     * @param asc
     * @return
     */
    private static Map<Server, Long> sortByValue(Map<Server, Long> map, final boolean asc)
    {
        // Collections.sort is stable, so equal pings keep the source map's order, which for a
        // HashMap is unspecified.
        List<Map.Entry<Server, Long>> list = new LinkedList<Map.Entry<Server, Long>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Server, Long>>()
        {
            @Override
            public int compare(Map.Entry<Server, Long> o1, Map.Entry<Server, Long> o2) {
                    if(asc) {
                        return (o1.getValue()).compareTo(o2.getValue());
                    }else{
                        return (o2.getValue()).compareTo(o1.getValue());
                    }
            }
        });

        // A LinkedHashMap keeps the sorted order for callers that iterate it.
        Map<Server, Long> result = new LinkedHashMap<Server, Long>();
        for (Map.Entry<Server, Long> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Set Status Visibility
     *
     * Changes (on the UI Thread) the visibility of the status image.
     * @param visibility
     */
    private void setStatusVisibility(final int visibility){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusImage.setVisibility(visibility);
            }
        });
    }

    /**
     * Refresh Results List
     *
     * Refreshes the ListView for the test results.
     * Only results above 500ms are listed.
     * Results are sorted by lowest to highest ping.
     */
    private void refreshResultsList(){
        if(pingResults != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<String> resultNames = new ArrayList<>();
                    Map<Server, Long> sortedMap = sortByValue(pingResults, true);
                    for(Server key : sortedMap.keySet()){
                        long pingMs = pingResults.get(key);
                        // The cut is strict: a ping of exactly 500 ms is not listed.
                        if(pingMs > 500){
                            resultNames.add(String.format("%s -> %sms", key.getName(), pingMs));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(ServerDetectActivity.this, android.R.layout.simple_spinner_item, resultNames);
                        resultsList.setAdapter(adapter);
                    }
                }
            });
        }
    }

    /**
     * Download Streams
     *
     * Downloads (read only) each of the streams from a list of streams discovered through a regular expression.
     * Download progress is updated before each stream is requested.
     *
     * @param baseUrl
     * @param content
     * @throws IOException
     */
    public void downloadStreams(String baseUrl, String content) throws IOException {
        // Each match runs from "/hlsr/" to the end of its line, since '.' stops at a line break.
        // Every such line becomes one request.
        List<String> matches = findMatches(content, "(\\/hlsr\\/(.*)+)+");
        // Only plain http bases match. The first match, scheme plus host and optional port,
        // becomes the base.
        List<String> baseUrls = findMatches(baseUrl, "(http:\\/\\/[\\d\\w.:]+)+");
        // Without a base nothing can be downloaded, so the caller records no time for this server.
        if(baseUrls.size() < 1){
            throw new IOException("Could not match baseurl for " + baseUrl);
        }

        // Find the base url
        String base = baseUrls.get(0);
        updateProgress(1, "Testing...", 0);
        // Download each stream url - basically just download them all to see how fast they download
        int progressMatches = 0;
        for(String m : matches){
            progressMatches++;
            // Progress counts requests started. With 4 matches it reads 25, 50, 75 and 100 before
            // each download; with no matches it stays at 0.
            updateProgress(1, "Testing...", (long)((float)progressMatches / (float)matches.size() * 100f));
            Log.d("SERVER", "Download stream at: " + base + " with content: " + m);
            OkHttpClient client = HttpUtils.createHttpClient(this);
            Request videoRequest = new Request.Builder()
                    .url(base+"/"+m)
                    .build();
            // The body is read fully and discarded so the timing covers the whole transfer. Any
            // failure propagates to runSpeedTest.
            Response response = client.newCall(videoRequest).execute();
            BufferedInputStream in = new BufferedInputStream(response.body().byteStream());
            int count = -1;
            int buffSize = 1024;
            byte[] data = new byte[buffSize];
            try {
                while((count = in.read(data)) != -1){}
            } finally {
                in.close();
            }
        }
    }

    /**
     * Save Server
     *
     * Saves a server and if not silenced - shows the status image.
     *
     * @param server
     * @param silentSave
     */
    public void saveServer(final Server server, final boolean silentSave){
        // For a visible save, the status image is hidden while the request is in flight and shown
        // again only on HTTP 200. A failed save leaves it hidden.
        if(!silentSave){
            setStatusVisibility(View.GONE);
        }
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getServerChangeUrl(getApplicationContext(), server.getIp()))
                .build();
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) {
                if(Looper.myLooper() == null){
                    Looper.prepare();
                }
                if(response.code() == 200){
                    if(!silentSave){
                        setStatusVisibility(View.VISIBLE);
                    }
                    // Re-reading the server after a save keeps selectedServer and the spinner in
                    // step with what was stored.
                    fetchCurrentServer();
                }else{
                    Log.e("SERVER", "Saving failed with code: " + response.code());
                }
            }
        });
    }

    /**
     * Load Servers
     * Loads the list of servers onto the spinner from the VADERS API.
     * @see tv.iptv.stream.api.VadersAPI
     */
    public void loadServers(){
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getServersUrl(getApplicationContext()))
                .build();
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try{
                    // A parse failure from here on skips the spinner update and shows an error
                    // instead.
                    // A reload replaces the list, so a second resume does not list the servers twice.
                    servers = Server.fromJsonArray(new JSONArray(response.body().string()));
                    // Create the string array from the servers
                    final ArrayList<String> serverNames = new ArrayList<>();
                    for(Server svr : servers){
                        serverNames.add(svr.getName());
                    }

                    serverSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener()
                        {
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                            {
                                // Before spinnerReady, position changes come from adapter setup or
                                // setSelection and are ignored. Nothing is saved either while no
                                // current server is known.
                                if(spinnerReady){
                                    Server chosenServer = servers.get(position);
                                    if(ServerDetectActivity.this.selectedServer != null){
                                        if(!chosenServer.getIp().equals(ServerDetectActivity.this.selectedServer.getIp())){
                                            saveServer(chosenServer, false);
                                        }
                                    }
                                }
                            }
                            public void onNothingSelected(AdapterView<?> parentView){
                            }
                        }
                    );

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ServerDetectActivity.this, android.R.layout.simple_spinner_item, serverNames);
                            serverSpinner.setAdapter(adapter);

                        }
                    });

                    // The current server is fetched after the list loads, so selectCurrentServer
                    // can find it among the spinner entries.
                    fetchCurrentServer();

                }catch(JSONException err){
                    err.printStackTrace();
                    ExceptionHandler.showError(ServerDetectActivity.this, "Server Error", "The server returned a bad response. Please try again.");
                }
            }
        });
    }

    /**
     * Selects the entry whose ip equals the current server's. Nothing changes when no server is
     * known or none matches, and passing false skips the animation.
     */
    public void selectCurrentServer(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(selectedServer != null){
                    for(int i = 0; i < servers.size(); i++){
                        Server s = servers.get(i);
                        if(s.getIp().equals(selectedServer.getIp())){
                            serverSpinner.setSelection(i, false);
                            break;
                        }
                    }
                }
            }
        });
        // Only react to spinner selections once the current server has been selected
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinnerReady = true;
            }
        }, 1000);
    }

    /**
     * Fetch Current Server
     *
     * Fetches the current selected server from the VADERS API - called on load with loadServers().
     * Returns a JSONObject representation of the selected server.
     * @see tv.iptv.stream.api.VadersAPI
     */
    public void fetchCurrentServer(){
        OkHttpClient client = HttpUtils.createHttpClient(this);
        Request request = new Request.Builder()
                .url(VadersAPI.getUserServerUrl(getApplicationContext()))
                .build();
        // Request errors are ignored, so the spinner keeps its present selection.
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleError(Call call, IOException err) {

            }

            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try {
                    selectedServer = Server.fromJsonObject(new JSONObject(response.body().string()));
                    selectCurrentServer();
                } catch (JSONException err) {
                    err.printStackTrace();
                    ExceptionHandler.showError(ServerDetectActivity.this, "Server Error", "The server returned a bad response. Please try again.");
                }
            }
        });
    }

    /**
     * Run Speed Test
     *
     * Attempts to run a speed test against each of the servers in the server list.
     * Each server is saved in turn, a live stream is requested and its HLS streams are downloaded (read only) while the time is recorded and the progress is updated.
     * After the speed test is completed, if more than half of the servers returned a result the fastest one will be saved as the server.
     * Otherwise the user will be notified that no changes have taken place and the server will be set back to the previously selected server.
     */
    public void runSpeedTest(){
        // This runs on its own thread from the start button, so the blocking calls and sleeps
        // below stay off the UI thread.
        Looper.prepare();
        Log.d("SERVER", "Speed test started...");
        // New save results object
        pingResults = new HashMap<>();
        OkHttpClient client = null;

        // Holds the previously selected server, we will select it at the end
        final Server originalServer = selectedServer;

        int serverProgress = 0;

        for(final Server s : servers){
            // Try to save the server
            saveServer(s, true);
            // saveServer returns before its request completes. This one-second pause is the only
            // wait before this server's stream is requested.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Create a new client
            client = HttpUtils.createHttpClient(this);

            // Get a stream url
            Request videoRequest = new Request.Builder().url(VadersAPI.getLiveStreamUrl(getApplicationContext(), 7941)).build();
                try {
                    final String serverName = s.getName();
                    serverProgress++;
                    // For example, the third of 4 servers shows 75.
                    updateProgress(0, serverName, (long)((float)serverProgress / (float)servers.size() * 100f));
                    // Execute is synchronous, getting back a final url with the redirect (if any)
                    Response response = client.newCall(videoRequest).execute();
                    final String url = response.request().url().toString();
                    // Timing starts after the stream request has returned, so only the segment
                    // downloads are measured.
                    long start = System.currentTimeMillis();
                    try {
                        downloadStreams(url, response.body().string());
                        long end = System.currentTimeMillis();
                        // A server gets a result only when every download succeeds; otherwise it
                        // counts against the threshold below.
                        pingResults.put(s, end - start);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    refreshResultsList();

                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Save the fastest server if more than half of the results are available
        // Otherwise notify the user that not enough info was given to properly select a server
        if(pingResults.size() > servers.size() / 2){
            Map<Server, Long> sorted = sortByValue(pingResults, true);
            // After an ascending sort the first key has the lowest time. The map cannot be empty
            // here, since its size exceeds half.
            final Server best = sorted.keySet().iterator().next();
            saveServer(best, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Set server to best result of: " + best.getName(), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Not enough test results. Changes have not been saved.", Toast.LENGTH_LONG).show();
                }
            });
            // Quietly restores the server that was current when the test began, if one was known.
            if(originalServer != null){
                saveServer(originalServer, true);
            }
        }
        // Both arcs end at 100 whatever the outcome.
        updateProgress(0, "Test Completed", 100);
        updateProgress(1, "Done", 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_detect);
        serverSpinner = findViewById(R.id.server_spinner);
        statusImage = findViewById(R.id.server_status_image);
        startButton = findViewById(R.id.speed_test_button);
        resultsList = findViewById(R.id.server_results);
        progressStack = findViewById(R.id.server_arcs);
        // Model 0 tracks servers tested and model 1 the downloads for the current server, matching
        // the updateProgress positions.
        ArrayList<ArcProgressStackView.Model> models = new ArrayList<>();
        models.add(new ArcProgressStackView.Model("", 0.0F, getResources().getColor(R.color.arc_background), getResources().getColor(R.color.arc_progress)));
        models.add(new ArcProgressStackView.Model("", 0.0F, getResources().getColor(R.color.arc_background), getResources().getColor(R.color.arc_progress)));
        progressStack.setModels(models);
        progressStack.animateProgress();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press starts a new thread, because runSpeedTest blocks on network calls and
                // sleeps. A press while a test still runs is ignored.
                if(speedTestThread != null && speedTestThread.isAlive()){
                    return;
                }
                speedTestThread = new Thread(new Runnable() {
                    public void run()
                    {
                        runSpeedTest();
                    }
                });
                speedTestThread.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Test started!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before reloading so that the selection made for the reloaded list is not saved.
        spinnerReady = false;
        loadServers();
    }
}
