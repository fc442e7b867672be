/*
 * A menu entry whose path is sorted once, at creation, into a content slug, a deep link or a web
 * link. open then dispatches on that type. create tests the patterns in a fixed order, the first
 * match wins, and it returns null for an empty or unrecognized path. open reads navigationUrl
 * rather than the path given to create, so the two must match. It parses a slug into a content
 * type and a numeric id, passes deep links to the activity's controller, and shows web links in
 * the info fragment.
 */
package com.sellalia.common.catalog.network.feed;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MenuButtonItem extends NavigationItem {

    /**
     * "video/id-123" matches. "video/id-" does not, since at least one digit is required, and
     * "Video/id-1" does not, since matching is case-sensitive.
     */
    private static final Pattern CONTENT_SLUG_PATTERN =
            Pattern.compile("^(video|playlist|article|gallery|audio|image)\\/id-[\\d]+$");

    public enum Type {
        CONTENT_SLUG,
        DEEP_LINK,
        WEB_LINK
    }

    private final Type type;

    @Nullable
    public static MenuButtonItem create(String path, @NonNull JSONObject json, @NonNull MainActivity activity) {
        if (!TextUtils.isEmpty(path)) {
            // The path is trimmed before matching, so surrounding whitespace does not block a
            // match.
            path = path.trim();
            if (CONTENT_SLUG_PATTERN.matcher(path).matches()) {
                return new MenuButtonItem(json, activity, Type.CONTENT_SLUG);
            } else if (path.startsWith(activity.deepLinkController.scheme)) {
                return new MenuButtonItem(json, activity, Type.DEEP_LINK);
            } else if (Patterns.WEB_URL.matcher(path).matches()) {
                return new MenuButtonItem(json, activity, Type.WEB_LINK);
            }
        }
        return null;
    }

    private MenuButtonItem(@NonNull JSONObject json, @NonNull Activity activity, @NonNull Type type) {
        super(json, activity);
        this.type = type;
    }

    public final void open(@NonNull final MainActivity activity) {
        // A finished activity makes open do nothing.
        if (!ContentHelper.isActivityAlive(activity)) {
            return;
        }
        switch (type) {
            case CONTENT_SLUG:
                final ContentItem item = new ContentItem();
                // For "article/id-42" the separator is at 7, the type comes from "article", and
                // the id starts at 11, giving "42".
                final int separatorIndex = navigationUrl.indexOf('/');
                item.type = Content.Type.fromName(navigationUrl.substring(0, separatorIndex));
                // skip the "/id-" separator
                final String id = navigationUrl.substring(separatorIndex + 4);
                try {
                    // An id too large for an int, for example eleven digits, throws here. The
                    // error is logged and nothing is opened.
                    item.id = Integer.parseInt(id);
                    activity.openContentWithLayout(item, null, null, null, 0);
                } catch (NumberFormatException e) {
                    Logger.error(declaredClass, "Error parsing content ID from content slug: " + navigationUrl);
                }
                break;
            case DEEP_LINK:
                activity.deepLinkController.handleUri(Uri.parse(navigationUrl));
                break;
            case WEB_LINK:
                activity.showInfoFragment(navigationUrl);
                break;
        }
    }

}
