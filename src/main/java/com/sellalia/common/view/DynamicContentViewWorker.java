/*
 * Manages a stack of fragment pages that slide in from the right over the activity's content,
 * keeping at most four frames on tablets and two on phones and hiding older fragments inside
 * reused frames. pushContentView adds a fragment and animateOpen slides it to zero, popContentView
 * and clearContentViews slide pages off to the right, and onAnimationEnd does the real view and
 * fragment removal once the single activeAnimator ends. topContentViews (index 0 is the top frame)
 * and contentViewTags (push order) are shared state that every push, pop and drag step updates
 * together. The inner holder view turns left-edge swipes into live drags and then hands them to
 * the same animation code.
 */
package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.autoclip.AutoClipLinearDialogFrame;
import com.sellalia.common.view.autoclip.AutoClipView;

import java.util.ArrayList;

public class DynamicContentViewWorker implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Base close duration; a drag release scales it by the fraction of the width still left to
     * travel.
     */
    private static final int ANIMATION_CLOSE_DURATION_MILLIS = 250;

    public static final int ANIMATION_OPEN_DURATION_MILLIS = 500;

    /**
     * Keys naming the two animated int values, read back in onAnimationUpdate; a page-only
     * animator has no background value, so each lookup is null-checked.
     */
    private static final String ANIM_PROP_BACKGROUND = "bg";
    private static final String ANIM_PROP_CONTENT = "content";

    /**
     * Stored in animationType so onAnimationUpdate knows whether to move the group and
     * onAnimationEnd knows which cleanup to run.
     */
    private static final int ANIM_TYPE_OPEN_PAGE = 0;
    private static final int ANIM_TYPE_CLOSE_PAGE = 1;
    private static final int ANIM_TYPE_OPEN_GROUP = 2;
    private static final int ANIM_TYPE_CLOSE_GROUP = 3;

    /**
     * Passed to the top fragment's setMoveState: dragging while a finger moves pages, settling
     * while an animation runs, idle once an open finishes.
     */
    public static final int MOVE_STATE_IDLE = 0;
    public static final int MOVE_STATE_DRAGGING = 1;
    public static final int MOVE_STATE_SETTLING = 2;

    /**
     * Peak alpha of the tablet dim overlay, 178 of 255; drags scale it down linearly.
     */
    private static final int BACKGROUND_ALPHA = 0xB2;

    private final AppCompatActivity activity;

    private final ContentViewListener contentViewListener;

    public final ViewGroup contentViewHolder;

    private final LayoutInflater layoutInflater;

    /**
     * Frames from the top (index 0) downward; the last slot holds the oldest kept frame, which is
     * hidden after an open and recycled by the next push.
     */
    private final AutoClipLinearDialogFrame[] topContentViews;

    /**
     * Fragment tags in push order, so the last entry is the top page; it can be longer than
     * topContentViews because older fragments stay in the fragment manager, hidden.
     */
    private final ArrayList<String> contentViewTags = new ArrayList<>();

    /**
     * On tablets the margin is the content margin less the shadow width; on phones it is minus the
     * shadow width, with no spacing between frames.
     */
    private final int topContentViewMax;
    private final int topContentViewMargin;
    private final int topContentViewsSpacing;

    /**
     * Down events left of halfPageTouchWidth are intercepted by the holder; touches at or left of
     * dragBoundryGroup drag the whole group instead of only the top page.
     */
    private final int halfPageTouchWidth;
    private final int dragBoundryGroup;

    /**
     * Holder child count when exactly one page is shown: the page alone on phones, overlay plus
     * page on tablets.
     */
    private final int singleViewChildCount;

    private final boolean tabletLayout;

    /**
     * At most one animation runs at a time; the callbacks compare against this field to ignore
     * stale animators.
     */
    private ValueAnimator activeAnimator;
    private int animationType;

    /**
     * Tablet-only full-size view whose black background carries backgroundAlpha; created when the
     * first page is pushed into an empty holder.
     */
    private AutoClipView backgroundOverlay;

    /**
     * Current dim alpha, used as the start value of the next background animation.
     */
    private int backgroundAlpha;

    /**
     * The activity must implement ContentViewListener and contain a view with id
     * content_view_container, to which the holder is added.
     */
    public DynamicContentViewWorker(@NonNull AppCompatActivity activity) {
        this.activity = activity;
        this.contentViewListener = (ContentViewListener) activity;

        Resources resources = activity.getResources();
        layoutInflater = LayoutInflater.from(activity);

        halfPageTouchWidth = resources.getDimensionPixelSize(R.dimen.content_view_half_page_touch_width);

        Utils.DisplayType displayType = Utils.getDisplayType(activity.getResources().getConfiguration());
        tabletLayout = displayType == Utils.DisplayType.TABLET;

        int edgeShadowPadding = resources.getDimensionPixelOffset(R.dimen.content_view_edge_shadow_width);
        if (tabletLayout) {
            // Tablet: up to four frames, spaced to the right of the margin, with the group-drag
            // area ending halfPageTouchWidth before that margin.
            topContentViewMax = 4;

            int marginDimen = resources.getDimensionPixelOffset(R.dimen.content_view_margin);
            topContentViewMargin = marginDimen - edgeShadowPadding;
            topContentViewsSpacing = resources.getDimensionPixelSize(
                    R.dimen.content_views_spacing);

            dragBoundryGroup = topContentViewMargin - halfPageTouchWidth;

            singleViewChildCount = 2;
        } else {
            // Phone: two frames, no spacing, and the whole intercepted edge strip drags the group.
            topContentViewMax = 2;

            topContentViewMargin = -edgeShadowPadding;
            topContentViewsSpacing = 0;
            dragBoundryGroup = halfPageTouchWidth;

            singleViewChildCount = 1;
        }
        topContentViews = new AutoClipLinearDialogFrame[topContentViewMax];

        ViewGroup topContainer = (ViewGroup) activity.findViewById(R.id.content_view_container);
        contentViewHolder = new ContentViewHolder(activity);
        topContainer.addView(contentViewHolder);
    }

    /**
     * Only the top fragment hears about drag and settle states; nothing happens when no page is
     * pushed.
     */
    private void notifyContentViewMoveStateChanged(int state) {
        ActivityContent fragment = getTopFragment();
        if (fragment != null) {
            fragment.setMoveState(state);
        }
    }

    /**
     * Ending a running animation first lets its end cleanup run before slots and tags shift. When
     * the last slot already holds a frame, that frame is reused: the fragment shown in it is
     * hidden and the new fragment is added to the same container id.
     */
    public void pushContentView(@NonNull ActivityContent fragment) {
        if (activeAnimator != null) {
            activeAnimator.end();
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        AutoClipLinearDialogFrame openContentView = topContentViews[topContentViewMax - 1];

        // A fresh id always becomes the new fragment's tag, even when a reused frame keeps its
        // older container id.
        int currentFrameId = Utils.nextId();
        int frameId;

        if (openContentView != null) {
            // Example on a phone with tags [a, b] and slots [F2, F1]: the index is 0, so fragment
            // a, which sits in F1, is hidden and F1 hosts the new page; a negative index hides
            // nothing.
            int targetTagIndex = contentViewTags.size() - topContentViewMax;

            frameId = (Integer) openContentView.getTag();

            if (targetTagIndex >= 0) {
                Fragment hidingFragment = fm.findFragmentByTag(contentViewTags.get(targetTagIndex));
                fm.beginTransaction().hide(hidingFragment).commitAllowingStateLoss();

                openContentView.setVisibility(View.VISIBLE);
            }

            // Removed so that adding it again below puts it above the holder's other children.
            contentViewHolder.removeView(openContentView);
        } else {
            // First use of this slot: inflate a frame and give its content_frame a new id, also
            // stored as the frame's tag for later reuse.
            openContentView = (AutoClipLinearDialogFrame) layoutInflater.inflate(
                    R.layout.dynamic_content_view, null);

            View contentFrame = openContentView.findViewById(R.id.content_frame);
            openContentView.setTag(currentFrameId);
            contentFrame.setId(currentFrameId);

            frameId = currentFrameId;
        }

        // Start position off the right edge; animateOpen uses the same value as the closed
        // position.
        int offset = activity.getResources().getDisplayMetrics().widthPixels - topContentViewMargin;

        if (tabletLayout && contentViewHolder.getChildCount() == 0) {
            backgroundOverlay = new AutoClipView(activity);
            backgroundOverlay.setAutoClipMaskEnabled(false);
            backgroundOverlay.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            contentViewHolder.addView(backgroundOverlay);
        }

        // The clip inset is the shadow image width plus the margin; onAnimationEnd widens it for
        // lower frames by their spacing.
        openContentView.setAutoClipInsetPadding(openContentView
                .findViewById(R.id.image_edge_shadow)
                .getLayoutParams().width + topContentViewMargin);

        contentViewHolder.addView(openContentView);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) openContentView.getLayoutParams();

        openContentView.setPadding(topContentViewMargin - 1, 0, 0, 0);
        layoutParams.width = -1;
        layoutParams.height = -1;

        openContentView.setLayoutParams(layoutParams);
        openContentView.setTranslationX(offset);
        openContentView.setVisibility(View.VISIBLE);

        // The previous top fragment is told it is no longer on top before the new one is added.
        ActivityContent topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.setTopContent(false);
        }

        String tag = Integer.toString(currentFrameId);
        fragment.attachMatrixListener(openContentView);
        // executePendingTransactions runs the add at once, so the fragment is in its frame before
        // the slide starts.
        fm.beginTransaction().add(frameId, fragment, tag).commitAllowingStateLoss();
        fm.executePendingTransactions();

        // Slots shift down by one and the frame just used goes to index 0; phone example: [F2, F1]
        // becomes [F1, F2].
        System.arraycopy(topContentViews, 0, topContentViews, 1, topContentViewMax - 1);
        topContentViews[0] = openContentView;
        contentViewTags.add(tag);

        animateOpen(true, false);
    }

    /**
     * Resolves the fragment for the last tag; null when no pages are pushed.
     */
    @Nullable
    public ActivityContent getTopFragment() {
        int topIndex = contentViewTags.size() - 1;
        ActivityContent fragment = null;

        if (topIndex >= 0) {
            String tag = contentViewTags.get(topIndex);
            fragment = (ActivityContent) activity.getSupportFragmentManager().findFragmentByTag(tag);
        }

        return fragment;
    }

    /**
     * True once the last page's close cleanup has removed every child, overlay included.
     */
    public boolean isEmpty() {
        return !(contentViewHolder.getChildCount() > 0);
    }

    /**
     * Only starts the close animation; the frame and fragment are removed in onAnimationEnd.
     * Returns false when nothing is shown.
     */
    private boolean popContentView() {
        if (activeAnimator != null) {
            activeAnimator.end();
        }

        boolean handled = contentViewHolder.getChildCount() > 0;
        if (handled) {
            animateOpen(false, false);
        }
        return handled;
    }

    /**
     * The top fragment may consume back itself; otherwise the top page is closed.
     */
    public boolean onBackPressed() {
        ActivityContent topFragment = getTopFragment();
        boolean handled = topFragment != null ? topFragment.onBackPressed() : false;

        handled = handled || popContentView();

        return handled;
    }

    private void animateOpen(boolean openPage, boolean dragGroup) {
        animateOpen(openPage, dragGroup, 1f);
    }

    /**
     * Slides the top frame, or the group, from its current translation to 0 when opening or to the
     * off-screen offset when closing; closeDurationMultiplier scales only close durations. Nothing
     * happens when no frame is shown.
     */
    private void animateOpen(boolean openPage, boolean dragGroup, float closeDurationMultiplier) {
        AutoClipLinearDialogFrame topContentView = topContentViews[0];

        if (topContentView != null) {
            if (activeAnimator != null) {
                activeAnimator.end();
            }

            notifyContentViewMoveStateChanged(MOVE_STATE_SETTLING);

            int offset = activity.getResources().getDisplayMetrics().widthPixels - topContentViewMargin;
            int startX = (int) topContentView.getTranslationX();

            int finishX = openPage ? 0 : offset;

            ValueAnimator animator;
            // The dim fades only when the whole group moves or a single page is shown, since
            // closing that page empties the stack; with more pages the dim stays and only the top
            // frame moves, with its clip mask off.
            if (dragGroup || contentViewHolder.getChildCount() <= singleViewChildCount) {
                prepareContentForDragging(dragGroup);

                // Example: closing from full dim animates alpha 178 to 0 alongside x from its
                // current value to the offset.
                int finishAlpha = openPage ? BACKGROUND_ALPHA : 0;
                animator = ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofInt(ANIM_PROP_BACKGROUND, backgroundAlpha, finishAlpha),
                        PropertyValuesHolder.ofInt(ANIM_PROP_CONTENT, startX, finishX));
            } else {
                topContentView.setAutoClipMaskEnabled(false);

                animator = ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofInt(ANIM_PROP_CONTENT, startX, finishX));
            }

            // A page move makes the last-slot frame visible so it shows beneath; onAnimationEnd
            // hides it again after an open.
            if (!dragGroup) {
                AutoClipLinearDialogFrame hideView = topContentViews[topContentViewMax - 1];
                if (hideView != null) {
                    hideView.setVisibility(View.VISIBLE);
                }
            }

            if (openPage) {
                animationType = dragGroup ? ANIM_TYPE_OPEN_GROUP : ANIM_TYPE_OPEN_PAGE;

                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(ANIMATION_OPEN_DURATION_MILLIS);
            } else {
                animationType = dragGroup ? ANIM_TYPE_CLOSE_GROUP : ANIM_TYPE_CLOSE_PAGE;

                animator.setInterpolator(new LinearInterpolator());
                // Example: a release at 70% of the width closes in 250 × 0.3 = 75 ms.
                animator.setDuration((long) (ANIMATION_CLOSE_DURATION_MILLIS
                        * closeDurationMultiplier));
            }

            activeAnimator = animator;

            // This object is the listener for every animator; both callbacks check activeAnimator
            // so a replaced animator's events do nothing.
            animator.addListener(this);
            animator.addUpdateListener(this);
            animator.start();
        }
    }

    /**
     * Turns off clip masks on the frames about to move: the top only for a page drag, all but the
     * last slot for a group drag, stopping at the first empty slot. For a page drag the last-slot
     * frame is also made visible.
     */
    private void prepareContentForDragging(boolean draggingGroup) {
        AutoClipLinearDialogFrame draggingContent;
        int prepareViews = 1;
        if (draggingGroup) {
            prepareViews = topContentViewMax - 1;
        }

        for (int i = 0; i < prepareViews; ++i) {
            draggingContent = topContentViews[i];
            if (draggingContent == null) break;

            draggingContent.setAutoClipMaskEnabled(false);
        }

        if (!draggingGroup) {
            draggingContent = topContentViews[topContentViewMax - 1];
            if (draggingContent != null) {
                draggingContent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Derives the dim from the drag fraction, e.g. halfway gives (1 − 0.5) × 178 = 89, then moves
     * the views.
     */
    private void updateContentViewOffset(int x, float offsetPercent, boolean draggingGroup) {
        int childCount = contentViewHolder.getChildCount();

        if (draggingGroup || childCount <= singleViewChildCount) {
            int alpha = (int) ((1f - offsetPercent) * BACKGROUND_ALPHA);
            setBackgroundAlpha(alpha);
        }

        updateContentViewOffset(x, draggingGroup);
    }

    /**
     * Group drag: each frame but the last slot follows x, one spacing further left per level, e.g.
     * spacing 40 and x 100 put the frames at 100, 60 and 20.
     */
    private void updateContentViewOffset(int x, boolean draggingGroup) {
        AutoClipLinearDialogFrame draggingContent;
        final int spacing = topContentViewsSpacing;

        if (draggingGroup) {
            for (int i = 0; i < topContentViewMax - 1; i++) {
                draggingContent = topContentViews[i];

                if (draggingContent == null) break;

                draggingContent.setTranslationX(x);
                draggingContent.postInvalidate();

                x -=  spacing;
            }
        } else {
            // Page drag: only the top follows x; frames under it move only while the top is within
            // spacing of the left or slot 1 still sits left of the margin.
            draggingContent = topContentViews[0];

            if (draggingContent != null) {
                draggingContent.setTranslationX(x);
                draggingContent.postInvalidate();

                AutoClipLinearDialogFrame secondTop = topContentViews[1];
                boolean secondOverlapTop = secondTop != null &&
                        (x < spacing || secondTop.getTranslationX() < topContentViewMargin);

                // x is capped at spacing so lower frames settle at 0, −spacing and so on; e.g.
                // spacing 40 and top at 10 put slot 1 at −30 and slot 2 at −70. On phones the loop
                // runs zero times.
                if (secondOverlapTop) {
                    if (x > spacing) {
                        x = spacing;
                    }

                    for (int i = 1; i < topContentViewMax - 1; i += 1) {
                        AutoClipLinearDialogFrame overlapView = topContentViews[i];

                        if (overlapView == null) break;

                        x -= spacing;
                        overlapView.setTranslationX(x);
                        overlapView.postInvalidate();
                    }
                }
            }
        }
    }

    /**
     * Animates the whole group off; onAnimationEnd then removes every frame and fragment.
     */
    public void clearContentViews() {
        animateOpen(false, true);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // no op
    }

    /**
     * Applies both animated values; without a background value the dim is left as it is.
     */
    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animator) {
        if (animator == activeAnimator) {
            Object alpha = animator.getAnimatedValue(ANIM_PROP_BACKGROUND);
            if (alpha != null) {
                setBackgroundAlpha((Integer)alpha);
            }

            Object contentX = animator.getAnimatedValue(ANIM_PROP_CONTENT);
            if (contentX != null) {
                boolean isGroup = animationType == ANIM_TYPE_OPEN_GROUP ||
                        animationType == ANIM_TYPE_CLOSE_GROUP;

                updateContentViewOffset((Integer) contentX, isGroup);
            }
        }
    }

    /**
     * Tablet only: the alpha becomes the top byte of an otherwise zero colour, black at that
     * opacity, e.g. 178 << 24 is 0xB2000000.
     */
    private void setBackgroundAlpha(int alpha) {
        if (tabletLayout) {
            backgroundAlpha = alpha;
            backgroundOverlay.setBackgroundColor(alpha << 24);
            backgroundOverlay.postInvalidate();
        }
    }

    /**
     * Runs the cleanup chosen by animationType. A cancel clears activeAnimator before the
     * framework calls this, so a cancelled animation skips cleanup and leaves the views where the
     * finger takes over.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        if (animator == activeAnimator) {
            activeAnimator = null;
            AutoClipLinearDialogFrame popping = null;
            Fragment popFragment;

            switch (animationType) {
                case ANIM_TYPE_OPEN_PAGE:
                    // Open page: re-enable the top mask on tablets and hide the last-slot frame
                    // under the stack.
                    popping = topContentViews[0];
                    if (tabletLayout && popping != null) {
                        popping.setAutoClipMaskEnabled(true);
                    }

                    popping = topContentViews[topContentViewMax - 1];
                    if (popping != null) {
                        popping.setVisibility(View.GONE);
                    }

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    notifyContentViewMoveStateChanged(MOVE_STATE_IDLE);

                    // Tablets only: lower frames rest at −spacing × i, so their clip inset grows
                    // by spacing × i; e.g. slot 2 with spacing 40 gets 80 more.
                    if (topContentViewsSpacing > 0) {
                        for (int i = 1; i < topContentViewMax - 1; i++) {
                            popping = topContentViews[i];

                            if (popping == null) break;

                            popping.setAutoClipInsetPadding(popping
                                            .findViewById(R.id.image_edge_shadow)
                                            .getLayoutParams().width + topContentViewMargin
                                            + topContentViewsSpacing * i
                            );
                        }
                    }
                    break;

                case ANIM_TYPE_OPEN_GROUP:
                    for (int i = 0; i < (topContentViewMax - 1); i++) {
                        popping = topContentViews[i];

                        if (popping == null) break;

                        if (tabletLayout) {
                            popping.setAutoClipMaskEnabled(true);
                        }
                    }

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    notifyContentViewMoveStateChanged(MOVE_STATE_IDLE);
                    break;

                // Close group: drop every view including the overlay, remove each fragment top to
                // bottom in its own transaction, then reset slots, tags and dim and tell the
                // listener.
                case ANIM_TYPE_CLOSE_GROUP:
                    contentViewHolder.removeAllViews();

                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction transaction;
                    for (int i = contentViewTags.size() - 1; i >= 0; i--) {
                        popFragment = fm.findFragmentByTag(contentViewTags.get(i));
                        fm.beginTransaction().remove(popFragment).commitAllowingStateLoss();
                    }
                    contentViewTags.clear();

                    for (int i = 0; i < topContentViewMax; i++) {
                        topContentViews[i] = null;
                    }
                    backgroundAlpha = 0;

                    contentViewListener.onContentViewDismissed();
                    break;

                // With one tag or none the stack empties entirely.
                case ANIM_TYPE_CLOSE_PAGE:
                    int fragmentCount = contentViewTags.size();
                    if (fragmentCount <= 1) {
                        contentViewHolder.removeAllViews();

                        for (int i = 0; i < topContentViewMax; i++) {
                            topContentViews[i] = null;
                        }
                        backgroundAlpha = 0;
                    } else {
                        // Otherwise the top frame leaves and the slots shift up. Phone example
                        // with tags [a, b, c] and slots [F1, F2]: F1 is removed, slots become [F2,
                        // F2], and since 3 > 2 the last slot gets F1 back; with tags [a, b] the
                        // last slot is cleared instead.
                        popping = topContentViews[0];
                        contentViewHolder.removeView(popping);
                        System.arraycopy(topContentViews, 1, topContentViews, 0, topContentViewMax - 1);

                        if (fragmentCount <= topContentViewMax) {
                            topContentViews[fragmentCount - 1] = null;
                        } else {
                            topContentViews[topContentViewMax - 1] = popping;
                        }
                    }

                    // Removes the top tag's fragment; if at least max tags remain, the fragment at
                    // index size − max lives in the popped frame and is shown again there.
                    if (fragmentCount > 0) {
                        String tag = contentViewTags.remove(--fragmentCount);

                        fm = activity.getSupportFragmentManager();
                        transaction = fm.beginTransaction();
                        popFragment = fm.findFragmentByTag(tag);
                        transaction.remove(popFragment);

                        fragmentCount = contentViewTags.size();
                        if (fragmentCount >= topContentViewMax) {
                            tag = contentViewTags.get(fragmentCount - topContentViewMax);
                            popFragment = fm.findFragmentByTag(tag);
                            transaction.show(popFragment);
                            ((ActivityContent)popFragment).setTopContent(false);

                            // That frame returns hidden and at x 0 as the lowest page frame: index
                            // 0 on phones, just above the overlay on tablets.
                            popping.setVisibility(View.GONE);
                            popping.setTranslationX(0);
                            contentViewHolder.addView(popping, singleViewChildCount - 1);
                        }

                        transaction.commitAllowingStateLoss();

                        // The listener hears about every page close that removes a fragment, and
                        // the new top fragment is then told it is on top.
                        contentViewListener.onContentViewDismissed();

                        popFragment = getTopFragment();
                        if (popFragment != null) {
                            ((ActivityContent) popFragment).setTopContent(true);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Only clears the field, so the onAnimationEnd that follows finds no match.
     */
    @Override
    public void onAnimationCancel(Animator animator) {
        if (animator == activeAnimator) {
            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // no op
    }

    /**
     * Phones only; moves the holder's top margin between 0 and the action bar height.
     */
    public void setIgnoreActionBarInset(boolean ignored) {
        ((ContentViewHolder) contentViewHolder).setIgnoreActionBarInset(ignored);
    }

    /**
     * Implemented by the activity passed to the constructor; called after each page or group
     * close.
     */
    public interface ContentViewListener {
        void onContentViewDismissed();
    }

    /**
     * Full-size container for the overlay and frames that turns edge swipes into drags of the top
     * page or the group and then releases them into animateOpen.
     */
    private class ContentViewHolder extends FrameLayout {
        private static final int CLICK_MAX_DELTA_DP = 8;
        private static final int CLICK_MAX_MILLIS = 500;

        private static final int TYPE_NONE = 0;
        private static final int TYPE_GROUP = 1;
        private static final int TYPE_PAGE = 2;

        /**
         * Tap slop in pixels: 8 dp times display density.
         */
        private final float CLICK_MAX_DELTA;

        /**
         * Fling thresholds from dimensions; the maximum also caps the velocity tracker.
         */
        private final int FLING_DISTANCE_MIN;
        private final int FLING_VELOCITY_MIN;
        private final int FLING_VELOCITY_MAX;

        private int actionBarInset;

        /**
         * Pointer that started the drag; events from other pointers are ignored.
         */
        private int touchPointerId;
        /**
         * Reciprocal of the distance a page travels, reset on each size change.
         */
        private float offsetPercentMultiplier;
        private float touchStartX;
        private float touchStartY;

        private VelocityTracker velocityTracker;

        private int dragType;
        /**
         * Set only for tablet group touches; stays true while the finger stays within
         * CLICK_MAX_DELTA and CLICK_MAX_MILLIS.
         */
        private boolean touchClickPossible;

        public ContentViewHolder(@NonNull Context context) {
            super(context);

            // On phones the holder sits below the action bar by its height, 0 when there is none.
            final ActionBar actionBar = activity.getSupportActionBar();

            if (!tabletLayout) {
                actionBarInset = actionBar != null ? actionBar.getHeight() : 0;

                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                layoutParams.topMargin = actionBarInset;

                setLayoutParams(layoutParams);
            }

            CLICK_MAX_DELTA = CLICK_MAX_DELTA_DP * context.getResources().getDisplayMetrics().density;

            Resources resources = activity.getResources();

            FLING_DISTANCE_MIN = resources.getDimensionPixelSize(R.dimen.content_view_fling_distance);
            FLING_VELOCITY_MIN = resources.getDimensionPixelSize(R.dimen.content_view_fling_velocity_min);
            FLING_VELOCITY_MAX = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Example: width 1080 with margin −10 gives 1/1090, so a 545-pixel drag is a fraction
            // of 0.5.
            offsetPercentMultiplier = 1f / (w - topContentViewMargin);

            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Down events left of halfPageTouchWidth are taken from the children and come straight to
         * onTouchEvent; other events reach it only if no child consumes them.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
            return (event.getX() < halfPageTouchWidth
                    && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                    || super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            // Any touch cancels a running animation so the finger picks up the frames where they
            // are.
            if (activeAnimator != null) {
                activeAnimator.cancel();
            }

            boolean ate = false;

            if (getChildCount() > 0) {
                final int action = MotionEventCompat.getActionMasked(event);
                final int actionIndex = MotionEventCompat.getActionIndex(event);

                // A new single-finger down ends a drag in progress by feeding a synthetic cancel
                // through this method, which reopens it when the pointer id matches.
                if (action == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                    ate = true;

                    if (dragType != TYPE_NONE) {
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    touchPointerId = event.getPointerId(actionIndex);

                    touchStartX = event.getX(actionIndex);

                    touchClickPossible = false;
                    // Where the finger lands picks the drag: at or left of dragBoundryGroup the
                    // whole group, further right the top page only.
                    if (touchStartX <= dragBoundryGroup) {
                        dragType = TYPE_GROUP;
                        prepareContentForDragging(true);

                        if (tabletLayout) {
                            touchClickPossible = true;
                            touchStartY = event.getY(actionIndex);
                        }
                    } else {
                        dragType = TYPE_PAGE;
                        prepareContentForDragging(false);
                    }

                    notifyContentViewMoveStateChanged(MOVE_STATE_DRAGGING);

                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    velocityTracker.addMovement(event);
                } else if (dragType != TYPE_NONE
                        && event.getPointerId(actionIndex) == touchPointerId) {

                    ate = true;

                    // Movement left of the start clamps to 0 and the fraction caps at 1.
                    int x = Math.max((int) (event.getX(actionIndex) - touchStartX), 0);
                    float offsetPercent = Math.min(x * offsetPercentMultiplier, 1f);

                    if (dragType == TYPE_GROUP) {
                        updateContentViewOffset(x, offsetPercent, true);
                    } else {
                        updateContentViewOffset(x, offsetPercent, false);
                    }

                    // Once the finger strays or the press lasts too long, a tap stays ruled out
                    // for the rest of the gesture.
                    if (touchClickPossible) {
                        touchClickPossible = Math.abs(event.getX(actionIndex) - touchStartX) <= CLICK_MAX_DELTA
                                && Math.abs(event.getY(actionIndex) - touchStartY) <= CLICK_MAX_DELTA
                                && SystemClock.uptimeMillis() - event.getDownTime() <= CLICK_MAX_MILLIS;
                    }

                    velocityTracker.addMovement(event);

                    // Release: a tap closes the group; otherwise distance and velocity in pixels
                    // per second decide.
                    if (action == MotionEvent.ACTION_UP) {
                        if (touchClickPossible) {
                            animateOpen(false, dragType == TYPE_GROUP);
                        } else {
                            velocityTracker.computeCurrentVelocity(1000, FLING_VELOCITY_MAX);

                            final int velocityX = (int) VelocityTrackerCompat.getXVelocity(velocityTracker,
                                    touchPointerId);

                            // The result is passed as openPage: true snaps the page back to 0,
                            // which happens when it is under 60% out and either short of
                            // FLING_DISTANCE_MIN or slower than FLING_VELOCITY_MIN; e.g. 30% out
                            // at low speed reopens, 70% out always closes.
                            boolean closing = offsetPercent < 0.6f
                                    && (x < FLING_DISTANCE_MIN || velocityX < FLING_VELOCITY_MIN);

                            // The multiplier shortens a close to the distance left; it has no
                            // effect on an open.
                            animateOpen(closing, dragType == TYPE_GROUP, 1f - offsetPercent);
                        }

                        dragType = TYPE_NONE;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture always reopens.
                        animateOpen(true, dragType == TYPE_GROUP);
                        dragType = TYPE_NONE;
                    }

                    // The tracker is released once the gesture ends and obtained again on the next
                    // down.
                    if (dragType == TYPE_NONE && velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                }
            }

            if (ate) {
                // Keeps ancestors from intercepting the rest of a gesture this view has consumed.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            return ate || super.onTouchEvent(event);
        }

        void setIgnoreActionBarInset(boolean ignored) {
            if (!tabletLayout) {
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
                layoutParams.topMargin = ignored ? 0 : actionBarInset;
                setLayoutParams(layoutParams);
            }
        }
    }
}
