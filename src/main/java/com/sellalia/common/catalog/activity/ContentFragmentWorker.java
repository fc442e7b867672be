/*
 * Supports a content details screen: it holds the attached ContentDetailsFragment, leaves the
 * drawer and view hooks to subclasses, and runs the favorite and comment flows. setFragment has to
 * be called first, because addFavorite, postComment, isFavorite and every callback read the
 * fragment and its activity, cast to MainActivity. Favoriting without an auth token stores the
 * content id in pendingContentId and starts login with this worker as the LeanAdCallback.
 * onFinished then sends the deferred favorite, and onResult drops it. Favorite results return
 * through onSuccess and onError. Comments are posted on a background thread, and every screen
 * update is posted back to the main thread.
 */
package com.sellalia.common.catalog.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.CommentPagingAdapter;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.api.FavoriteHandler;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.network.feed.CommentLoader;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.Member;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import java.util.Date;

/**
 * This class responsibility is to handle the necessary functionality to perform certain auxiliary
 * tasks while in a content screen.
 * @param <T> the type of the drawer items
 */
public abstract class ContentFragmentWorker<T> implements LeanAdCallback, FavoriteHandler.FavoriteListener {

    public enum DrawerType {COMMENTS, RELATED}

    /**
     * Content id waiting for login before it is favorited. Zero means nothing is pending, and
     * onFinished acts only when the value is positive.
     */
    private int pendingContentId;
    protected ContentDetailsFragment fragment;
    /**
     * Sticky flag: updateFavorite can only turn it on, and onError is the only place that clears
     * it.
     */
    protected boolean favorited;

    /**
     * hasDrawer uses a provider only as a non-null check and never calls getDrawerType.
     */
    public interface DrawerProvider {
        @NonNull
        DrawerType getDrawerType();
    }

    @NonNull
    public final CommentPagingAdapter createAdapter(@NonNull final Context context) {
        return new CommentPagingAdapter(context, fragment);
    }

    public final void setFragment(ContentDetailsFragment fragment) {
        this.fragment = fragment;
    }

    public final void updateFavorite(Content content) {
        // Content that is not a ContentItem leaves the flag unchanged. Because of the OR, false
        // with true gives true, and true with false stays true.
        if (content instanceof ContentItem) {
            ContentItem contentItem = (ContentItem) content;
            // When not already set to true, set to true if item supports favorite.
            favorited |= contentItem.favorited;
        }
    }

    /**
     * The base versions of these hooks decline back presses, gestures and scrolling by returning
     * false and ignore drawer changes. Subclasses override them to take part.
     */
    public boolean onBackPressed(Enum position) {
        return false;
    }

    public boolean canHandleGesture(DrawerToggleWorker.DrawerEntry drawerEntry) {
        return false;
    }

    public boolean canScroll() {
        return false;
    }

    public void onDrawerChanged(Enum drawer, boolean open, int position) {
    }

    public abstract void bindItem(T item);

    public abstract void showMessage(String header, String message, boolean isComment);

    @Nullable
    public abstract TextView getTitleView();

    @Nullable
    public abstract T getDrawerItem(final Enum position);

    @Nullable
    public abstract View getDrawerView(DrawerType position);

    @Nullable
    public abstract ViewGroup getContainer();

    public abstract void onConfigChanged(Configuration config, String imageTag);

    public abstract void refresh();

    public final boolean hasDrawer(DrawerType drawerType, DrawerProvider drawerProvider) {
        // True only when the subclass supplies a view for this drawer type and a provider is
        // given. The provider's own drawer type is not compared.
        View drawer = getDrawerView(drawerType);
        return drawer != null && drawerProvider != null;
    }

    public void addLayoutListener(View.OnLayoutChangeListener layoutListener) {
    }

    public void removeLayoutListener(View.OnLayoutChangeListener layoutListener) {
    }

    /**
     * Called when the drawer gets hidden.
     */
    public void hideDrawer(View view, boolean animate, Runnable endAction) {
        // The countdown is cancelled only when the hide is animated and has an end action. The
        // base method does not hide the view or run endAction.
        if (endAction != null && animate) {
            // Cancel any existing countdown.
            fragment.cancelCountdown();
        }
    }

    public void onAnimationStart(Animation animation, View view) {
    }

    public void onAnimationEnd(Animation animation, View view) {

    }

    /**
     * Adds item to favorites
     *
     * @return the contentId for the favorite
     */
    public final int addFavorite() {
        final int contentId = fragment.getContentId();
        // The activity is used only when no auth token exists, to start login.
        MainActivity a = (MainActivity)fragment.getActivity();
        // Without a token, the fragment is first marked ready and the id is parked, and the
        // request is sent later from onFinished. The returned id is the same in both branches, so
        // it does not show whether the favorite succeeded.
        if (!AccountSession.hasAuthToken()) {
            fragment.onContentReady();
            pendingContentId = contentId;
            a.loginWithAuth(this);
        } else {
            new FavoriteHandler(this).addFavorite(contentId);
        }
        return contentId;
    }

    // LeanAdCallback methods
    @Override
    public final void onFinished() {
        // If the fragment has no activity, nothing is forwarded and the pending id is kept for a
        // later call.
        MainActivity a = (MainActivity)fragment.getActivity();
        if (a != null) {
            a.onFinished();
            // Clearing the id after sending means a second onFinished cannot favorite the same
            // content twice.
            if (pendingContentId > 0) {
                new FavoriteHandler(this).addFavorite(pendingContentId);
                pendingContentId = 0;
            }
        }
    }

    @Override
    public final void onResult(boolean success) {
        // The login result is forwarded and any parked favorite is discarded without being sent.
        MainActivity a = (MainActivity)fragment.getActivity();
        if (a != null) {
            a.onResult(success);
            pendingContentId = 0;
        }
    }

    public final boolean isFavorite() {
        // The answer comes from the activity's tab state for this content id, not from the
        // favorited field.
        return ((MainActivity)fragment.getActivity())
                .isTabSelected(fragment.getContentId());
    }

    public final void postComment(final int contentId, final int resourceTypeId) {
        // The text is read on the calling thread. The same Editable is turned into a string later
        // on the worker thread. Null or empty text does nothing.
        final Editable text = fragment.findSearchField().getText();
        if (!TextUtils.isEmpty(text)) {
            final MainActivity activity = (MainActivity) fragment.getActivity();
            if (AccountSession.hasAuthToken()) {
                // The progress dialog is shown before the thread starts. Each dismissal catches
                // IllegalArgumentException in case the dialog's window is already gone.
                final ProgressDialog progressDialog = ProgressDialog.show(activity, "Uploading",
                        activity.getApplicationContext().getString(R.string.upload_comment));
                // The network call blocks, so it runs on its own thread named CommentSubmitThread.
                final Thread thread = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        final FragmentActivity activityRef = fragment.getActivity();
                        // The comment is built here before the upload so that, on success, the
                        // feed can show it right away without reloading.
                        Comment comment = null;
                        try {
                            // Make sure the activity was not killed in the meantime by some system event.
                            if (!fragment.isActivityActive()) {
                                return;
                            }
                            final String commentText = text.toString();

                            comment = new Comment();
                            comment.body = commentText;
                            comment.contentId = contentId;
                            comment.createdAt = new Date();

                            final Member user = AppPreferences.getUser();
                            // With no stored user, the avatar and author fields stay unset.
                            if (user != null) {
                                comment.avatarUrl = user.avatarUrl;
                                comment.authorName = user.username;
                            }

                            // A false result is treated like an exception: the dialog is dismissed
                            // and a failure toast is shown.
                            final boolean success = CommentLoader.postComment(contentId, resourceTypeId, commentText);
                            if (!success) {
                                try {
                                    ContentHelper.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (IllegalArgumentException e) {
                                                // Dialog has been destroyed.
                                            }
                                            // Error message.
                                            ContentHelper.showToastResource(R.string.content_details_post_comment_failed_message, Toast.LENGTH_LONG);
                                        }
                                    });
                                } catch (Exception ignored) {
                                }
                                return;
                            }

                        } catch (Exception e) {
                            // Any exception is logged. If the activity captured at thread start is
                            // no longer alive, no screen update is attempted.
                            Logger.warn(fragment.fragmentClass, "Unable to post comment. ", e);

                            if (!ContentHelper.isActivityAlive(activityRef)) {
                                return;
                            }

                            try {
                                ContentHelper.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                            // Dialog has been destroyed.
                                        }
                                        // Error message.
                                        ContentHelper.showToastResource(R.string.content_details_post_comment_failed_message, Toast.LENGTH_LONG);
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                        try {
                            // This point is reached only after a successful post, so comment is
                            // non-null.
                            final Comment finalComment = comment;
                            ContentHelper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is read again on the main thread because it may
                                    // have been destroyed during the upload. Without it, nothing
                                    // on screen is touched.
                                    final FragmentActivity current = fragment.getActivity();
                                    if (current == null) {
                                        return;
                                    }
                                    Context appContext = current.getApplicationContext();

                                    // The input field is cleared, posting mode is left, and the
                                    // keyboard is hidden, only when the field still exists.
                                    EditText searchField = fragment.findSearchField();
                                    if (searchField != null) {
                                        searchField.setText("");
                                        // Hide input mode!
                                        fragment.setPostingMode(false, true);
                                        ContentHelper.hideKeyboard(appContext, searchField);
                                    }

                                    // The locally built comment, not a server copy, is passed to
                                    // the feed.
                                    fragment.notifyFeedChanged(finalComment);
                                    try {
                                        progressDialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                        // Dialog has been destroyed.
                                    }

                                    ContentHelper.showToastResource(R.string.content_details_post_comment_success_message, Toast.LENGTH_LONG);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }, "CommentSubmitThread");
                thread.start();

            } else {
                // No login!
                activity.loginWithAuth((LeanAdCallback) activity);
            }
        }
    }

    // Favorite listener methods
    @Override
    public final void onSuccess(@NonNull FavoriteHandler.FavoriteRequest request) {
        MainActivity activity = (MainActivity) fragment.getActivity();

        // The action is tracked even when the fragment has lost its activity. The toast and the
        // favorite state update need the activity.
        Tracker.trackAction("MyStuff", "add_to_favorites");

        if (activity != null) {
            ContentHelper.showToastResource(R.string.my_stuff_favorites_add_success,
                    Toast.LENGTH_SHORT);
            activity.setFavoriteState(request.contentId, true);
        }
    }

    @Override
    public final void onError(@NonNull FavoriteHandler.FavoriteRequest request, int statusCode) {
        // Reset the favorite flag after failure
        final MainActivity activity = (MainActivity) fragment.getActivity();
        // The flag is cleared before the activity check, so it is reset even when the fragment has
        // lost its activity.
        favorited = false;
        if (activity!= null) {
            ContentHelper.showToastResource(R.string.my_stuff_favorites_add_fail,
                    Toast.LENGTH_LONG);
            try {
                // Hiding the loading overlay is posted to the main thread, and errors from posting are
                // ignored.
                ContentHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setRightOverlayVisible(false);
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }
}
