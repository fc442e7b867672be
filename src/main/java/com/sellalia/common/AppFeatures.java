/*
 * Holds app-wide feature switches as public flags, with a static instance that register() sets so
 * shared code reads a single set of features. Most flags default to false and five default to
 * true. Registering a second object logs an error and replaces the first.
 */
package com.sellalia.common;

import com.sellalia.common.util.Logger;

public class AppFeatures
{
    /**
     * Null until register() runs; BaseApplication.onCreate reads flags from it, so registration
     * must happen first.
     */
    public static AppFeatures instance;

    public boolean videoAutoPlay;
    public boolean pushEnabled;
    public boolean profileEnabled;
    public boolean adsEnabled;
    public boolean recommendationsEnabled;
    public boolean downloadsEnabled;
    public boolean branchEnabled;
    public boolean castEnabled;
    public boolean liveEnabled;
    public boolean moatEnabled;
    public boolean shareEnabled;
    public boolean offlineEnabled;
    public boolean searchEnabled;
    public boolean watchlistEnabled;
    public boolean commentsEnabled;
    public boolean chromecastEnabled;
    public boolean userGeneratedContent;

    // On unless an app turns them off
    public boolean missingImageEnabled = true;
    public boolean customFontsEnabled = true;
    public boolean musicEnabled = true;
    public boolean audioServiceEnabled = true;
    public boolean resumePlaybackEnabled = true;

    public void register()
    {
        if (instance != null)
            Logger.error(getClass(), "Error: AppFeatures initialized more than once. Previous features overwritten.");

        instance = this;
    }
}
