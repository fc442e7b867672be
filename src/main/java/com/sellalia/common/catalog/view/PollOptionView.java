/*
 * Shows one poll answer as a row with its text, a vote icon, a fill bar clipped to the option's
 * share of the votes, and a percent label. Callers set the text, mark the voted state, set
 * progress and then call updatePercentLabel. With autoScale, a separate layout is inflated, and
 * the text sizes and side padding grow with the row's laid-out height.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.view.TextImageView;

public final class PollOptionView extends RelativeLayout {
	private final TextImageView textView;
	private final ImageView iconView;
	final ImageView fillView;
	final ClipDrawable fillDrawable;
	final TextView percentView;
	
	private String text;
	
	/** Bottom padding of the percent label. */
	final int percentPaddingBottom;

	/**
	 * Fixed at construction; the base values below are read only when it is true.
	 */
	private final boolean autoScale;
	private int baseHeight;
	private int basePaddingLeft;
	
	private float baseTextSize;
	private float basePercentTextSize;
	
	/** Share of the votes for this option, from 0 to 1. */
	float progress;

	public PollOptionView(@NonNull Context context, boolean autoScale) {
		super(context);
		this.autoScale = autoScale;
		inflate(context, autoScale ? R.layout.poll_option_auto_scale : R.layout.poll_option, this);
		this.textView = (TextImageView) findViewById(R.id.poll_option_text);
		textView.addImageMapping("ic_poll_selected", R.drawable.ic_poll_selected);
		this.iconView = (ImageView) findViewById(R.id.poll_option_image);
		this.fillView = (ImageView) findViewById(R.id.poll_option_fill);
		this.fillDrawable = (ClipDrawable)fillView.getDrawable();
		this.percentView = (TextView) findViewById(R.id.poll_option_percent);
		Resources res = context.getResources();
		percentPaddingBottom = res.getDimensionPixelSize(R.dimen.poll_option_video_percent_padding_bottom);
		if (autoScale) {
			this.baseHeight = res.getDimensionPixelSize(R.dimen.poll_option_height_baseline);
			basePaddingLeft = textView.getPaddingLeft();
			float scale = res.getDisplayMetrics().scaledDensity;
			// Stored in scaled pixels: getTextSize returns pixels while setTextSize(float) in
			// onLayout takes sp, so dividing by scaledDensity keeps the units equal.
			baseTextSize =  textView.getTextSize() / scale;
			basePercentTextSize =  percentView.getTextSize() / scale;
		}
	}

	public final void setText(String text) {
		this.text = text;
		textView.setText(text);
	}
	
	final void setVoted(boolean isVote) {
		// The icon's tag holds the current voted state, and a null tag counts as not voted; the
		// image and text are reset only when the state actually changes.
		Boolean isVoted = (Boolean) iconView.getTag();
		if (isVote) {
			if (isVoted == null || isVoted == false) {
				iconView.setImageResource(R.drawable.poll_btn_vote_selected);
				iconView.setTag(true);
				// The option text is HTML-encoded before it is placed after the selected-icon
				// image, so its own characters are not read as markup.
				textView.setHtmlText("<img src=\"ic_poll_selected\"/> " + TextUtils.htmlEncode(text));
			}
		} else {
			if (isVoted != null && isVoted == true) {
				iconView.setImageResource(R.drawable.poll_btn_vote);
				iconView.setTag(false);
				textView.setText(text);
			}
		}
	}
	
	public final void updatePercentLabel () {
		// ClipDrawable levels run from 0 to 10000. Example: progress 0.42 gives level 4200 and the
		// label " 42%".
		fillDrawable.setLevel(Math.round(progress * 10000));
		percentView.setText(" " + Math.round((progress * 100)) + "%");
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Rescaled only when the bounds changed, so repeated layouts at the same size do no work.
		if (autoScale && changed) {
			// Example: a row 120 px high over an 80 px baseline gives scale 1.5, so padding and
			// text sizes become 1.5 times their base values, passed through clampMinSize. Left and
			// right padding both take the scaled left padding.
			float scale = (float)(b - t) / (float)baseHeight;
			float textSize = ContentHelper.clampMinSize(baseTextSize * scale, baseTextSize);
			textView.setTextSize(textSize);
			int horizontalPadding = (int) (basePaddingLeft * scale);
			textView.setPadding(horizontalPadding, textView.getPaddingTop(), horizontalPadding, textView.getPaddingBottom());
			float percentSize = ContentHelper.clampMinSize(basePercentTextSize * scale, basePercentTextSize);
			percentView.setTextSize(percentSize);			
		}
	}

}
