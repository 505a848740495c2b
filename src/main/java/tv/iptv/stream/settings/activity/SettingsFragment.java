/*
 * Builds the settings screen from the preference XML and fills in choices computed at runtime:
 * boot screens and player types. It also wires handlers for server selection, logout, log sending
 * and update checks. The bouquet choices come from two chained HTTP requests, user preferences
 * first and the bouquet catalogue second, so userPreferences is set before the catalogue is turned
 * into entries and checked values. Changing the bouquet selection writes the new ids into
 * userPreferences and posts the whole object back. The fragment is registered as a
 * shared-preference listener only between onResume and onPause.
 */
package tv.iptv.stream.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.activity.LoginActivity;
import tv.iptv.stream.epg.activity.EpgActivity2;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.livetv.model.Bouquet;
import tv.iptv.stream.livetv.model.UserPreferences;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;
import tv.iptv.stream.player.PlayerType;
import tv.iptv.stream.serverdetect.ServerDetectActivity;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.activity.VodActivity;

public class SettingsFragment extends PreferenceFragmentCompat implements  SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences prefs;

    Preference version;
    Preference logout;
    Preference sendLog;
    Preference checkUpdates;
    Preference startAtBoot;
    Preference selectServer;
    Preference showEndedEvents;

    ListPreference bootActivity;
    ListPreference defaultPlayer;
    MultiSelectListPreference bouquets;

    /**
     * Filled from the first response; the bouquet change listener later mutates it and sends it
     * back.
     */
    UserPreferences userPreferences;
    List<Bouquet> bouquetList;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // Read once here to set the starting state of the boot screen choice.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        version = findPreference("version_code");
        logout = findPreference("logout");
        sendLog = findPreference("send_log");
        checkUpdates = findPreference("check_updates");
        startAtBoot = findPreference("start_at_boot");
        selectServer = findPreference("select_server");
        showEndedEvents = findPreference("mc_show_ended");
        // These casts need the XML to declare these keys with matching preference types; a
        // mismatch throws ClassCastException here.
        bootActivity = (ListPreference) findPreference("boot_activity");
        defaultPlayer = (ListPreference) findPreference("default_player");
        bouquets = (MultiSelectListPreference) findPreference("bouquets");

        showEndedEvents.setSummary("Show Ended Events For " + getResources().getString(R.string.programme_timezone));

        // The boot screen choice is usable only while start_at_boot is on. This covers the stored
        // value at creation, and the change listener below keeps it in step afterwards.
        if(prefs.getBoolean("start_at_boot", false)) {
            bootActivity.setEnabled(true);
            bootActivity.setSelectable(true);
        } else {
            bootActivity.setEnabled(false);
            bootActivity.setSelectable(false);
        }

        // Labels and values are parallel arrays, so choosing "Live Tv" stores the fully qualified
        // class name of LiveTvActivity.
        String bootArray[] = {"Main Menu", "Live Tv", "TV Guide", "VOD"};
        String bootValueArray[] = {MainMenuActivity.class.getName(), LiveTvActivity.class.getName(), EpgActivity2.class.getName(), VodActivity.class.getName()};

        bootActivity.setEntries(bootArray);
        bootActivity.setEntryValues(bootValueArray);

        // Values are the enum constant names and labels their toString(), so renaming a constant
        // leaves earlier stored values matching no entry.
        String playerPreferenceArray[] = new String[PlayerType.values().length];
        String playerPreferenceValueArray[] = new String[PlayerType.values().length];

        int i = 0;

        for (PlayerType pt : PlayerType.values()) {
            playerPreferenceValueArray[i] = pt.name();
            playerPreferenceArray[i] = pt.toString();
            i++;
        }

        defaultPlayer.setEntries(playerPreferenceArray);
        defaultPlayer.setEntryValues(playerPreferenceValueArray);

        startAtBoot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast relies on start_at_boot being a two-state preference; returning true
                // lets the new value be saved.
                Boolean isStartAtBootEnabled = (Boolean) newValue;

                bootActivity.setEnabled(isStartAtBootEnabled);
                bootActivity.setSelectable(isStartAtBootEnabled);

                return true;
            }
        });

        // The version shown is a fixed string, not read from the package.
        version.setTitle(String.format("Version: %s", "1.6.31"));

        selectServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), ServerDetectActivity.class);
                SettingsFragment.this.startActivity(i);

                return true;
            }
        });

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears every key in the cred file, not just the username. LoginActivity opens
                // only if a username was stored; with none, the click does nothing but is still
                // reported handled.
                SharedPreferences loginPrefs = getActivity().getSharedPreferences("cred", Context.MODE_PRIVATE);

                if(loginPrefs.contains("username")) {
                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    SettingsFragment.this.startActivity(intent);
                }

                return true;
            }
        });

        sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The toast is shown before the send starts, so it appears whatever the send's
                // outcome.
                Toast.makeText(getActivity(), "Log file sent!", Toast.LENGTH_LONG).show();

                // The cast relies on an ExceptionHandler being installed as the process-wide
                // default handler.
                ExceptionHandler exceptionHandler = (ExceptionHandler)Thread.getDefaultUncaughtExceptionHandler();
                exceptionHandler.sendLogFile(new VadersAPICallBack(null));

                return true;
            }
        });

        checkUpdates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainMenuActivity.getAppUpdater().reset();
                MainMenuActivity.getAppUpdater().setManualCheck(true);
                MainMenuActivity.getAppUpdater().checkForUpdates();
                // After starting the check, the screen is left through a back press.
                getActivity().onBackPressed();

                return true;
            }
        });

        // First of two chained requests. The bouquet request is sent only from inside this
        // response handler, so userPreferences is parsed before bouquet entries are built. If this
        // JSON fails to parse, the second request is never sent and the bouquet entries are not
        // filled in.
        Request request = new Request.Builder()
                .url(VadersAPI.getUserPreferencesUrl(getActivity()))
                .build();

        // The cast assumes the fragment is hosted by SettingsActivity.
        HttpUtils.createHttpClient(getActivity()).newCall(request).enqueue(new VadersAPICallBack((SettingsActivity) getActivity()) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                try {
                    userPreferences = UserPreferences.fromJson(new JSONObject(response.body().string()));

                    Request bouquetsRequest = new Request.Builder()
                            .url(VadersAPI.getBouquetsUrl(getActivity()))
                            .build();

                    HttpUtils.createHttpClient(getActivity()).newCall(bouquetsRequest).enqueue(new VadersAPICallBack((SettingsActivity) getActivity()) {
                        @Override
                        public void handleResponse(Call call, Response response) throws IOException {
                            try {
                                String json = response.body().string();
                                bouquetList = Bouquet.fromJsonArray(new JSONArray(json));

                                List<String> bouquetValuesList = new ArrayList<>();
                                List<String> bouquetNamesList = new ArrayList<>();
                                List<String> bouquetDefaultsList = new ArrayList<>();

                                // Names and ids are added in the same order, so entry i and value
                                // i describe the same bouquet. Ids become strings because the
                                // preference holds string values: id 12 is stored as "12".
                                for (Bouquet b : bouquetList) {
                                    bouquetNamesList.add(b.getName());
                                    bouquetValuesList.add(Integer.toString(b.getId()));
                                }

                                // The user's saved ids become the checked set. An id missing from
                                // the catalogue is kept in the set but matches no entry.
                                for (int bouquetId : userPreferences.getBouquets()) {
                                    bouquetDefaultsList.add(Integer.toString(bouquetId));
                                }

                                bouquets.setEntries(bouquetNamesList.toArray(new String[bouquetNamesList.size()]));
                                bouquets.setEntryValues(bouquetValuesList.toArray(new String[bouquetValuesList.size()]));
                                bouquets.setDefaultValue(bouquetDefaultsList.toArray(new String[bouquetDefaultsList.size()]));
                                // The default only applies to a preference not yet shown: the user's bouquets are checked here.
                                bouquets.setValues(new HashSet<>(bouquetDefaultsList));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        bouquets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checked values are turned back into ints in set iteration order, so {"3","12"}
                // becomes 3 and 12. The bouquet list in userPreferences is replaced, and the whole
                // object is posted as JSON to the user-preferences URL.
                Set<String> sets = (Set<String>) newValue;
                List<Integer> list = new ArrayList<>();

                for (String item: sets) {
                    // parseInt throws on a non-numeric value; the values come from the ids written
                    // above as decimal strings.
                    int data = Integer.parseInt(item);
                    list.add(data);
                }

                // userPreferences is only assigned once the first request has returned.
                userPreferences.setBouquets(list);

                JSONObject userPreferencesJsonObject = userPreferences.toJson();
                OkHttpClient client = HttpUtils.createHttpClient(getActivity());
                MediaType JSON = MediaType.parse("application/json");
                RequestBody postBody = RequestBody.create(JSON, userPreferencesJsonObject.toString());

                Request request = new Request.Builder()
                        .url(VadersAPI.getUserPreferencesUrl(getActivity().getApplicationContext()))
                        .post(postBody)
                        .build();

                client.newCall(request).enqueue(new VadersAPICallBack((SettingsActivity) getActivity()) {
                    @Override
                    public void handleResponse(Call call, Response response) {
                        // The toast is posted to the UI thread so it is shown from there, whatever
                        // thread handleResponse runs on. A screen left before the answer shows none.
                        final SettingsActivity activity = (SettingsActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Categories Saved!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                // Returns true before the server answers, so the new selection is kept locally
                // whatever the POST result.
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration is undone in onPause(), so the two calls must stay paired.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the listener added in onResume, so it is not called while the screen is
        // paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
