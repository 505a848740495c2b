/*
 * Hosts the settings screen: it applies the preference XML defaults, shows SettingsFragment as the
 * whole content, and closes on back-style keys.
 */
package tv.iptv.stream.settings.activity;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;

public class SettingsActivity extends VaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false, defaults are only written if they were not applied before, so stored choices
        // are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, Escape, D-pad left and Delete all finish the screen, and the key is still passed
        // on to the superclass.
        if((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE) || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DEL )) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
