/*
 * Helpers for guide display: loadImage starts a Fresco fetch of a decoded image, and the two
 * format methods turn millisecond timestamps into short time and date labels in the default time
 * zone.
 */
package tv.iptv.stream.epg.activity.util;

import android.content.Context;
import android.net.Uri;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EPGUtil {

    /**
     * Uses a 12-hour clock with an AM/PM marker, so in an English locale 13:05 prints as "01:05
     * PM".
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a");

    public static DataSource<CloseableReference<CloseableImage>> loadImage(final Context context, final String url,
                                                                           final BaseBitmapDataSubscriber listener) {
        // Sets high priority and progressive rendering, and makes FULL_FETCH the lowest permitted
        // level, which lets the pipeline go to the network when no cache holds the image.
        final ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setRequestPriority(Priority.HIGH)
                .setProgressiveRenderingEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build();
        DataSource<CloseableReference<CloseableImage>> ds = Fresco.getImagePipeline().fetchDecodedImage(request, context);
        if (listener != null) {
            // CallerThreadExecutor runs the subscriber's callbacks on whatever thread delivers the
            // result, so a listener cannot assume it is on the main thread.
            ds.subscribe(listener, CallerThreadExecutor.getInstance());
        }
        return ds;
    }

    public static String formatTime(final long timestamp) {
        return timeFormatter.print(timestamp);
    }

    public static String formatDate(final long timestamp) {
        LocalDate date = new LocalDate(timestamp);
        // Prints the short weekday name, then day/month without zero padding; for example, day 5
        // of month 3 gives "5/3" after the weekday.
        return date.dayOfWeek().getAsShortText() + " " + date.getDayOfMonth() + "/" + date.getMonthOfYear();
    }
}
