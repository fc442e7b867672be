/*
 * Drives the header's title background, text color and FlippingArrow from the expansion value
 * reported through onExpansionChange. The header's child views are looked up once the header
 * exists, either in init or when addView first makes it non-null. At that point the last expansion
 * is replayed, so a header added late still matches the current state.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.ExpandableLinearLayout;

/**
 * Expandable linear layout which shows an animated arrow and a text line in its header.
 */
public class LabeledExpandableLayout extends ExpandableLinearLayout {
    private TextView titleText;
    private FlippingArrow titleArrow;
    private LinearLayout titleLayout;
    private float expansion;
    private int startColor, endColor;  // Starting and ending colors for the expansion animation

    /**
     * This constructor skips readColors, so both colors stay zero and the title falls back to the
     * default channel interpolation.
     */
    public LabeledExpandableLayout(Context context) {
        super(context);
    }

    public LabeledExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readColors(attrs);
    }

    public LabeledExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readColors(attrs);
    }

    private void readColors(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.labeledExpandableView);
        startColor = a.getColor(R.styleable.labeledExpandableView_text_color_start, 0);
        endColor = a.getColor(R.styleable.labeledExpandableView_text_color_end, 0);
        a.recycle();
    }

    @Override
    public void init() {
        super.init();

        if (header != null) {
            titleText = (TextView) header.findViewById(R.id.title_text);
            titleArrow = (FlippingArrow) header.findViewById(R.id.title_arrow);
            titleLayout = (LinearLayout) header.findViewById(R.id.item_title);
        }
    }

    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        boolean initHeader = (header == null);
        super.addView(child, index, params);

        // If header goes from null to set during this call, the added child has become the header.
        if (initHeader && header != null) {
            titleText = (TextView) header.findViewById(R.id.title_text);
            titleArrow = (FlippingArrow) header.findViewById(R.id.title_arrow);
            titleLayout = (LinearLayout) header.findViewById(R.id.item_title);
            onExpansionChange(expansion);
        }
    }

    @Override
    public void onExpansionChange(float expansion) {
        // The value is stored before the null check so it can be replayed once a header arrives.
        this.expansion = expansion;

        if (header == null) return;
        // Maps expansion so that colors and the arrow change only across the middle half: 0.25 or
        // less gives 0, 0.5 gives 0.5, and 0.75 or more gives 1.
        float p = Math.min(Math.max((2.0f * expansion - 0.5f), 0.0f), 1.0f);
        int color = Utils.progressBackgroundColor(p);
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(color);
        }

        if (titleText != null) {
            // If either color is zero, the text color comes from channel interpolation between 146
            // and 255 instead of the custom pair.
            color = (startColor == 0 || endColor == 0) ? Utils.interpolateChannel(p, 146, 255)
                    : Utils.interpolateColor(p, startColor, endColor);
            titleText.setTextColor(color);
        }

        if (titleArrow != null) {
            titleArrow.setProgress(p);
        }
    }
}
