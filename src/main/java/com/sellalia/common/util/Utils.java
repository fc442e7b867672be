/*
 * Static helpers shared across the app for API and image URLs, device and display facts, dates,
 * colors, text, views, threads and sharing. Many results are cached in static fields on first use:
 * screen size, app version, device id, the regex and date formats, activity titles, the
 * main-thread Handler, a Random and the Play Store check. Later calls return the cached value
 * without rereading their arguments. Helpers without a Context reach resources and the application
 * through BaseApplication, and the API URL builders also read ApiEnvironment.current. Toasts and
 * posted work go through one Handler on the main looper, while runInBackground moves work off it.
 */
package com.sellalia.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.receiver.ShareReceiver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public abstract class Utils {

    /**
     * Passed by getApiUrl so that getApiUrlFormat takes its branch that supplies only the
     * environment domain as a format argument.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Used by formatNumber; one instance is shared by every caller.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat();

    public static boolean debug = false;

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final Class<?> ownClass = Utils.class;

    /**
     * Also one entry of the parseDateWithFallback format list; protected so subclasses reuse the
     * same pattern. The trailing Z expects a numeric offset such as +0100.
     */
    protected static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Concatenates the lines without separators, so "a\nb" yields "ab". The stream is closed in
     * the finally block even when reading throws, and the exception still reaches the caller.
     */
    public static String readStream(@NonNull final InputStream in) throws IOException {
        final StringBuilder buf = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);
        try {
            String line = reader.readLine();
            while (line != null) {
                buf.append(line);
                line = reader.readLine();
            }
        } finally {
            closeQuietly(in);
        }
        return buf.toString();
    }

    public enum DisplayType {
        PHONE,
        TABLET,
        TV
    }

    /**
     * Cache for getScreenSize; once set, later calls return it without looking at their context,
     * so a configuration change is not picked up.
     */
    private static String screenSize;

    /**
     * Masks the screen layout size bits and maps them to a label. For the large bucket the
     * physical diagonal decides the prefix: 720 px / 240 xdpi = 3 in wide, 1280 px / 240 ydpi ≈
     * 5.33 in high, diagonal ≈ 6.12 in, which is not below 6 and gives 7" large. The prefix ends
     * in a space before "large".
     */
    public static String getScreenSize(@NonNull final Context context) {
        if (screenSize == null) {
            final Resources resources = context.getResources();
            final int size = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch(size) {
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    screenSize = "xlarge";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    final DisplayMetrics metrics = resources.getDisplayMetrics();
                    final float wInches = metrics.widthPixels / metrics.xdpi;
                    final float hInches = metrics.heightPixels / metrics.ydpi;
                    final float diagonalInches = (float) Math.sqrt(hInches * hInches + wInches * wInches);
                    if (diagonalInches < 6.0F) {
                        screenSize = "5\" ";
                    } else {
                        screenSize = "7\" ";
                    }
                    screenSize += "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    screenSize = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSize = "small";
                    break;
                default:
                    screenSize = "undefined";
                    break;
            }
        }
        return screenSize;
    }

    public static String getApiUrl(@StringRes final int resId) {
        return getApiUrlFormat(resId, EMPTY_STRINGS);
    }

    /**
     * The string resource is a format whose first argument is the current environment domain, and
     * caller arguments follow it. A resource with %1$s for the domain and %2$s for an id therefore
     * needs exactly one formatArg.
     */
    public static String getApiUrlFormat(@StringRes final int resId, @NonNull final String... formatArgs) {
        final Resources resources = BaseApplication.getAppResources();
        final ApiEnvironment env = ApiEnvironment.current;
        final String env_domain = env.domain;
        final String env_prefix = env.prefix;

        String url;
        if (formatArgs.length > 0) {
            // Builds [domain, formatArgs...], so positional placeholders in the resource sit one
            // place after the caller's own arguments.
            final String[] args = new String[formatArgs.length + 1];
            args[0] = env_domain;
            System.arraycopy(formatArgs, 0, args, 1, formatArgs.length);
            url = resources.getString(resId, (Object[]) args);
        } else {
            url = resources.getString(resId, env_domain);
        }

        // replace protocol
        if (env != ApiEnvironment.PRODUCTION && url.startsWith("https://")) {
            url = "http://" + url.substring(8);
        }

        // replace domain
        if (!TextUtils.isEmpty(env_prefix) && url.contains("api.contenthost.")) {
            // With a non-empty prefix P, "api.contenthost.D" becomes "Papi.contenthost.F", where D
            // is the environment domain and F its fallbackDomain. When the host is not followed by
            // D, the URL comes back unchanged.
            return url.replaceFirst("api.contenthost." + env_domain, env_prefix + "api.contenthost." + env.fallbackDomain);
        }
        return url;
    }

    @Nullable
    public static String getResizedImageUrl(String url, final int width, final int height) {
        boolean fix = true;
        if (url != null) {

            final Resources resources = BaseApplication.getAppResources();
            url = url.replace(resources.getString(R.string.image_cropper_host_prefix_old)
                    , resources.getString(R.string.image_cropper_host_prefix_new));

            boolean hostSupportByImageCropper = false;
            // A colon at index 4 or later, as in "http:" or "https:", is taken to be followed by
            // "//", so adding 3 lands on the first host character. The host ends at the next
            // slash; a URL with no slash after the host gets no host match.
            int hostStart = url.indexOf(":");
            if (hostStart >= 4) {
                hostStart += 3;
                final int hostEnd = url.indexOf("/", hostStart);
                if (hostEnd > hostStart) {
                    final String host = url.substring(hostStart, hostEnd);
                    if (host.equalsIgnoreCase(resources.getString(R.string.image_cropper_host))) {
                        // default image cropper host, host is supported
                        hostSupportByImageCropper = true;
                        Logger.debug(ownClass, "host doesn't change");
                    } else {
                        // not default image cropper host
                        final String[] images = resources.getStringArray(R.array.image_cropper_host_white_list);
                        // The first whitelist entry that is a substring of the host wins, and
                        // replace rewrites every occurrence of the host text in the URL.
                        for (String img : images) {
                            if (host.contains(img)) {
                                hostSupportByImageCropper = true;
                                final String markerStart = "/@@";
                                final String markerEnd = "@@";
                                url = url.replace(host,  resources.getString(R.string.image_cropper_host) +  markerStart + host + markerEnd);
                                break;
                            } else {
                                Logger.debug(ownClass, "host doesn't support by image cropper : " + host);
                            }
                        }
                    }
                }
            }
            if (!hostSupportByImageCropper) {
                fix = false;
            }

            if (isGifUrl(url)) {
                Logger.debug(ownClass, "Gif doesn't support by image cropper");
                fix = false;
            }

            if (fix) {
                // Width 200 and height 100 turn ".../photo.jpg" into ".../photo_200x100.jpg". When
                // there is no dot, or the last dot comes before the last slash, as in ".../photo",
                // the suffix is appended to give ".../photo_200x100".
                final String name = "_" + Integer.toString(width) + "x" + Integer.toString(height);
                int pos = url.lastIndexOf('.');
                if (pos < 0 || pos < url.lastIndexOf('/')) {
                    url += name;
                } else {
                    url = url.substring(0, pos) + name + url.substring(pos);
                }
            }
        }
        return url;
    }

    private static String userAgent;

    /**
     * Only stored; getUserAgent returns whatever was last set, or null before the first call.
     */
    public static void setUserAgent(final String userAgent) {
        Utils.userAgent = userAgent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    private static String versionName;

    /**
     * Reads versionName from the package manager once and caches it. On any exception it falls
     * back to a name built from the version code. A null versionName leaves the cache empty, so
     * the next call asks again.
     */
    public static String getAppVersion(@NonNull final Context context) {
        if (versionName == null) {
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (Exception e) {
                Logger.error(ownClass, "Error retrieving app version: " + e.getMessage());
                versionName = getVersionNameFromCode(context);
            }
        }
        return versionName;
    }

    private static String versionNameFallback;

    /**
     * Splits versionCode as two digits each for minor and bugfix and the rest for major: 10203
     * gives "1.2.3" and 250 gives "0.2.50". A failure caches "0.0".
     */
    private static String getVersionNameFromCode(@NonNull final Context context) {
        if (Utils.versionNameFallback == null) {
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                final int bugfix = pinfo.versionCode % 100;
                final int minor = (pinfo.versionCode / 100) % 100;
                final int major = (pinfo.versionCode / 100 / 100);
                Utils.versionNameFallback = major + "." + minor + "." + bugfix;
            } catch (Exception e) {
                Logger.error(ownClass, "An error occurred:" + e.getMessage());
                Utils.versionNameFallback = "0.0";
            }
        }
        return Utils.versionNameFallback;
    }

    /**
     * Compares the dotted parts numerically from the left, stopping at the first difference, and
     * returns that difference, so only the sign matters. Missing or non-numeric parts count as 0:
     * "1.10" vs "1.9" gives 1, "1.2" vs "1.2.0" gives 0, and "2.x" vs "2" gives 0.
     */
    public static int compareVersions(@NonNull String version1, @NonNull String version2) {
        final String[] vals1 = version1.split("\\.");
        final String[] vals2 = version2.split("\\.");
        final int i = Math.max(vals1.length, vals2.length);
        int a, b, result = 0;
        for (int k = 0; k < i && result == 0; ++k) {
            a = 0;
            b = 0;

            if (k < vals1.length) {
                try {
                    a = Integer.parseInt(vals1[k]);
                } catch (NumberFormatException e) {
                    a = 0;
                }
            }
            if (k < vals2.length) {
                try {
                    b = Integer.parseInt(vals2[k]);
                } catch (NumberFormatException e) {
                    b = 0;
                }
            }

            result = a - b;
        }
        return result;
    }

    public static String identity(final String s) {
        return s;
    }

    public static String identityText(final String s) {
        return s;
    }

    /**
     * @return true if external storage mounted/available
     */
    public static Boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Compiled on the first isGifUrl call.
     */
    private static Pattern gifPattern;

    /**
     * Matches a case-insensitive ".gif" at the end or right before a query. "a.GIF" and
     * "a.gif?w=1" match, while "a.gifv" and "a.gif#x" do not.
     */
    public static boolean isGifUrl(@NonNull final String url) {
        if (gifPattern == null) {
            gifPattern = Pattern.compile("(?i)(\\.gif)($|\\?)");
        }
        return !TextUtils.isEmpty(url) && gifPattern.matcher(url).find();
    }

    /**
     * Built on the first parseDateWithFallback call and reused by every later call.
     */
    private static SimpleDateFormat[] dateFormats;

    /**
     * Removes tags with a non-greedy match from '<' to the next '>', then decodes five entities.
     * Decoding after the removal means an encoded "&lt;b&gt;" survives as the literal text "<b>"
     * instead of being stripped. Null or empty input is returned as is.
     */
    public static String stripHtml(final String str) {
        String result = str;
        if (!TextUtils.isEmpty(str)) {
            result = str.replaceAll("\\<.*?\\>", "");

            final StringBuilder text = new StringBuilder(result);
            replaceEntities(text, "&amp;", "&");
            replaceEntities(text, "&lt;", "<");
            replaceEntities(text, "&gt;", ">");
            replaceEntities(text, "&quot;", "\"");
            replaceEntities(text, "&apos;", "'");

            result = text.toString();
        }
        return result;
    }

    /**
     * Replaces each occurrence in place, and the next search starts right after the inserted text
     * so a replacement is never rescanned. For example, "&amp;amp;" with "&amp;" → "&" becomes
     * "&amp;".
     */
    private static void replaceEntities(@NonNull final StringBuilder text
            , @NonNull final String entity, @NonNull final String replacement) {
        int index = text.indexOf(entity);
        while (index != -1) {
            text.replace(index, index + entity.length(), replacement);
            index = text.indexOf(entity, index + replacement.length());
        }
    }

    /**
     * At density 2.0, 16 dp gives 32 px; a zero input returns 0 without touching resources.
     */
    public static float dpToPx(@NonNull final Context context, final float dp) {
        if (dp != 0) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.density * dp;
        }
        return 0;
    }

    private static String deviceId;

    /**
     * Unsynchronized fast path; initDeviceId checks again under the class lock, so concurrent
     * first calls derive and store a single id.
     */
    public static String getDeviceId(@NonNull final Context context) {
        if (deviceId == null) {
            initDeviceId(context);
        }
        return deviceId;
    }

    /**
     * Prefers the id stored in AppPreferences. Otherwise it uses ANDROID_ID, unless that is null,
     * empty, "0" or the one listed constant, in which case a random long in hex is used. The
     * chosen value is stored so later runs reuse it.
     */
    private static synchronized void initDeviceId(@NonNull final Context context) {
        if (deviceId == null) {
            deviceId = AppPreferences.getUuid();
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null || deviceId.length() == 0 || deviceId.equals("0") || deviceId.equals("9774d56d682e549c")) {
                    deviceId = Long.toHexString(getRandom().nextLong());
                }
                AppPreferences.setUuid(deviceId);
            }
        }
    }

    /**
     * @return 32 hex digits: the device part followed by the time and random part
     */
    @NonNull
    public static String generateUniqueId(@NonNull final Context context) {
        // Up to the first 16 characters are parsed as hex into the device half. Parsing fails for
        // non-hex ids and for 16-digit values above Long.MAX_VALUE, such as a random hex id whose
        // top bit is set. In that case the id's hashCode fills the upper 32 bits and random bits
        // fill the lower 32. A zero result is replaced by a random long.
        final String deviceId = getDeviceId(context);
        long deviceLong = 0;
        if (deviceId != null) {
            final String deviceIdShort;
            if (deviceId.length() > 16) {
                deviceIdShort = deviceId.substring(0, 16);
            } else {
                deviceIdShort = deviceId;
            }

            try {
                deviceLong = Long.parseLong(deviceIdShort, 16);
            } catch (NumberFormatException nfe) {
                deviceLong = ((long)getDeviceId(context).hashCode() << 32) | (getRandom().nextInt() & 0xffffffffL);
            }
        }
        if (deviceLong == 0) {
            deviceLong = getRandom().nextLong();
        }
        final long deviceWorkaround = deviceLong;
        // totally random 3 byte value
        final long rand24b = getRandom().nextInt(1<<24);
        // Milliseconds since a fixed UTC instant built with Date.UTC; only the low 40 bits are
        // kept below.
        final long time = new Date().getTime() - Date.UTC(112, 8, 1, 0, 0, 0);

        final String uuid1 = padWithZeros(Long.toHexString(deviceWorkaround));
        // Packs the 40 time bits with the 24 random bits above them, filling all 64 bits. Both
        // halves are left-padded to 16 hex digits, so 0x1f becomes "000000000000001f" and the
        // result is 32 digits.
        final String uuid2 = padWithZeros(Long.toHexString(time & 0xffffffffffl | (rand24b << 40)));
        return uuid1 + uuid2;
    }

    @NonNull
    private static String padWithZeros(@NonNull String uuid) {
        while (uuid.length() < 16) {
            uuid = "0" + uuid;
        }
        return uuid;
    }

    /**
     * Reads the application's configuration, not that of any activity.
     */
    public static boolean isLandscape() {
        final Resources resources = BaseApplication.getAppResources();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * On the main thread the toast is shown at once; from other threads it is posted to the main
     * handler, because Toast needs a looper thread. The application instance serves as the
     * context.
     */
    public static void showToast(final CharSequence text, final int duration) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(BaseApplication.getInstance(), text, duration).show();
        } else {
            postDelayed(new Runnable() {
                public final void run() {
                    Toast.makeText(BaseApplication.getInstance(), text, duration).show();
                }
            }, 0);
        }
    }

    public static void showToastResource(@StringRes final int resId, final int duration) {
        final Resources resources = BaseApplication.getAppResources();
        Utils.showToast(resources.getString(resId), duration);
    }

    /**
     * Starts from the window's visible display frame, which stays zero-sized if that call throws.
     * If the frame width differs from screenWidthDp × density, the width comes from the
     * configuration instead, and the height is screenHeightDp × density minus the decor height
     * outside the frame. For example, density 2 and screenWidthDp 360 with a frame 700 px wide
     * give width 720.
     */
    @NonNull
    public static Point getContentSize(@NonNull final Activity activity) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final Configuration config = activity.getResources().getConfiguration();
        final float density = metrics.density;
        final Rect rect = new Rect();
        final View view = activity.getWindow().getDecorView();
        try {
            view.getWindowVisibleDisplayFrame(rect);
        } catch (Exception e) {
            // ignored
        }

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        if (width != config.screenWidthDp * density) {
            // visible frame differs from the configured width, derive the size from the configuration
            final int hHidden = view.getHeight() - height;
            width = (int) (config.screenWidthDp * density);
            height = (int) (config.screenHeightDp * density) - hHidden;
        }

        if (Logger.debug) {
            Logger.debug(ownClass, "activity width = " + width + " height = " + height);
        }
        return new Point(width, height);
    }

    @NonNull
    public static Point getContentSizeDp(@NonNull final Activity activity) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final Point result = getContentSize(activity);
        // Compound division computes in float and truncates back to int: x = 1081 at density 3
        // becomes 360.
        result.x /= density;
        result.y /= density;
        return result;
    }

    /**
     * Returns the frame's top edge. When the frame width differs from the display width, it
     * returns instead the decor-view height not covered by the frame. Unlike getContentSize,
     * exceptions from getWindowVisibleDisplayFrame propagate.
     */
    public static int getVisibleFrameTop(@NonNull final Activity activity) {
        final View view = activity.getWindow().getDecorView();
        final Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);

        int top = rect.top;
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (width != metrics.widthPixels) {
            // visible frame is narrower than the screen, use the hidden part of the decor view
            top = view.getHeight() - height;
        }
        return top;
    }

    public interface ViewVisibleCallback {
        void onVisible();
    }

    /**
     * Scrolls the list to the position and calls the callback once that item is fully visible.
     */
    public static void scrollToPositionThen(@NonNull final ListView listView, final int position
            , final ViewVisibleCallback callback, final Object tag) {

        // Fully visible means top at or below 0 and bottom no lower than the list height.
        final View child = getChildAtPosition(listView, position);
        if (child != null && child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
            callback.onVisible();
        } else {
            // This replaces any scroll listener the list had. It clears itself with null on the
            // first idle state, whether or not the item became visible, so the callback can stay
            // uncalled and no earlier listener is restored.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                View target = child;

                public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (target == null) {
                            // When the item was off screen at the start, its view is looked up
                            // again now that scrolling has stopped.
                            target = getChildAtPosition(listView, position);
                        }
                        if (target != null && target.getTop() >= 0 && target.getBottom() <= listView.getHeight()) {
                            callback.onVisible();
                        }
                        listView.setOnScrollListener(null);
                    }
                }

                public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    // no op
                }
            });

            // Starts the scroll whose idle state the listener above handles.
            listView.smoothScrollToPosition(position);
        }
    }

    /**
     * The child index is the adapter position minus the first visible position; positions outside
     * the visible range get null from getChildAt.
     */
    public static View getChildAtPosition(@NonNull final ListView listView, final int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private static Handler mainHandler;

    public static void post(final Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Creates the main-looper handler on first use; delay is in milliseconds.
     */
    public static void postDelayed(final Runnable runnable, final long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Unlike post, this runs synchronously when the caller is already on the main thread.
     */
    public static void runOnMainThread(@NonNull final Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            postDelayed(runnable, 0);
        }
    }

    @UiThread
    public static void setVisibilityIfChanged(final View view, final int visibility) {
        // Skips setVisibility when the value is unchanged and ignores a null view.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Nullable
    public static Date parseDate(final String date) {
        // Uses the fallback, so blank or unparseable input yields the current time, never null.
        return parseDateWithFallback(date, true);
    }

    public static Date parseDateWithFallback(final String date, boolean defaultValue) {
        Date result = null;
        // isBlankOrNull also treats the text "null" as blank. With defaultValue false, blank or
        // unparseable input gives null. The fallback uses new Date(), not getCurrentDate, so
        // setTimeOffset does not apply.
        if (!isBlankOrNull(date)) {
            if (dateFormats == null) {
                // SimpleDateFormat.parse(String) can succeed on a leading part of the text, so the
                // order decides which pattern claims a string. The forms with fractions and
                // seconds are tried before shorter ones, and the first successful parse wins.
                dateFormats = new SimpleDateFormat[] {
                        new SimpleDateFormat("yyyy-M-d'T'H:mm:ss.S")
                        , new SimpleDateFormat("yyyy-M-d'T'H:mm:ss")
                        , new SimpleDateFormat("M/d/yyyy h:mm:ss a")
                        , new SimpleDateFormat("M/d/yyyy h:mm a")
                        , ISO_DATE_FORMAT
                        , new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z")
                        , new SimpleDateFormat("yyyy-M-d")
                };
            }
            for (final SimpleDateFormat dateFormat : dateFormats) {
                try {
                    result = dateFormat.parse(date);
                } catch (ParseException e) {
                    // ignore
                }
                if (result != null) {
                    break;
                }
            }
            if (result == null && defaultValue) {
                result = new Date();
            }
        } else {
            if (defaultValue) {
                result = new Date();
            }
        }
        return result;
    }

    /**
     * Title cache keyed by canonical class name, holding one entry per activity class seen.
     */
    private static Map<String, String> activityTitles;

    /**
     * Looks up a string resource named exactly like the activity's canonical class name; without
     * one, the class name itself is the title. Both outcomes are cached, so each class is looked
     * up once.
     */
    @Nullable
    public static String getActivityTitle(@NonNull final Activity activity) {
        String title = null;
        final String fullClz = activity.getClass().getCanonicalName();

        if (activityTitles == null) {
            activityTitles = new HashMap<String, String>();
        }

        if (activityTitles.containsKey(fullClz)) {
            title = activityTitles.get(fullClz);
        } else {
            final int id = activity.getResources().getIdentifier(fullClz, "string", activity.getPackageName());
            if (id == 0) {
                // activityTitle not found
                title = fullClz;
            } else {
                title = activity.getString(id);
            }
            activityTitles.put(fullClz, title);
        }
        return title;
    }

    /**
     * id is the message string resource. The positive button opens url with ACTION_VIEW, and
     * either button dismisses the dialog. Nothing is shown for a null or finishing activity.
     */
    public static void showDownloadAppDialog(@NonNull final Activity activity, final int id, final String url) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(@NonNull final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                        break;
                }
                dialog.dismiss();
            }
        };

        final int button_positive = R.string.download_app;

        if (Utils.isActivityAlive(activity)) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(id))
                    .setPositiveButton(activity.getString(button_positive), listener)
                    .setNegativeButton("Cancel", listener)
                    .setOnKeyListener(null)
                    .create().show();
        }
    }

    public static void sendFeedbackEmail(final Activity activity, final String address
            , final String subject, final String text) {
        if (activity != null) {
            // The intent is started through runOnUiThread. If starting it throws, for example when
            // no app handles it, a dialog offers a store search for email apps instead.
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        final Intent send = new Intent(Intent.ACTION_SEND);
                        send.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                        send.putExtra(Intent.EXTRA_SUBJECT, subject);
                        send.putExtra(Intent.EXTRA_TEXT, text);
                        send.setType("plain/text");
                        activity.startActivity(send);
                    } catch (Exception e) {
                        showDownloadAppDialog(activity, R.string.submit_dialog_no_email_app
                                , "https://play.google.com/store/search?q=email&c=apps");
                        Logger.warn(ownClass, activity.getResources().getString(R.string.submit_dialog_no_email_app));
                    }
                }
            });
        }
    }

    public static void sendCustomerServiceEmail(@NonNull final Activity activity) {
        final Resources resources = activity.getResources();
        final String subject = resources.getString(R.string.customer_service_email_subject);
        // The body resource is formatted with device model, OS release and app version, in that
        // order, so its placeholders must follow that sequence.
        final String text = String.format(resources.getString(R.string.customer_service_email_body)
                , Build.MODEL, Build.VERSION.RELEASE, getAppVersion(activity));
        sendFeedbackEmail(activity, resources.getString(R.string.customer_service_email), subject, text);
        AnalyticsTracker.sendEvent("Settings", "Contact_us");
    }

    /**
     * Interpolates one value linearly and copies it into red, green and blue with full alpha,
     * giving a gray. For f 0.5 from 0 to 255 the value is 127, giving 0xff7f7f7f. Inputs in 0..255
     * with f in 0..1 keep the value within one byte.
     */
    public static int interpolateChannel(final float f, final int startColor, final int endColor) {
        int i = (int)(f * (float)(endColor - startColor)) + startColor;
        i = i | (0xff000000 | (i << 16) | (i << 8));
        return i;
    }

    /**
     * Gray with alpha 0x1f: f 1 gives 0x1fffffff and f 0 gives 0x1f000000.
     */
    public static int progressBackgroundColor(float f) {
        int i = (int)(f * 255F) + 0;
        i = i | (0x1f000000 | (i << 16) | (i << 8));
        return i;
    }

    /**
     * Interpolates each ARGB channel separately. Alpha uses >>> so an opaque color is not
     * sign-extended. Halfway between 0xff000000 and 0xffffffff gives 0xff7f7f7f, since the int
     * cast truncates toward zero.
     */
    public static int interpolateColor(final float f, final int startValue, final int endValue) {
        final int startAlpha = startValue >>> 24;
        final int startRed = startValue >> 16 & 255;
        final int startGreen = startValue >> 8 & 255;
        final int startBlue = startValue & 255;

        final int alpha = startAlpha + (int) (((endValue >>> 24) - startAlpha) * f);
        final int red = startRed + (int) (((endValue >> 16 & 255) - startRed) * f);
        final int green = startGreen + (int) (((endValue >> 8 & 255) - startGreen) * f);
        final int blue = startBlue + (int) (((endValue & 255) - startBlue) * f);

        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * @return value limited to the range 0..1
     */
    public static double clamp(final double value) {
        double result = value;
        if (value < 0.0) {
            result = 0.0;
        } else if (value > 1.0) {
            result = 1.0;
        }
        return result;
    }

    public static boolean isActivityAlive(final Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * @return value limited to min..max, or min when the range or value is below min
     */
    public static int minAboveFloor(final int value, final int min, final int max) {
        // Value 5, min 0, max 3 gives 3; value -1 gives min 0; max 2 with min 4 gives 4.
        int result = min;
        if (max >= min && value >= min) {
            if (value > max) {
                result = max;
            } else {
                result = value;
            }
        }
        return result;
    }

    /**
     * Value 20 with max 12 gives 12, and value 5 with max 12 gives 8.
     */
    public static float clampMinSize(final float value, final float max) {
        // The floor of 8 wins over max. With max below 8 the result is 8 even though it exceeds max.
        float result = 8F;
        if (max < 8F) {
            result = 8F;
        } else if (value < 8F) {
            result = 8F;
        } else if (value > max) {
            result = max;
        } else {
            result = value;
        }
        return result;
    }

    private static Random random;

    /**
     * Creates one Random on first use and shares it among all callers in this class.
     */
    public static Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    private static final AtomicInteger idCounter = new AtomicInteger(0x7000000);

    /**
     * The compare-and-set loop returns the value before the increment, so concurrent callers get
     * distinct ids. When incrementing Integer.MAX_VALUE overflows, 1 is stored, so the call after
     * the one returning MAX_VALUE returns 1.
     */
    public static int nextId() {
        int i;
        int j;
        do {
            i = idCounter.get();
            j = i + 1;
            if (j < 0) {
                // wrap around to 1 on overflow
                j = 1;
            }
        } while (!idCounter.compareAndSet(i, j));
        return i;
    }

    /**
     * Television UI mode wins over width, so a 720 dp television is TV. Otherwise a smallest width
     * of 600 dp or more is TABLET.
     */
    public static DisplayType getDisplayType(@NonNull final Configuration config) {
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DisplayType.TV;
        } else if (config.smallestScreenWidthDp >= 600) {
            return DisplayType.TABLET;
        } else {
            return DisplayType.PHONE;
        }
    }

    public static DisplayType currentDisplayType() {
        return getDisplayType(BaseApplication.getAppResources().getConfiguration());
    }

    public static boolean isSw720dp() {
        return BaseApplication.getAppResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public static boolean isSw600dp() {
        final Configuration config = BaseApplication.getAppResources().getConfiguration();
        // True for 600 up to 719 dp, so a 720 dp device is false here but true for isSw720dp.
        return (config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 720);
    }

    public static boolean isTabletDisplay() {
        return (currentDisplayType() == DisplayType.TABLET);
    }

    /**
     * On the main thread it starts a new named thread and returns at once. On any other thread it
     * runs inline and blocks the caller until done.
     */
    public static void runInBackground(@NonNull final Runnable runnable, final String threadName) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            final Thread thread = new Thread(runnable, threadName);
            thread.start();
        } else {
            runnable.run();
        }
    }

    /**
     * Parses a hex color with one or two digits per component; single digits are doubled
     * and colors with at most three components are made opaque.
     */
    public static Integer parseColor(final String color) {
        if (TextUtils.isEmpty(color)) {
            // Null or empty input gives opaque black.
            return 0xff000000;
        }
        // Drops an optional 0x and non-hex characters around the first run of up to eight hex
        // digits, so "#AbC" becomes "AbC".
        final String hex = color.replaceFirst("(?i)(?:0x)?[^\\dabcdef]*([\\dabcdef]{0,8})[^\\dabcdef]*", "$1");
        final int length = hex.length();
        final int digits;
        final int multiplier;
        // Up to four digits are read one per channel and scaled by 17, so 0xa becomes 0xaa; five
        // or more digits are read in pairs.
        if (length <= 4) {
            digits = 1;
            multiplier = 17;
        } else {
            digits = 2;
            multiplier = 1;
        }
        int result = 0;
        int shift = 0;
        // Groups are taken from the right, each shifted 8 bits further than the last: "abc" gives
        // 0xcc, 0xbb00 and 0xaa0000, together 0xaabbcc.
        for (int end = length; end > 0; end -= digits) {
            result = Integer.parseInt(hex.substring(Math.max(end - digits, 0), end), 16) * multiplier << shift | result;
            shift += 8;
        }
        // Three or fewer groups get opaque alpha: "abc" gives 0xffaabbcc and "8abc" gives
        // 0x88aabbcc, while "80ff0000" stays 0x80ff0000.
        return length <= digits * 3 ? result | 0xff000000 : result;
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    private static Boolean hasPlayStore;

    /**
     * Cached after the first call; true when either of the two store package names is installed.
     */
    public static boolean isGooglePlayInstalled() {
        if (hasPlayStore == null) {
            hasPlayStore = false;
            final PackageManager pm = BaseApplication.getInstance().getPackageManager();
            try {
                pm.getPackageInfo("com.android.vending", 0);
                hasPlayStore = true;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            if (!hasPlayStore) {
                try {
                    pm.getPackageInfo("com.google.market", 0);
                    hasPlayStore = true;
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }
        return hasPlayStore;
    }

    /** marks a layout dimension that stays unchanged */
    private static final int KEEP = -3;

    public static void setHeight(final View view, final int height) {
        setLayoutSize(view, KEEP, height);
    }

    /**
     * Missing layout params start as wrap content in both directions. KEEP leaves a dimension as
     * it is; since MATCH_PARENT and WRAP_CONTENT are -1 and -2, -3 cannot clash with them.
     */
    public static void setLayoutSize(final View view, final int width, final int height) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (width != KEEP) {
                params.width = width;
            }
            if (height != KEEP) {
                params.height = height;
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Non-positive limits mean unbounded. Both specs are AT_MOST, and the caller reads the outcome
     * from getMeasuredWidth and getMeasuredHeight.
     */
    public static void measureView(@NonNull final View view, final int maxWidth, final int maxHeight) {
        // 0x3fffffff is the largest size a measure spec can hold
        final int w = maxWidth > 0 ? maxWidth : 0x3fffffff;
        final int h = maxHeight > 0 ? maxHeight : 0x3fffffff;
        view.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
    }

    public static void hideKeyboard(final Context context, final View tokenView) {
        if (context != null && tokenView != null) {
            // A view not attached to a window has no token, and then nothing is done.
            final IBinder token = tokenView.getWindowToken();
            if (token != null) {
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    public static boolean isValidEmail(@NonNull final String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isBlankOrNull(final String value) {
        // Case-insensitive, so "NULL" also counts as blank.
        return TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value);
    }

    /**
     * Milliseconds that getCalendar adds to the device clock.
     */
    private static long timeOffset;

    public static void setTimeOffset(final long offset) {
        Utils.timeOffset = offset;
    }

    public static Date getCurrentDate() {
        return getCalendar().getTime();
    }

    /**
     * Returns a fresh Calendar on each call with timeOffset added, so setTimeOffset(-60000) puts
     * getCurrentDate one minute behind the device clock.
     */
    public static Calendar getCalendar() {
        final Calendar calendar = Calendar.getInstance();
        if (timeOffset != 0) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + timeOffset);
        }
        return calendar;
    }

    /**
     * 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; leftover milliseconds are dropped.
     */
    public static String formatDuration(final long duration) {
        final long durationSec = duration / 1000;
        final long hours = durationSec / 3600;
        final long minutes = (durationSec - hours * 3600) / 60;
        final long seconds = durationSec - hours * 3600 - minutes * 60;
        final StringBuilder builder = new StringBuilder(9);

        if (hours > 0) {
            builder.append(String.valueOf(hours));
            builder.append(":");
            if (minutes < 10) {
                builder.append("0");
            }
        }

        builder.append(String.valueOf(minutes));
        builder.append(":");
        if (seconds < 10) {
            builder.append("0");
        }
        builder.append(String.valueOf(seconds));

        return builder.toString();
    }

    public static int getDimensionPixels(@DimenRes final int id) {
        return BaseApplication.getAppResources().getDimensionPixelSize(id);
    }

    /**
     * Lists the folder and needs an exact file-name match. Blank or "null" names, empty folders
     * and IO errors give false.
     */
    public static boolean assetExists(final String folder, final String name) {
        if (isBlankOrNull(folder) || isBlankOrNull(name)) {
            return false;
        }

        try {
            final AssetManager assetManager = BaseApplication.getInstance().getAssets();
            final List<String> files = Arrays.asList(assetManager.list(folder));
            if (files != null && !files.isEmpty()) {
                return files.contains(name);
            } else {
                return false;
            }
        } catch (IOException e) {
            Logger.error(ownClass, "IOException while checking file " + name + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * DecimalFormat is not thread safe.
     */
    public static String formatNumber(final long value) {
        // Groups digits per the default locale, so 1234567 gives "1,234,567" in an English locale.
        decimalFormat.setGroupingUsed(true);
        return decimalFormat.format(value);
    }

    /**
     * Returns the asset's lines joined without line breaks. Returns null for an empty name or a
     * read error; errors are logged.
     */
    @Nullable
    public static String readAssetText(final String name) {
        if (!TextUtils.isEmpty(name)) {
            try {
                final AssetManager assetManager = BaseApplication.getInstance().getAssets();
                final InputStream inputStream = assetManager.open(name);
                if (inputStream != null) {
                    final InputStreamReader in = new InputStreamReader(inputStream);
                    final BufferedReader buffreader = new BufferedReader(in);
                    String line;
                    final StringBuilder text = new StringBuilder();
                    while ((line = buffreader.readLine()) != null) {
                        text.append(line);
                    }
                    inputStream.close();
                    return text.toString();
                }
            } catch (FileNotFoundException e) {
                Logger.error(ownClass, "File not found: " + name);
            } catch (IOException e) {
                Logger.error(ownClass, "Can not read file: " + e.toString());
            }
        }
        return null;
    }

    /**
     * @return String joined [key1]<delimiter>[value1]<splitter>...[keyN]<delimiter>[valueN]
     */
    @Nullable
    public static <T> String joinEntries(final Map<String, T> params, final String splitter, final String delimiter) {
        // Entries with null values are skipped, and the splitter only goes between written
        // entries. {a=1, b=null, c=3} with "&" and "=" gives "a=1&c=3", in map iteration order. An
        // empty map gives "".
        if (params == null) {
            return null;
        }
        final boolean hasSplitter = !TextUtils.isEmpty(splitter);
        final boolean hasDelimiter = !TextUtils.isEmpty(delimiter);
        final StringBuilder result = new StringBuilder();
        for (final Map.Entry<String, T> entry : params.entrySet()) {
            final T value = entry.getValue();
            if (value != null) {
                if (result.length() > 0 && hasSplitter) {
                    result.append(splitter);
                }
                result.append(entry.getKey());
                if (hasDelimiter) {
                    result.append(delimiter);
                }
                result.append(value);
            }
        }
        return result.toString();
    }

    public static boolean isEmptyCollection(final Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyMap(final Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Null entries are skipped, and an IOException from one close is logged without stopping the
     * rest.
     */
    public static void closeQuietly(@NonNull final Closeable... closeables) {
        for (int i = 0; i < closeables.length; i++) {
            if (closeables[i] != null) {
                try {
                    closeables[i].close();
                } catch (IOException e) {
                    Logger.warn(ownClass, "Error in close stream", e);
                }
            }
        }
    }

    /**
     * 1920 px at density 3 gives 640 dp; a null or finishing activity gives 0.
     */
    public static float getScreenHeightDp(@NonNull final Activity activity) {
        if (!Utils.isActivityAlive(activity)) {
            return 0F;
        }
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final float density = metrics.density;
        return metrics.heightPixels / density;
    }

    public static boolean isValidIndex(final List list, final int index) {
        return list != null && index >= 0 && index < list.size();
    }

    @Nullable
    public static <T> T safeGet(final List<T> list, final int index) {
        // Null for a null list or an out-of-range index, so a null stored in the list looks the
        // same.
        return isValidIndex(list, index) ? list.get(index) : null;
    }

    public static int sizeOf(final List list) {
        return list == null ? 0 : list.size();
    }

    public static Spanned fromHtmlText(final String htmlText) {
        // FROM_HTML_MODE_LEGACY on API 24+ matches the older single-argument call used below that
        // level.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeLayoutRule(RelativeLayout.LayoutParams layoutParams, int verb) {
        // Before API 17, adding the rule with anchor 0 clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(verb);
        } else {
            layoutParams.addRule(verb, 0);
        }
    }

    @Nullable
    public static Point getRealScreenSize(@NonNull final Activity activity) {
        if (!Utils.isActivityAlive(activity)) {
            return null;
        }
        final Point screenSize = new Point();
        // On API 17+ getRealSize gives the full display; earlier levels fall back to the display
        // metrics size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        } else {
            final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenSize.x = metrics.widthPixels;
            screenSize.y = metrics.heightPixels;
        }
        return screenSize;
    }

    @Nullable
    @WorkerThread
    public static String fetchUrl(final String urlString) {
        // Runs a blocking GET on the calling thread. Returns the body lines joined without breaks,
        // or null for an empty URL or an IOException; error statuses surface as an IOException
        // from getInputStream. The connection is disconnected and the reader closed in finally.
        if (!TextUtils.isEmpty(urlString)) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                final StringBuilder buffer = new StringBuilder();
                String line;
                urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } catch (IOException e) {
                Logger.error(ownClass, "Web request error. Request:\n" + urlString + "\nError: ", e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                closeQuietly(reader);
            }
        }
        return null;
    }

    public static void shareText(final String title, final String text
            , @NonNull final Activity activity) {
        shareTextWithReceiver(title, text, activity, null, 0, null);
    }

    public static void shareTextWithReceiver(final String title, final String text
            , @NonNull final Activity activity, final String category, @StringRes final int labelId
            , final String action) {
        // Tracking labels are registered with ShareReceiver before the intent is handed to it. The
        // title fills both EXTRA_TITLE and EXTRA_SUBJECT, and empty text or title is left out.
        ShareReceiver.setTrackingLabels(category, labelId, action);
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (!TextUtils.isEmpty(text)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        ShareReceiver.share(activity, shareIntent);
    }
}
