/*
 * Holds a named feed whose identity is its slug alone. The constructor normalizes the slug, equals
 * and hashCode compare only that slug, and NameComparator orders feeds by name. fromJson builds a
 * feed only when both keys are present.
 */
package com.sellalia.common.catalog.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

/** Represents a "followable" feed (name/slug). */
public class FollowableFeed implements Serializable {
    private static final long serialVersionUID = 4950285061278598361L;

    public final String name;
    public final String slug;

    /**
     * The prefix test ignores case, but substring(5) keeps the rest unchanged. For example,
     * "FEED/Sports" becomes "Sports", and a null slug stays null.
     */
    public FollowableFeed(final String name, final String slug) {
        this.name = name;
        // A leading "feed/" prefix is removed from the slug.
        this.slug = (slug != null) && slug.toLowerCase(Locale.US).startsWith("feed/") ? slug.substring(5) : slug;
    }

    /**
     * Equality requires the exact same class and a non-null slug. A feed with a null slug is
     * therefore not equal even to itself.
     */
    @Override
    public boolean equals(final Object object) {
        final String otherSlug = (object != null && object.getClass() == this.getClass()) ? ((FollowableFeed) object).slug : null;
        return otherSlug != null && otherSlug.equals(this.slug);
    }

    @Override
    public int hashCode() {
        return (slug != null) ? slug.hashCode() : 0;
    }

    /** Simple alphabetical comparator. */
    public static final class NameComparator implements Comparator<FollowableFeed> {
        /**
         * Uses String.compareTo, so ordering is case-sensitive. For example, "Zoo" sorts before
         * "apple".
         */
        @Override
        public int compare(@NonNull final FollowableFeed f1, @NonNull final FollowableFeed f2) {
            return f1.name.compareTo(f2.name);
        }
    }

    /**
     * Returns null for a null object or when either "name" or "slug" is missing. Present keys are
     * read with optString.
     */
    @Nullable
    public static FollowableFeed fromJson(final JSONObject json) {
        FollowableFeed result;
        if (json != null && json.has("name") && json.has("slug")) {
            result = new FollowableFeed(json.optString("name"), json.optString("slug"));
        } else {
            result = null;
        }
        return result;
    }
}
