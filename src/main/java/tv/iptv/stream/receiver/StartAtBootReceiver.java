package tv.iptv.stream.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.splash.SplashActivity;

public class StartAtBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        UserManager userManager = new UserManager(context);
        // Acts only when the user enabled start_at_boot and the action is BOOT_COMPLETED; any
        // other broadcast is ignored even with the preference set.
        if (userManager.getBooleanPreference("start_at_boot", false) && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Start the application
            userManager.putBooleanPreference("is_booting", true);
            Intent startupIntent = new Intent(context, SplashActivity.class);
            startupIntent.putExtra("is_booting", true);
            // The is_booting flag goes both into preferences and into this extra, so either can be
            // read at startup.
            // A receiver's context is not an activity, so the splash needs its own task.
            startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startupIntent);
        }
    }
}
