/*
 * Shows a vertical stack of dismissible notification rows inside a TextView whose own text is kept
 * empty. The view holds a private LinearLayout that is never attached as a child, so it measures,
 * lays out and draws that layout itself, and passes touch, key and focus events to it by hand.
 * postNotification builds a row on the UI thread, puts it at the top and can grow it open. Tapping
 * a row's close icon, or calling dismissNotification, fades the row out and collapses it, then
 * calls the OnDismissListener stored as the row's tag. The TextView's own background is drawn
 * shifted vertically by backgroundOffsetY behind the rows.
 */
package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.util.Utils;

public class NotificationView extends AppCompatTextView implements View.OnClickListener {

    /**
     * Called after a row has finished its removal animation and has been taken out of the stack;
     * it is set per row through the postNotification overloads that accept it.
     */
    public interface OnDismissListener {
        void onNotificationDismissed();
    }

    /**
     * Holds the notification rows, newest at index 0; it is created in init and never added as a
     * child, so every measure, layout, draw and input path below forwards to it explicitly.
     */
    private LinearLayout group;
    /**
     * Vertical shift, in pixels, of this view's own background when drawing; init subtracts it
     * from the bottom padding, so a value of -12 turns a bottom padding of 8 into 20.
     */
    private int backgroundOffsetY;

    /**
     * Inner padding of each row; createNotification reads it when a row is built, so changing it
     * affects only rows posted afterwards.
     */
    private int notificationPaddingLeft;
    private int notificationPaddingTop;
    private int notificationPaddingRight;
    private int notificationPaddingBottom;

    /**
     * Gap between the icon and the text, and between the text and the close icon.
     */
    private int notificationSpacing;

    /**
     * When null, rows get no close button and can only be removed through dismissNotification.
     */
    private Drawable closeIcon;

    public NotificationView(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public NotificationView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NotificationView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the styleable attributes, builds the row holder and adds the background offset to the
     * bottom padding. Each side's padding falls back to notification_padding, so setting only that
     * attribute gives all four sides the same value.
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(
                    attrs, R.styleable.NotificationView, defStyle, 0);

            backgroundOffsetY = (int) array.getDimension(R.styleable.NotificationView_notification_backgroundOffsetY, 0);

            float padding = array.getDimension(R.styleable.NotificationView_notification_padding, 0);
            notificationPaddingLeft = (int) array.getDimension(R.styleable.NotificationView_notification_paddingLeft, padding);
            notificationPaddingTop = (int) array.getDimension(R.styleable.NotificationView_notification_paddingTop, padding);
            notificationPaddingRight = (int) array.getDimension(R.styleable.NotificationView_notification_paddingRight, padding);
            notificationPaddingBottom = (int) array.getDimension(R.styleable.NotificationView_notification_paddingBottom, padding);

            notificationSpacing = (int) array.getDimension(R.styleable.NotificationView_notification_spacing, 0);
            closeIcon = array.getDrawable(R.styleable.NotificationView_notification_closeIcon);

            // In the layout preview with no attributes set, this block supplies 4dp paddings and
            // spacing, a delete icon and a -12dp background offset; it runs only when attrs is
            // non-null.
            if (isInEditMode() && array.getIndexCount() == 0) {
                final Resources res = getResources();
                final DisplayMetrics dm = res.getDisplayMetrics();
                final int p = (int) (4f * dm.density);
                notificationPaddingBottom = notificationPaddingRight = notificationPaddingTop = notificationPaddingLeft = p;
                notificationSpacing = (int) (4f * dm.density);
                closeIcon = res.getDrawable(R.drawable.ic_delete);
                backgroundOffsetY = (int) (-12f * dm.density);
            }

            array.recycle();
        }

        setText(""); // No text in this TextView
        // group is still null while the superclass constructor runs, so padding applied there
        // reaches only this view; the setPadding call below is the first to copy the padding onto
        // group.
        group = new LinearLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(params);
        group.setOrientation(LinearLayout.VERTICAL);

        // Goes through the overridden setPadding, so group gets the same insets, with the bottom
        // grown by -backgroundOffsetY.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - backgroundOffsetY);

        if (isInEditMode()) {
            Resources res = getResources();
            group.addView(createNotification("A test notification", res.getDrawable(R.drawable.ic_action_download)));
        }
    }

    /**
     * Only rows created after this call use the new padding; rows already shown keep theirs.
     */
    public void setNotificationPadding(int left, int top, int right, int bottom) {
        notificationPaddingLeft = left;
        notificationPaddingTop = top;
        notificationPaddingRight = right;
        notificationPaddingBottom = bottom;
    }

    public void setNotificationItemSpacing(int space) {
        notificationSpacing = space;
    }

    /**
     * Like the other setters, this changes only rows posted later.
     */
    public void setNotificationCloseIcon(@DrawableRes int resourceId) {
        this.closeIcon = getResources().getDrawable(resourceId);
    }

    public void setNotificationCloseIcon(Drawable icon) {
        this.closeIcon = icon;
    }

    /**
     * The overloads below turn string and drawable resource ids into values and pass null for a
     * missing icon or listener, so every one of them ends in the String, Drawable, listener form.
     */
    public void postNotification(boolean animate, @StringRes int title) {
        postNotification(animate, title, null, null);
    }

    public void postNotification(boolean animate, @StringRes int title, OnDismissListener onDismiss) {
        postNotification(animate, title, null, onDismiss);
    }

    public void postNotification(boolean animate, String title) {
        postNotification(animate, title, null, null);
    }

    public void postNotification(boolean animate, String title, OnDismissListener onDismiss) {
        postNotification(animate, title, null, onDismiss);
    }

    public void postNotification(boolean animate, @StringRes int title, @DrawableRes int icon) {
        postNotification(animate, title, icon, null);
    }

    public void postNotification(boolean animate, @StringRes int title, @DrawableRes int icon, OnDismissListener onDismiss) {
        postNotification(animate, getResources().getString(title), getResources().getDrawable(icon), onDismiss);
    }

    public void postNotification(boolean animate, String title, @DrawableRes int icon) {
        postNotification(animate, title, icon, null);
    }

    public void postNotification(boolean animate, String title, @DrawableRes int icon, OnDismissListener onDismiss) {
        postNotification(animate, title, getResources().getDrawable(icon), onDismiss);
    }

    public void postNotification(boolean animate, @StringRes int title, Drawable icon) {
        postNotification(animate, title, icon, null);
    }

    public void postNotification(boolean animate, @StringRes int title, Drawable icon, OnDismissListener onDismiss) {
        postNotification(animate, getResources().getString(title), icon, onDismiss);
    }

    public void postNotification(boolean animate, final String text, final Drawable icon) {
        postNotification(animate, text, icon, null);
    }

    /**
     * The work is posted to the view's message queue, so it runs on the UI thread. There the row
     * is measured at group's inner width with unbounded height to learn its full height before it
     * is inserted.
     */
    public void postNotification(final boolean animate, final String text, final Drawable icon, OnDismissListener onDismiss) {
        final OnDismissListener tag = onDismiss;
        post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup notificationFrame = createNotification(text, icon);
                // The listener travels on the row's tag; removeNotification reads it back once the
                // row is gone.
                notificationFrame.setTag(tag);

                // Example: a group 400 px wide with 16 px padding on each side gives the row an
                // exact width of 368 px.
                int width = group.getWidth() - group.getPaddingLeft() - group.getPaddingRight();
                final int height;

                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
                notificationFrame.measure(widthSpec, heightSpec);

                height = notificationFrame.getMeasuredHeight();
                notificationFrame.layout(0, 0, width, height);
                requestLayout();

                ValueAnimator animator = null;
                // For the open animation the row starts at height 0 while its inner bar is pinned
                // to the full measured height, so the bar keeps its size while the row around it
                // grows.
                if (animate) {
                    Utils.setHeight(notificationFrame, 0);
                    final View content = notificationFrame.getChildAt(0);
                    Utils.setHeight(content, height);

                    animator = ValueAnimator.ofInt(0, height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                            int value = (Integer) animation.getAnimatedValue();

                            Utils.setHeight(notificationFrame, value);

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
                            // The negative top margin slides the bar down from above: with height
                            // 80 and value 20 the margin is -60, leaving the bottom 20 px of the
                            // bar visible inside the 20 px row.
                            params.topMargin = value - height;
                            content.setLayoutParams(params);

                            requestLayout();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            // The bar goes back to wrapping its content once fully shown; the row
                            // keeps the fixed height set by the last update.
                            Utils.setHeight(content, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        @Override public void onAnimationStart(Animator arg0) { }
                        @Override public void onAnimationRepeat(Animator arg0) { }
                        @Override public void onAnimationCancel(Animator arg0) { }
                    });
                    animator.setDuration(1000);
                }

                // Index 0 puts the newest row at the top of the stack.
                group.addView(notificationFrame, 0);
                if (animator != null) {
                    animator.start();
                }
            }
        });
    }

    /**
     * Keeps group's padding in step with this view's, so the rows sit inside the same insets the
     * view reports.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (group != null) {
            group.setPadding(left, top, right, bottom);
        }
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        group.invalidate();
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
        group.forceLayout();
    }

    /**
     * Key events go only to group, and its result is returned; the TextView's own key handling is
     * bypassed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return group.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        group.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(group.getMeasuredWidth(), group.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to group and is always reported to the parent as handled, whatever
        // group did with it.
        group.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same as above: group gets the event and this view always claims it.
        group.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // group is laid out on every layout pass, filling this view from its own origin.
        group.layout(0, 0, r - l, b - t);
    }

    @NonNull
    private ViewGroup createNotification(String text, Drawable icon) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.MarginLayoutParams linearParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearParams);
        linearLayout.setPadding(notificationPaddingLeft, notificationPaddingTop, notificationPaddingRight, notificationPaddingBottom);

        if(icon != null) {
            // Setting icon
            ImageView imageView = new ImageView(getContext());
            // The icon is sized to its drawable's minimum size and has weight 0; the text below
            // has width 0 and weight 100, so it fills whatever width the icons leave.
            LinearLayout.LayoutParams lparamsIcon = new LinearLayout.LayoutParams(icon.getMinimumWidth(), icon.getMinimumHeight(), 0);
            lparamsIcon.setMargins(0, 0, notificationSpacing, 0);
            lparamsIcon.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(lparamsIcon);
            imageView.setImageDrawable(icon);
            linearLayout.addView(imageView);
        }

        // Setting text
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams lparamsText = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 100);
        lparamsText.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(lparamsText);
        // Text appearance is copied from this TextView, so the view's own text attributes style
        // every row.
        textView.setTextColor(getTextColors());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());  // Pixels measurement is expected
        textView.setTextScaleX(getTextScaleX());
        textView.setTypeface(getTypeface());
        textView.setText(text);
        linearLayout.addView(textView);

        if (closeIcon != null) {
            // Setting close button
            ImageView closeView = new ImageView(getContext());
            LinearLayout.LayoutParams lparamsClose = new LinearLayout.LayoutParams(closeIcon.getMinimumWidth(), closeIcon.getMinimumHeight(), 0);
            lparamsClose.setMargins(notificationSpacing, 0, 0, 0);
            lparamsClose.gravity = Gravity.CENTER_VERTICAL;
            closeView.setLayoutParams(lparamsClose);
            closeView.setImageDrawable(closeIcon);
            linearLayout.addView(closeView);

            // Works as a click: it fires only if the finger both went down and came up inside the
            // button. It returns true so the button keeps receiving the gesture through to
            // ACTION_UP.
            closeView.setOnTouchListener(new View.OnTouchListener() {
                boolean pressedOver;
                @Override
                public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressedOver = isOver(v, (int) event.getX(), (int) event.getY());
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (pressedOver && isOver(v, (int) event.getX(), (int) event.getY())) {
                            NotificationView.this.onClick(v);
                        }
                        pressedOver = false;
                    }
                    return true;
                }

                // Bounds test in the button's own coordinates; for example, a 48 px wide button
                // accepts x from 0 to 47.
                private boolean isOver(@NonNull View v, int x, int y) {
                    return x >= 0 && x < v.getRight() - v.getLeft() && y >= 0 && y < v.getBottom() - v.getTop();
                }
            });
        }

        ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout notificationFrame = new LinearLayout(getContext());
        notificationFrame.addView(linearLayout);
        notificationFrame.setLayoutParams(frameParams);
        return notificationFrame;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Only the TextView's own drawing, its background and empty text, is shifted; the canvas
        // is moved back before the rows are drawn, so they stay at their laid-out positions.
        canvas.translate(0, backgroundOffsetY);
        super.draw(canvas);
        canvas.translate(0, -backgroundOffsetY);
        group.draw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus changes are forwarded only to group.
        group.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onClick(@NonNull View v) {
        // The close button's parent is the horizontal bar, and the bar's parent is the row frame
        // built in createNotification.
        removeNotification((View) v.getParent().getParent());
    }

    /**
     * Index 0 is the most recently posted row; an index outside the stack yields a null child,
     * which removeNotification ignores.
     */
    public void dismissNotification(int index) {
        removeNotification(group.getChildAt(index));
    }

    /**
     * Removal runs as a 400 ms fade to transparent followed by a 600 ms collapse of the row's
     * height to 0. Only when the collapse ends is the row taken out of group and its listener
     * called.
     */
    private void removeNotification(final View notificationFrame) {
        // A disabled frame is already being removed.
        if (notificationFrame != null && notificationFrame.isEnabled()) {
            notificationFrame.setEnabled(false);
            // The starting height is the row's laid-out height at the moment of the call, before
            // the fade begins.
            ValueAnimator animator = ValueAnimator.ofInt(notificationFrame.getHeight(), 0);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                                int value = (Integer) animation.getAnimatedValue();
                                Utils.setHeight(notificationFrame, value);
                                requestLayout();
                            }
                        });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator arg0) {
                    group.removeView(notificationFrame);
                    OnDismissListener tag = (OnDismissListener) notificationFrame.getTag();
                    if (tag != null) {
                        tag.onNotificationDismissed();
                    }
                }
                @Override public void onAnimationStart(Animator arg0) { }
                @Override public void onAnimationRepeat(Animator arg0) { }
                @Override public void onAnimationCancel(Animator arg0) { }
            });

            ValueAnimator fadeOut = ValueAnimator.ofFloat(1, 0);
            fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    notificationFrame.setAlpha(Math.max(value, 0));
                    postInvalidate();
                }
            });
            fadeOut.setDuration(400);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fadeOut, animator);
            animatorSet.start();
        }
    }

    /**
     * Also counts rows that are still animating out, since they leave group only when their
     * collapse ends.
     */
    public int getNotificationCount() {
        return group.getChildCount();
    }
}
