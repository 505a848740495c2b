/*
 * Turns ExoPlayer track formats into short readable labels and hands VOD items or timeshifted TV
 * programs to an external player app. describeFormat() joins whichever parts of a format are
 * known, skipping unknown ones through the small getters and joinNonEmpty(). playMedia() resolves
 * the media's URL, requests it asynchronously to learn the URL reached after redirects, then
 * starts the chosen player's activity with a title and, for VOD, a resume position. Launch
 * failures are turned into an error dialog on the UI thread.
 */
package tv.iptv.stream.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.VodUtil;
import tv.iptv.stream.vod.model.VodItem;

public final class PlayerUtil {

    /**
     * Video labels are built from resolution, bitrate, id and MIME type; audio labels from
     * language, channels, bitrate, id and MIME type; any other track gets only a language name.
     * Example: 1280x720 at 2500000 bps, id 1, video/avc gives "1280x720, 2.50Mbit, id:1,
     * video/avc". An all-empty result, such as a text track with language "und", becomes
     * "unknown".
     */
    public static String describeFormat(Format format) {
        String res;
        String bitrateText = getBitrateText(format);
        if (MimeTypes.isVideo(format.sampleMimeType)) {
            res = joinNonEmpty(getResolution(format), bitrateText);
            res = joinNonEmpty(res, getIdText(format));
            res = joinNonEmpty(res, getMimeType(format));
        } else if (MimeTypes.isAudio(format.sampleMimeType)) {
            res = joinNonEmpty(getLanguage(format), getAudioChannels(format));
            res = joinNonEmpty(res, bitrateText);
            res = joinNonEmpty(res, getIdText(format));
            res = joinNonEmpty(res, getMimeType(format));
        } else {
            res = toLanguageName(getLanguage(format));
        }
        return res.length() == 0 ? "unknown" : res;
    }

    /**
     * Matches case-insensitively by prefix, so "eng" or "English" both give English; any other
     * code, including an empty one, is returned unchanged.
     */
    private static String toLanguageName(String languageCode) {
        if (languageCode.toLowerCase().startsWith("eng")) {
            return "English";
        } else if (languageCode.toLowerCase().startsWith("fre")) {
            return "French";
        } else if (languageCode.toLowerCase().startsWith("spa")) {
            return "Spanish";
        } else if (languageCode.toLowerCase().startsWith("por")) {
            return "Portuguese";
        } else if (languageCode.toLowerCase().startsWith("ita")) {
            return "Italian";
        } else if (languageCode.toLowerCase().startsWith("dut")) {
            return "Dutch";
        } else {
            return languageCode;
        }
    }

    private static String getResolution(Format format) {
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE ? ""
                : format.width + "x" + format.height;
    }

    /**
     * Both the channel count and the sample rate must be known; for example 2 and 48000 give "2ch,
     * 48000Hz".
     */
    private static String getAudioChannels(Format format) {
        return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE ? ""
                : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }


    private static String getLanguage(Format format) {
        // The undetermined code "und" is treated the same as a missing language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    private static String getBitrateText(Format format) {
        int bitrate = format.bitrate;
        // Converts bits per second to megabits with two decimals, e.g. 2500000 gives "2.50Mbit";
        // Locale.US keeps the decimal point regardless of the device locale.
        return bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    private static String getIdText(Format format) {
        return format.id == null ? "" : "id:" + format.id;
    }

    private static String getMimeType(Format format) {
        return format.sampleMimeType == null ? "" : format.sampleMimeType;
    }

    private static String joinNonEmpty(String existing, String other) {
        // Empty parts are skipped, so no stray separators appear: ("", "b") gives "b", ("a", "")
        // gives "a", and ("a", "b") gives "a, b".
        return existing.length() == 0 ? other : other.length() == 0 ? existing
                : existing + ", " + other;
    }

    /**
     * A VodItem supplies its URL, title and id as the resume key; a TvProgram supplies a timeshift
     * URL built from its start, end and channel stream id, and has no resume key. The external app
     * is started from the OkHttp callback, and only the vlc and mxplayer cases launch anything.
     */
    public static void playMedia(final VaderActivity activity, final PlayerType playerType, Object media, final UserManager userManager) {
        String url = null;
        String title = null;
        String resumeId = null;

        if (media instanceof VodItem) {
            url = ((VodItem) media).getVideoUrl(activity.getApplicationContext());
            title = ((VodItem) media).getTitle();
            resumeId = ((VodItem) media).getId();
        } else if (media instanceof TvProgram) {
            TvProgram program = (TvProgram) media;
            url = VadersAPI.getTimeshiftUrl(activity.getApplicationContext(), program.getStartTime(), program.getEndTime(), program.getChannel().getStreamId());
            title = program.getTitle();
        }

        final String finalTitle = title;
        final String finalUrl = url;
        final String finalResumeId = resumeId;
        // The URL is fetched first so that redirects are followed and the external app receives
        // the resolved address.
        Call.Factory httpClient = HttpUtils.createHttpClient(activity);
        Request request = new Request.Builder().url(finalUrl).build();
        Call call = httpClient.newCall(request);

        call.enqueue(new VadersAPICallBack(activity) {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // URL of the final request, after redirects; the body itself is not needed
                    String streamUrl = response.request().url().toString();
                    // Closing the response releases its connection, since only the request URL is
                    // read.
                    response.close();
                    switch (playerType) {
                        case vlc:
                            Uri uri = Uri.parse(streamUrl);
                            Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                            vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                            vlcIntent.setDataAndTypeAndNormalize(uri, "video/*");
                            vlcIntent.putExtra("title", finalTitle);

                            // A stored position of -1 is sent as 0, and any other value is
                            // narrowed to int for the intent extra.
                            if (finalResumeId != null) {
                                long resumePosition = VodUtil.getPlaybackPosition(userManager, finalResumeId);
                                vlcIntent.putExtra("from_start", false);
                                vlcIntent.putExtra("position", resumePosition != -1 ? (int) resumePosition : 0);
                            } else {
                                vlcIntent.putExtra("from_start", true);
                            }

                            // The request code is the player's enum code, so the activity result
                            // can tell which player returned.
                            activity.startActivityForResult(vlcIntent, PlayerType.vlc.getCode());
                            break;
                        case mxplayer:
                            PackageManager pm = activity.getPackageManager();
                            String packageName = "com.mxtech.videoplayer.pro";
                            // The pro package is preferred and the ad-supported one is the
                            // fallback; with neither installed, ActivityNotFoundException is
                            // thrown and the catch below reports it.
                            if (pm.getLaunchIntentForPackage(packageName) == null) {
                                packageName = "com.mxtech.videoplayer.ad";
                                if (pm.getLaunchIntentForPackage(packageName) == null) {
                                    throw new ActivityNotFoundException();
                                }
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(streamUrl), "video/*");
                            intent.setPackage(packageName);
                            intent.putExtra("return_result", true);
                            intent.putExtra("title", finalTitle);

                            if (finalResumeId != null) {
                                long resumePosition = VodUtil.getPlaybackPosition(userManager, finalResumeId);
                                intent.putExtra("position", resumePosition != -1 ? (int) resumePosition : 0);
                            }

                            activity.startActivityForResult(intent, PlayerType.mxplayer.getCode());
                            break;
                    }
                } catch (Exception e) {
                    String message;
                    // A missing app gets an installation hint; any other exception suggests
                    // choosing a different default player.
                    if (e instanceof ActivityNotFoundException) {
                        message = "Unable to play media using " + playerType.toString()
                                + ". Ensure that " + playerType.toString() + " is installed correctly in your Applications.";
                    } else {
                        message = "There was an error playing media using " + playerType.toString()
                                + ". Please select a different default player from the Settings.";
                    }
                    final String finalMessage = message;
                    // OkHttp delivers enqueue callbacks on a background thread, so the dialog is
                    // built and shown through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle("Playback Error")
                                    .setIcon(R.drawable.ic_error_black)
                                    .setMessage(finalMessage)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                            dialog.show();
                        }
                    });
                }
            }
        });
    }
}
