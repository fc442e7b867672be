/*
 * Renders one comment row: a layout is inflated into this vertical LinearLayout, and each call to
 * bind fills in the name, the relative post time and the body text, and either downloads or clears
 * the avatar. Replies, marked by a non-blank parent comment id, are indented by shifting the
 * avatar frame's left margin. Because bind overwrites every field, margin and visibility it
 * touches, one instance can be rebound to different comments.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Adapter view for displaying comments associated with some content.
 */
public class CommentView extends LinearLayout {
    /**
     * Both dimensions are read once, when the class is loaded, through the application's
     * resources, so those resources must be reachable before the first CommentView is created.
     */
    private static final int contentMargin =
            BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.content_details_margin);
    private static final int childIndentation =
            BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.comment_child_indentation);

    private View profileImageFrame;
    private DownloadedImageView profileImage;
    private AnimationImageView loadingImage;
    private TextView nameText;
    private TextView postTimeText;
    private TextView descriptionText;

    private String loadedImageUrl;

    public CommentView(Context context) {
        super(context);
        initialize(context);
    }

    public CommentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CommentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        // Attaching to this view makes the inflated layout's children its own, so the findViewById
        // lookups below must come after this call.
        LayoutInflater.from(context).inflate(R.layout.comment, this, true);

        profileImageFrame = findViewById(R.id.profile_image_frame);
        profileImage = (DownloadedImageView) findViewById(R.id.profile_image);
        loadingImage = (AnimationImageView) findViewById(R.id.loading);
        nameText = (TextView) findViewById(R.id.name);
        postTimeText = (TextView) findViewById(R.id.post_time);
        descriptionText = (TextView) findViewById(R.id.description);
    }

    /**
     * Loads the data of given comment to all the relevant text and image elements.
     * @param comment containing the values to load
     * @param downloadImage whether the profile image is downloaded now; otherwise the image is cleared
     */
    public final void bind(@NonNull Comment comment, boolean downloadImage) {
        if (downloadImage) {
            loadedImageUrl = null;
            profileImage.download(comment.avatarUrl, 0, loadingImage);
        }
        else {
            // With the download deferred, the avatar URL is kept here and the image is emptied, so
            // a previous comment's picture does not remain.
            loadedImageUrl = comment.avatarUrl;
            profileImage.clear();
        }

        ViewGroup.MarginLayoutParams frameMargins = (ViewGroup.MarginLayoutParams) profileImageFrame.getLayoutParams();
        // The margin is reset before the indentation is added, so a reused view that last showed a
        // reply does not keep or stack the extra offset.
        frameMargins.leftMargin = contentMargin;
        if (!ContentHelper.isBlankOrNull(comment.parentCommentId)) {
            frameMargins.leftMargin += childIndentation;
        }

        nameText.setText(comment.authorName);

        if (comment.createdAt == null) {
            postTimeText.setVisibility(GONE);
        }
        else {
            postTimeText.setText(" - " + ContentHelper.formatTimeAgo(comment.createdAt));
            // Visibility is restored explicitly because an earlier comment without a timestamp may
            // have hidden this text.
            postTimeText.setVisibility(VISIBLE);
        }

        descriptionText.setText(comment.body);
    }
}
