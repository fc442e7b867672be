package com.sellalia.common.catalog.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.FollowableFeed;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Static helpers for content URLs, relative times, saving images, version lookup and navigation.
 */
public class ContentHelper extends Utils {
    private static final Class<?> logTag = ContentHelper.class;

    /**
     * A non-blank URL is returned trimmed. A blank or null one is replaced by the content_url
     * format filled with spanSize.
     */
    @NonNull
    public static String resolveContentUrl(@NonNull String contentUrl, int spanSize) {
        String targetUrl;

        if (!isBlankOrNull(contentUrl)) {
            targetUrl = contentUrl.trim();
        } else {
            targetUrl = getApiUrlFormat(R.string.content_url, Integer.toString(spanSize));
        }

        return targetUrl;
    }

    /**
     * This value is computed again on every formatTimeAgo call, so each result is measured
     * against the current time.
     */
    private static Calendar pacificNow;
    public static CharSequence formatTimeAgo(@NonNull Date date) {
        // 'now' is determined for the Pacific time zone, which is pacificNow.
        TimeZone pacific = TimeZone.getTimeZone("America/Los_Angeles");

        // Fall back to other names when the zone resolves without an offset.
        if (pacific.getRawOffset() == 0) {
            // TimeZone.getTimeZone returns GMT for an id it does not know, which the
            // zero-offset test detects.
            pacific = TimeZone.getTimeZone("US/Pacific");
            if (pacific.getRawOffset() == 0) {
                // GMT-08 is a fixed offset of minus eight hours with no daylight saving. It is
                // used only when neither named zone resolves.
                pacific = TimeZone.getTimeZone("GMT-08");
            }
        }

        // Capture 'now' for the time zone
        pacificNow = new GregorianCalendar(pacific);
        // The clone lets this copy format in Pacific time without changing the zone of the
        // shared DateFormat.
        SimpleDateFormat localDateFormat = (SimpleDateFormat)ISO_DATE_FORMAT.clone();
        localDateFormat.setTimeZone(pacific);
        String localDate = localDateFormat.format(pacificNow.getTime());
        // The Pacific wall-clock text is read back through parseDate, and pacificNow takes
        // whatever instant that returns.
        Date now = parseDateWithFallback(localDate, true);
        pacificNow.setTimeInMillis(now.getTime());

        // Determine time ago from pacificNow.
        long dateDiff = pacificNow.getTime().getTime() - date.getTime();
        String timeAgoText;
        // A date in the future gives a negative difference and also shows "just now".
        if (dateDiff < 60*1000) {
            timeAgoText = "just now";
        }
        else {
            long divisor;
            String units;
            if (dateDiff < 60*60*1000) {
                divisor = 60*1000;
                units = " minute";
            }
            else if (dateDiff < 24*60*60*1000) {
                divisor = 60*60*1000;
                units = " hour";
            }
            else if (dateDiff < 7*24*60*60*1000) {
                divisor = 24*60*60*1000;
                units = " day";
            }
            else if (dateDiff < 31L*24*60*60*1000) {
                // Seven days is 604,800,000 ms, which still fits in an int, so no long suffix is
                // needed here.
                divisor = 7*24*60*60*1000;
                units = " week";
            }
            else if (dateDiff < 365L*24*60*60*1000) {
                // 31L keeps the product in long: 31 days is 2,678,400,000 ms, above the int
                // maximum of 2,147,483,647.
                divisor = 31L*24*60*60*1000;
                units = " month";
            }
            else {
                divisor = 365L*24*60*60*1000;
                units = " year";
            }
            // Integer division truncates. Example: 90 minutes is 5,400,000 ms, divided by
            // 3,600,000 gives "1 hour ago". 40 days falls in months and gives 40 / 31 = 1. Months
            // count as 31 days and years as 365.
            int timeAgo = (int)(dateDiff / divisor);
            timeAgoText = timeAgo + units;
            // Each bucket's lower bound keeps the count at 1 or more, so only counts above 1 take
            // the plural.
            if (timeAgo > 1) {
                timeAgoText += "s";
            }
            timeAgoText += " ago";
        }
        return timeAgoText;
    }

    /**
     * Moves the pager to index when its adapter holds that page; does nothing otherwise.
     */
    public static void setCurrentItemSafe(ViewPager pager, int index) {
        if (pager != null && pager.getAdapter() != null && index >= 0 && index < pager.getAdapter().getCount()) {
            pager.setCurrentItem(index);
        }
    }

    /**
     * @return true when images cannot be saved, because no external storage is mounted
     */
    public static boolean isDownloadDisabled() {
        return !isExternalStorageMounted();
    }

    /**
     * @return true while the activity is alive and its window has focus, so the user sees it
     */
    public static boolean isActivityInForeground(Activity activity) {
        return isActivityAlive(activity) && activity.hasWindowFocus();
    }

    /**
     * Reports an ad event, labelled with the ad's id, while the activity is alive.
     */
    public static void sendTrackingEvent(String eventType, String adId, Activity activity) {
        if (isActivityAlive(activity)) {
            Tracker.trackLabeledAction("Ads", eventType, adId);
        }
    }

    /**
     * @return true if the shared Pictures folder exists or can be made, so images can be saved
     */
    private static boolean hasSdCard() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return pictures != null && (pictures.isDirectory() || pictures.mkdirs());
    }

    /**
     * Download an image and save it to the device Gallery.
     * 
     * @param activity    the activity to use as a context for messages during the save
     *                    process.
     * @param url         the download url of the image to save
     * @param filePath    the desired local path for the saved file, the implied filename is
     *                    used.
     * @param albumName   the name of the album to place the file in
     * @param title       the optional title for the image
     * @param description optional text to associate with the image
     * @param date        the optional date the image was taken
     */
    public static void saveImageToGallery(@NonNull final Activity activity,
            @NonNull final String url, @NonNull final String filePath,
            @NonNull final String albumName, String title, String description, Date date) {

        // Returns with no message when external storage is not mounted. A missing SD card shows a
        // dialog instead.
        if (!isExternalStorageMounted()) {
            return;
        }
        if (!hasSdCard()) {
            ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(activity, null, "image_not_saved");
            String message = activity.getResources().getString(R.string.image_not_saved);
            message += activity.getResources().getString(R.string.no_sd_card);
            dialogBuilder.description = message;
            dialogBuilder.addSecondaryButton(android.R.string.ok, "ok").show();
            return;
        }

        try {
            // The dialog is shown here and the download runs on a worker thread. Any exception
            // from showing the dialog or starting the thread is swallowed by the outer catch.
            final ProgressDialog saveWait = ProgressDialog.show(activity, "", "Saving...", true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        // Resolve the local filename and directory
                        int fileNameStart = filePath.lastIndexOf('/');
                        String fileName = (fileNameStart < 0 ? filePath : filePath.substring(fileNameStart + 1));

                        // Attempt to use original file extension
                        int extensionStart = url.lastIndexOf('.');
                        // Example: filePath "/a/b/cat" and a URL ending in "pic.png" give
                        // "cat.png". The URL's extension is used only when its last dot follows
                        // its last slash, so a dot only in the host part is ignored.
                        if (extensionStart >= 0 && extensionStart > url.lastIndexOf('/')) {
                            fileName += url.substring(extensionStart);
                        }

                        File localDirectory = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), albumName);

                        localDirectory.mkdirs();

                        // split extension from name
                        extensionStart = fileName.lastIndexOf('.');
                        String extn;
                        // A name with no extension is saved as .jpg.
                        if (extensionStart < 0) {
                            extn = ".jpg";
                        } else {
                            extn = fileName.substring(extensionStart);
                            fileName = fileName.substring(0, extensionStart);
                        }

                        // Grab the remote file
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                            .url(url)
                            .build();

                        Response response = null;
                        Bitmap originalImage = null;
                        try {
                            response = client.newCall(request).execute();
                            ResponseBody body = response.body();
                            if (body != null) {
                                InputStream bodyStream = body.byteStream();
                                originalImage = BitmapFactory.decodeStream(bodyStream);
                            }
                        } finally {
                            // The body is fully decoded before the response is closed here.
                            closeQuietly(response);
                        }

                        Bitmap.CompressFormat format = null;
                        String mimeType = null;
                        if (extn.equalsIgnoreCase(".png")) {
                            format = Bitmap.CompressFormat.PNG;
                            mimeType = "image/png";
                        } else if (extn.equalsIgnoreCase(".jpg") || extn.equalsIgnoreCase(".jpeg")) {
                            format = Bitmap.CompressFormat.JPEG;
                            mimeType = "image/jpeg";
                        } else if (extn.equalsIgnoreCase(".gif")) {
                            mimeType = "image/gif";
                        } else {
                            Logger.error(logTag, "Unrecognized image time while saving: " + extn);
                        }

                        // If the download or decode failed, originalImage is null, nothing is
                        // written and the result reports failure.
                        if (originalImage != null) {
                            File imageFile = new File(localDirectory, fileName + extn);
                            int versionNumber = 0;
                            // Existing files are never overwritten: if "cat.png" is taken the name
                            // becomes "cat (1).png", then "cat (2).png", and so on.
                            while (imageFile.exists()) {
                                versionNumber++;
                                imageFile = new File(localDirectory, fileName + " (" + versionNumber + ")" + extn);
                            }

                            ContentValues contentValues = new ContentValues();
                            if (title != null)
                                contentValues.put(Images.Media.TITLE, title);
                            if (description != null)
                                contentValues.put(Images.Media.DESCRIPTION, description);
                            if (date != null)
                                contentValues.put(Images.Media.DATE_TAKEN, date.getTime());
                            if (mimeType != null)
                                contentValues.put(Images.Media.MIME_TYPE, mimeType);
                            contentValues.put(Images.Media.DATA, imageFile.getAbsolutePath());

                            Logger.info(logTag, "Saving to file: " + imageFile.getAbsolutePath());
                            FileOutputStream imageStream = null;
                            try {
                                // Only .png, .jpg and .jpeg set a compress format, and success is
                                // set only in that case. PNG is lossless and ignores the quality
                                // of 90.
                                if (format != null) {
                                    imageStream = new FileOutputStream(imageFile);
                                    originalImage.compress(format, 90, imageStream);
                                    // The image counts as saved even if the scan below fails.
                                    success = true;

                                    // Scanning the file lets the Gallery index the saved image.
                                    if (!activity.isFinishing()) {
                                        MediaScannerConnection.scanFile(activity,
                                            new String[] { imageFile.toString() }, null, null);
                                    }
                                }
                            } finally {
                                closeQuietly(imageStream);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.warn(logTag, "Error saving image from network", ex);
                    }

                    // On completion, be sure to remove the dialog if it has not already removed itself
                    if (!activity.isFinishing()) {
                        try {
                            // dismiss can throw IllegalArgumentException when the dialog's window
                            // is no longer attached.
                            saveWait.dismiss();
                        } catch (IllegalArgumentException e) {
                            // Ignored; the dialog is treated as dismissed.
                        }
                        final boolean saveResult = success;

                        // The result dialog is built on the UI thread because this code runs on
                        // the worker thread. Any exception while showing it is ignored.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String message;
                                    if (saveResult) {
                                        message = activity.getString(R.string.image_saved);
                                    } else {
                                        message = activity.getString(R.string.image_not_saved);
                                        // The SD card check is repeated so the failure message
                                        // reflects the state after the attempt.
                                        if (!hasSdCard()) {
                                            message += activity.getString(R.string.no_sd_card);
                                        }
                                    }
                                    ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(
                                            activity, null, "image_save_result");
                                    dialogBuilder.description = message;
                                    dialogBuilder.addSecondaryButton(android.R.string.ok, "ok").show();
                                } catch (Exception e) {
                                    // Intentionally ignored.
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch(Exception e) {
            // Intentionally ignored.
        }
    }

    /**
     * Returns the PackageInfo of this app's own package with no extra flags, and callers read its
     * versionCode. Throws NameNotFoundException if the lookup fails.
     */
    public static PackageInfo getVersionNameFromCode(@NonNull Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static void openMarketPage(@NonNull Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing for the given package through the market scheme.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }

    /**
     * A link whose scheme matches deep_link_protocol, ignoring case, goes to deepLinkController.
     * Any other link opens only if some activity can handle it, and is otherwise dropped without
     * notice. A URI with no scheme takes the external path.
     */
    @UiThread
    public static void openDeepLink(@NonNull MainActivity activity, String stringUri) {
        if (!isBlankOrNull(stringUri)) {
            Uri uri = Uri.parse(stringUri);
            String appProtocol = activity.getString(R.string.deep_link_protocol);
            if (appProtocol.equalsIgnoreCase(uri.getScheme())) {
                activity.deepLinkController.handleUri(uri);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If a compatible activity exists, navigate
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        }
    }

    @Nullable
    public static String getLargeThumbnailUrl(String thumbnailUrl) {
        int thumbnailWidth = BaseApplication.getAppResources().getDimensionPixelSize(
                                R.dimen.thumbnail_video_large_width);
        // Width is capped at 550 px. Height comes from the large size and is capped at 309 px by
        // getThumbnailDimension.
        thumbnailWidth = thumbnailWidth > 550 ? 550 : thumbnailWidth;
        return getResizedImageUrl(thumbnailUrl, thumbnailWidth, getThumbnailDimension(2));
    }

    @Nullable
    public static String getThumbnailUrlForSize(String thumbnailUrl, int size) {
        return getResizedImageUrl(thumbnailUrl, 0, getThumbnailDimension(size));
    }

    // Size 1 is medium, 2 is large, anything else is small.
    private static int getThumbnailDimension(int size) {
        int thumbnailDimension;
        switch (size) {
            case 1:
                thumbnailDimension = R.dimen.thumbnail_video_medium_height;
                break;
            case 2:
                thumbnailDimension = R.dimen.thumbnail_video_large_height;
                break;
            default:
                thumbnailDimension = R.dimen.thumbnail_video_small_height;
        }
        int smallThumbnailHeight = BaseApplication.getAppResources().getDimensionPixelSize(thumbnailDimension);
        // The 309 px cap applies to every size, not only the small one.
        return smallThumbnailHeight > 309 ? 309 : smallThumbnailHeight;
    }

    /**
     * Prompts when the item is followable, the watchlist is enabled and no stored feed equals one
     * built from the item's title and navigationUrl. With no stored feeds at all it always prompts
     * in that case.
     */
    public static boolean shouldPromptFollow(@NonNull PageItem item) {
        boolean prompt = false;

        if (item.followable && AppFeatures.instance.watchlistEnabled) {
            FollowableFeed followableFeed =  new FollowableFeed(item.title, item.navigationUrl);
            List<FollowableFeed> followedFeeds = AppPreferences.getFollowedFeeds();
            if (followedFeeds == null || !followedFeeds.contains(followableFeed)) {
                prompt = true;
            }
        }

        return prompt;
    }

    /**
     * Determine if the comparison {@link Date} is the {@code years} older than the current
     * {@link Date}.
     *
     * @param comparison The comparison date.
     * @param years The number of years old to validate.
     *
     * @return {@code true} if the {@code comparison} date is at least {@code years} older
     * than the current date; {@code false} otherwise, even if the dates are the same such
     * that the comparison date is not older.
     */
    public static boolean isOlderThanYears(Calendar comparison, int years) {
        // Only calendar fields are compared, so time of day is ignored and each calendar's own
        // zone decides its fields. Example: comparison month 5 day 15 and current month 5 day 14,
        // eighteen years apart, gives diff 17, so years 18 is false until day 15. A comparison on
        // February 29 is reached only on March 1 in a common year. A null comparison returns
        // false.
        boolean older = false;

        if (null != comparison) {
            Calendar currentCal = getCalendar();
            int comparisonYear = comparison.get(Calendar.YEAR);
            int comparisonMonth = comparison.get(Calendar.MONTH);
            int comparisonDay = comparison.get(Calendar.DAY_OF_MONTH);
            int currentYear = currentCal.get(Calendar.YEAR);
            int currentMonth = currentCal.get(Calendar.MONTH);
            int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);

            // Determine the difference in years.
            int diff = currentYear - comparisonYear;

            // If the current month precedes the comparison month . . .
            // If the current month matches the comparison month AND and the current day
            // precedes the comparison day . . .
            if (currentMonth < comparisonMonth
                 ||
                 (
                  currentMonth == comparisonMonth
                    &&
                  currentDay < comparisonDay
                 )
                 ) {
                // Consider the comparison month to occur in the following year, which would
                // suggest a lesser age than a simple year diff alone can provide.
                diff--;
            }
            older = (diff >= years);
        }
        return older;
    }

    public static void highlightErrorText(TextView errorTextView) {
        // A null view or empty text leaves everything unchanged.
        String text = errorTextView != null ? errorTextView.getText().toString() : null;
        if (!TextUtils.isEmpty(text)) {
            Spannable span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            errorTextView.setText(span);
            final String originalText = text;
            // This replaces any focus listener already on the view. The first gain of focus
            // restores the unstyled text and removes this listener, so it runs once.
            errorTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Restore the plain text once the view gains focus.
                        errorTextView.setText(null);
                        errorTextView.setText(originalText);
                        errorTextView.setOnFocusChangeListener(null);
                    }
                }
            });
        }
    }
}
