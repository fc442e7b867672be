package com.sellalia.common.catalog.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.fixes.FixedTextView;

/**
 * A simple auxiliary {@link HorizontalScrollView} container view
 * which launches scrolling of contents of the single {@link TextView} which is a child of this view.
 * {@link #scheduleScroll(long, int)} initializes this view with a scrolling {@link TextView} and provided 
 * time delays and scrolling {@code speed}.
 * To make the view scroll right away, one should call with a {@code delay} of 0.
 * Width of the view should be set exactly by the enclosing hierarchy, and the width of the contained
 * {@link TextView} should be set to {@code wrap_content}.
 */
public class ScrollingTextView extends HorizontalScrollView implements TextWatcher, Runnable {

	/**
	 * startTime holds elapsedRealtime milliseconds. dx is elapsed time multiplied by pixelsPerMs.
	 */
	private boolean scrolling;
	private long startTime;
	private float pixelsPerMs;
	private long delay;
	private int duration;
	private boolean needsRecheck;
	private TextView textView;

	/**
	 * The container's own paddings. They are zeroed while scrolling and restored when scrolling
	 * stops.
	 */
	private int leftPadding, rightPadding;

	private boolean repeat;
	private int repeatDelay;

	public ScrollingTextView(@NonNull Context context) {
		super(context);
		initView(context, null, 0);
	}

	public ScrollingTextView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public ScrollingTextView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs, defStyleAttr);
	}

	private void initView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {

		// Scrolling is driven from onDraw. Each frame computes the offset from elapsed time and
		// then calls postInvalidate to request the next frame.
		textView = new FixedTextView(context, attrs, defStyleAttr) {

			private ScrollingTextView owner = ScrollingTextView.this;

			@Override protected final void onDraw(@NonNull Canvas canvas) {

				if (scrolling) {

					long elapsedTime = SystemClock.elapsedRealtime() - startTime;
					float dx = elapsedTime * pixelsPerMs;
					// The measured width includes the separator, so reaching it means one full
					// loop has been drawn.
					if (dx >= getMeasuredWidth()) {
						if (!repeat || (repeat && repeatDelay > 0)) {
							scrolling = false;
							String text = this.owner.textView.getText().toString();
							// Drop the five-character separator added by startScrolling.
							if (text.endsWith("  |  ")) {
								text = text.substring(0, text.length() - 5);
								this.owner.textView.setText(text);
							}
							this.owner.setPadding(leftPadding, this.owner.getPaddingTop(), rightPadding, this.owner.getPaddingBottom());
						}
						super.onDraw(canvas);
						if (repeat) {
							ContentHelper.postDelayed(owner, repeatDelay);
						}

					} else {
						// Draw the text twice so its end is followed by its start. For example,
						// with textWidth 300 and dx 120, the copies sit at -120 and 180. The last
						// translate restores the canvas.
						float textWidth = getPaint().measureText(getText().toString());
						canvas.translate(-dx, 0);
						super.onDraw(canvas);
						canvas.translate(textWidth, 0);
						super.onDraw(canvas);
						canvas.translate(dx - textWidth, 0);
						postInvalidate();
					}

				} else {
					super.onDraw(canvas);
				}

				// Decide after text changes whether the text is wider than the view and needs scrolling
				if (needsRecheck) {
					needsRecheck = false;
					// Measuring waits until draw time, when widths are known. Scrolling happens
					// only when the text plus the left padding exceeds the container.
					scrolling = getPaint().measureText(owner.getText()) + leftPadding > owner.getMeasuredWidth();
					if (scrolling) {
						if (delay > 0) {
							ContentHelper.postDelayed(owner, delay);
						} else {
							startScrolling(duration);
						}
					} else {
						scrolling = false;
						String text = this.owner.textView.getText().toString();
						if (text.endsWith("  |  ")) {
							text = text.substring(0, text.length() - 5);
							this.owner.textView.setText(text);
						}
						this.owner.setPadding(leftPadding, this.owner.getPaddingTop(), rightPadding, this.owner.getPaddingBottom());
					}
				}
			}
		};

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		textView.setId(0);
		textView.setVisibility(View.VISIBLE);
		textView.addTextChangedListener(this);

		// Both fields are still 0 here, so this captures the padding taken from the attributes.
		leftPadding = leftPadding > 0 ? leftPadding : getPaddingLeft();
		rightPadding = rightPadding > 0 ? rightPadding : getPaddingRight();

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		addView(textView);
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * This does not start scrolling. It marks the text for a width check on the next draw of the
	 * text view.
	 */
	public final void scheduleScroll(long delay, int duration) {
		needsRecheck = true;
		this.delay = delay;
		this.duration = duration;
	}

	@SuppressLint("SetTextI18n") public final void startScrolling(int duration) {

		scrolling = true;
		startTime = SystemClock.elapsedRealtime();
		// The argument is used as pixels per second. For example, 60 gives 0.06 px/ms, so a 300 px
		// loop takes 5 s.
		pixelsPerMs = duration / 1000f;

		String text = textView.getText().toString();
		// The separator is appended only once, so repeated starts do not stack it.
		if (!text.endsWith("  |  ")) {
			textView.setText(text + "  |  ");
		}

		setPadding(0, getPaddingTop(), 0, getPaddingBottom());
		textView.postInvalidate();
	}

	public final void enableRepeat() {
		repeat = true;
		repeatDelay = Math.max(0, 0);
	}

	/**
	 * Posted through ContentHelper.postDelayed. delay is cleared so the deferred start is not
	 * delayed again.
	 */
	@Override public void run() {
		delay = 0;
		startScrolling(duration);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {

		// Reset the scroll start time
		startTime = SystemClock.elapsedRealtime();
		return super.onTouchEvent(event);
	}

	// Simple methods for use with TextView delegate

	public void setText(CharSequence text) {
		getTextView().setText(text);
	}

	@NonNull
	public String getText() {
		String text = getTextView().getText().toString();
		// Callers get the text without the scrolling separator.
		return text.endsWith("  |  ") ? text.substring(0, text.length() - 5) : text;
	}

	// TextWatcher

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override public void afterTextChanged(Editable s) {
		// Any text change forces the width check on the next draw.
		needsRecheck = true;
	}
}
