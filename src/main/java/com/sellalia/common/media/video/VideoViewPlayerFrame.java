/*
 * Sizes a frame to the video's aspect ratio within the space its parent offers, using the width
 * and height fields set from package code and the size caps of the linked VideoView.
 */
package com.sellalia.common.media.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class VideoViewPlayerFrame extends FrameLayout {

    /**
     * Held weakly, so the frame does not keep the VideoView reachable; with no view set or left,
     * measuring is plain FrameLayout behaviour.
     */
    private WeakReference<VideoView> videoView;
    /**
     * Video size in pixels; zero in either field means unknown and measures as 16:9.
     */
    int width;
    int height;

    public VideoViewPlayerFrame(@NonNull Context context) {
        super(context);
    }

    public VideoViewPlayerFrame(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewPlayerFrame(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setVideoView(VideoView videoView) {
        this.videoView = new WeakReference<>(videoView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        VideoView view = videoView != null ? videoView.get() : null;
        if (view != null) {
            int videoWidth = width;
            int videoHeight = height;
            int width = VideoView.getDefaultSize(videoWidth, widthMeasureSpec);
            int height = VideoView.getDefaultSize(videoHeight, heightMeasureSpec);

            // The caps, where -1 means none, apply only outside fullscreen.
            if (!view.isFullscreen()) {
                if (view.maxWidth != -1 && width > view.maxWidth) {
                    width = view.maxWidth;
                }
                if (view.maxHeight != -1 && height > view.maxHeight) {
                    height = view.maxHeight;
                }
            }

            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = 16; // assume 16:9 when size is not asserted
                videoHeight = 9;
            }
            // Cross products avoid floating point: a 1000x1000 space at 16:9 gives 16000 against
            // 9000, so height becomes 9000 / 16 = 562.
            int widthProduct = videoWidth * height;
            int heightProduct = videoHeight * width;
            if (widthProduct > heightProduct) {
                height = heightProduct / videoWidth; // too wide, fix height
            } else if (widthProduct < heightProduct) {
                width = widthProduct / videoHeight; // too tall, fix width
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
