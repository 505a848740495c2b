/*
 * Reads and writes the signed-in user's settings in the app's default shared preferences and
 * starts the account lookup request. The getters catch a NullPointerException, print it and return
 * the default, so a null context yields the default instead of a crash. The setters write through
 * commit(), which returns only after the change is stored. A value written just before another
 * screen starts is therefore already readable there.
 */
package tv.iptv.stream.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import okhttp3.Callback;
import okhttp3.Request;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.utils.HttpUtils;

public class UserManager {

    private Context context;
    private static boolean enabledFlag = false;
    private static boolean adminFlag = false;
    private static Date expiryDate = null;

    public UserManager(Context context) {
        this.context = context;
    }

    public String getUsername() {
        return getStringPreference("username", null);
    }

    /**
     * Returns defaultValue when the key is absent. Username and password pass null, so both stay
     * null until setUsername or setPassword has run.
     */
    public String getStringPreference(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ret = preferences.getString(key, defaultValue);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Takes seconds and stores milliseconds under exp_date, so 60 is stored as 60000.
     */
    public void setExpiryDate(long ts) {
        putLongPreference("exp_date", ts * 1000);
    }

    public void setUsername(String username) {
        putStringPreference("username", username);
    }

    @SuppressLint("ApplySharedPref")
    public void putLongPreference(String key, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Sends a GET to the VOD user URL built from the given credentials, not the stored ones.
     * enqueue runs it asynchronously, so the callback methods run on an OkHttp worker thread
     * rather than the UI thread. If building or queuing the call throws, the exception is only
     * printed and the callback is never invoked.
     */
    public void fetchUserInfo(String username, String password, Callback callback) {

        try {
            HttpUtils
                    .createHttpClient(null)
                    .newCall(
                            new Request.Builder()
                                    .url(VadersAPI.getVodUserUrl(username, password))
                                    .build()
                    )
                    .enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdminEnabled(boolean adminEnabled) {
        putBooleanPreference("admin_enabled", adminEnabled);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        boolean ret = defaultValue;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ret = preferences.getBoolean(key, defaultValue);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getPassword() {
        return getStringPreference("password", null);
    }

    /**
     * Reads from the separate cred preferences file, which LoginActivity fills after a successful
     * login, not from the default preferences used by getUsername and getPassword.
     */
    public String getCredential(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("cred", Context.MODE_PRIVATE);
            ret = preferences.getString(key, defaultValue);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setPassword(String password) {
        putStringPreference("password", password);
    }

    @SuppressLint("ApplySharedPref")
    public void putBooleanPreference(String key, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setEnabled(boolean enabled) {
        putBooleanPreference("enabled", enabled);
    }

    @SuppressLint("ApplySharedPref")
    public void removePreference(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public void putStringPreference(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
