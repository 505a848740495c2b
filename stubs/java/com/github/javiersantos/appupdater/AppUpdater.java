/*
 * Stand-in for com.github.javiersantos.appupdater.AppUpdater (AppUpdater library, not served at the version
 * the app calls). Only the members the app calls: it reads the update XML at the URL given with
 * setUpdateXML (<update><latestVersion>..</latestVersion><url>..</url><releaseNotes>..</releaseNotes></update>)
 * and, when latestVersion is newer than the app's versionName, shows the update dialog built from the
 * setters. An up-to-date app gets the "not available" dialog only when showAppUpdated(true) was set or the
 * check is a manual one.
 */
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import java.io.StringReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

public class AppUpdater {
    private final Context context;
    private Display display = Display.DIALOG;
    private UpdateFrom updateFrom = UpdateFrom.XML;
    private String xmlUrl;
    private String titleUpdate;
    private String contentUpdate;
    private String titleNoUpdate;
    private String contentNoUpdate;
    private String buttonUpdate;
    private String buttonDismiss;
    private String buttonDoNotShowAgain;
    private DialogInterface.OnClickListener updateClickListener;
    private int iconResId;
    private boolean showAppUpdated;
    private boolean manualCheck;
    private AlertDialog dialog;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Stored but never read, so this stub always shows a dialog; the library uses the display mode
     * to choose a dialog, snackbar or notification.
     */
    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    /**
     * Ignored here: this stub always fetches XML from the URL given to setUpdateXML, whereas the
     * library chooses its source (Google Play, GitHub, XML, JSON and others) by this value.
     */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdater setUpdateXML(String xmlUrl) {
        this.xmlUrl = xmlUrl;
        return this;
    }

    public AppUpdater setTitleOnUpdateAvailable(String title) {
        this.titleUpdate = title;
        return this;
    }

    public AppUpdater setContentOnUpdateAvailable(String content) {
        this.contentUpdate = content;
        return this;
    }

    public AppUpdater setTitleOnUpdateNotAvailable(String title) {
        this.titleNoUpdate = title;
        return this;
    }

    public AppUpdater setContentOnUpdateNotAvailable(String content) {
        this.contentNoUpdate = content;
        return this;
    }

    public AppUpdater setButtonUpdate(String text) {
        this.buttonUpdate = text;
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        this.updateClickListener = listener;
        return this;
    }

    public AppUpdater setButtonDismiss(String text) {
        this.buttonDismiss = text;
        return this;
    }

    /** null hides the button. */
    public AppUpdater setButtonDoNotShowAgain(String text) {
        this.buttonDoNotShowAgain = text;
        return this;
    }

    public AppUpdater setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public AppUpdater showAppUpdated(Boolean show) {
        this.showAppUpdated = show;
        return this;
    }

    /** Forgets the dialog and the manual flag of an earlier check. */
    public void reset() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        manualCheck = false;
    }

    public void setManualCheck(boolean manualCheck) {
        this.manualCheck = manualCheck;
    }

    public void checkForUpdates() {
        start();
    }

    /** Reads the update XML off the main thread and shows the dialog on it. */
    public void start() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String latestVersion = null;
                String notes = null;
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(xmlUrl).build()).execute();
                    String xml = response.body().string();
                    if (response.isSuccessful()) {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(new StringReader(xml));
                        String tag = null;
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                            if (event == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                            } else if (event == XmlPullParser.TEXT && tag != null) {
                                if (tag.equals("latestVersion")) {
                                    latestVersion = parser.getText().trim();
                                } else if (tag.equals("releaseNotes")) {
                                    notes = parser.getText().trim();
                                }
                            } else if (event == XmlPullParser.END_TAG) {
                                tag = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("AppUpdater", "Could not read the update XML at " + xmlUrl, e);
                }
                final String latest = latestVersion;
                final String releaseNotes = notes;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChecked(latest, releaseNotes);
                    }
                });
            }
        }).start();
    }

    private void onChecked(String latestVersion, String releaseNotes) {
        if (latestVersion == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (isNewer(latestVersion, installedVersion())) {
            String content = contentUpdate == null ? "" : contentUpdate;
            if (releaseNotes != null && !releaseNotes.isEmpty()) {
                content = content + "\n\n" + releaseNotes;
            }
            builder.setTitle(titleUpdate)
                    .setMessage(content)
                    .setPositiveButton(buttonUpdate, updateClickListener)
                    .setNegativeButton(buttonDismiss, null);
            if (buttonDoNotShowAgain != null) {
                // The button gets no listener here, so it only closes the dialog; in the library
                // it also stops later update prompts from showing.
                builder.setNeutralButton(buttonDoNotShowAgain, null);
            }
        } else if (showAppUpdated || manualCheck) {
            builder.setTitle(titleNoUpdate)
                    .setMessage(contentNoUpdate)
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            return;
        }
        dialog = builder.create();
        dialog.show();
    }

    private String installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /** Compares dot-separated numeric versions ("1.6.31" < "1.6.32" < "1.10"). */
    static boolean isNewer(String latest, String installed) {
        String[] a = latest.split("\\.");
        String[] b = installed == null ? new String[0] : installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
