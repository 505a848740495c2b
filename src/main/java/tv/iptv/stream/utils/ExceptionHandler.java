/*
 * Collects crash and device logs, stores them as files in the app's files folder, and can send
 * either one as plain text by POST through OkHttp. On a crash, uncaughtException writes crash.log,
 * starts the bug report screen and kills the process; sendCrashLog later reads that file back, and
 * sendLogFile dumps logcat into app.log. Sending is asynchronous, with the result going to the
 * caller's Callback, and showError puts a dialog on the UI thread from any thread.
 */
package tv.iptv.stream.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.bugreport.BugReportActivity;

/**
 * The app's crash handler: keeps the report of an uncaught exception in the app's files folder
 * (read back by the bug report screen's new process), opens the bug report screen and ends the
 * process. It also sends that report and the device log to the submit-log URL.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        // A header naming the crashing activity and device model, then the full stack trace.
        String crashLog = "Crash in " + activity.getClass().getName() + " on " + Build.MANUFACTURER + " " + Build.MODEL
                + " (SDK " + Build.VERSION.SDK_INT + ")\n\n" + stackTrace;
        Log.e("CRASH", crashLog);
        // Written before the bug report screen starts, so the report is on disk before the process
        // dies.
        write(new File(activity.getFilesDir(), "crash.log"), crashLog);

        Intent intent = new Intent(activity, BugReportActivity.class);
        // A new task that clears the old one, so the screen does not come up over the crashed
        // activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        // Ends the crashed process without handing the exception to any other handler.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void sendCrashLog(Callback callback) {
        String crashLog = null;
        try (InputStream in = new FileInputStream(new File(activity.getFilesDir(), "crash.log"))) {
            crashLog = readAll(in);
        } catch (IOException e) {
            // A missing file also lands here; an empty body is then still sent.
            Log.e("CRASH", "Could not read the crash report", e);
        }
        post(crashLog, callback);
    }

    /** Writes the device log to the app's log file and sends that file. */
    public void sendLogFile(Callback callback) {
        String log;
        try {
            // "-d" makes logcat print the buffered log and exit, so reading to the end terminates;
            // stderr is merged into the same stream.
            Process process = new ProcessBuilder().command("logcat", "-d").redirectErrorStream(true).start();
            log = readAll(process.getInputStream());
        } catch (IOException e) {
            // The error text is saved and sent in place of the log.
            log = "Could not read the device log: " + e;
        }
        write(new File(activity.getFilesDir(), "app.log"), log);
        post(log, callback);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at end of stream. The bytes are decoded once at the end, so
        // a UTF-8 character split across reads stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void write(File file, String text) {
        // Replaces any earlier file content; failures are only logged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("LOG", "Could not write " + file.getName(), e);
        }
    }

    private void post(String text, Callback callback) {
        // The body is the text as UTF-8 plain text, or an empty body when the text is null.
        Request request = new Request.Builder()
                .url(VadersAPI.getSubmitLogUrl())
                .post(RequestBody.create(TEXT, text == null ? "" : text))
                .build();
        // enqueue returns at once; OkHttp calls the callback on its own thread when the request
        // ends or fails.
        HttpUtils.createHttpClient(activity).newCall(request).enqueue(callback);
    }

    public static void showError(final Activity activity, final String title, final String message) {
        // Posted to the UI thread, so callers such as network callbacks may call it from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
