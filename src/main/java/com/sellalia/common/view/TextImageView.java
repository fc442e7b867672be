package com.sellalia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import com.sellalia.common.R;

import java.util.HashMap;

/**
 * TextView that renders HTML and resolves img src strings to drawable resources through its own
 * ImageGetter.
 */
public class TextImageView extends AppCompatTextView implements Html.ImageGetter {
    private HashMap<String, ImageData> imageMap;

    /**
     * This constructor skips init, so no XML attributes are read.
     */
    public TextImageView(@NonNull Context context) {
        super(context);
    }

    public TextImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextImageView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextImageView);
            // R.string.empty serves as the no-resource default and is the value
            // checked against below.
            int htmlTextId = typedArray.getResourceId(R.styleable.TextImageView_htmlText, R.string.empty);
            if (htmlTextId != R.string.empty) {
                setHtmlText(htmlTextId);
            }
            typedArray.recycle();
        }
    }

    /**
     * Html.fromHtml calls back into getDrawable for every img tag while it builds the text.
     */
    public void setHtmlText(String htmlText) {
        setText(Html.fromHtml(htmlText, this, null));
    }

    public void setHtmlText(int resId) {
        setText(Html.fromHtml(getResources().getString(resId), this, null));
    }

    public void addImageMapping(String htmlImageString, int drawableResourceId) {
        addImageMapping(htmlImageString, drawableResourceId, 0f);
    }

    /**
     * Adds a mapping from an image src string provided in the HTML to a drawable resource id.
     *
     * @param htmlImageString    image src string to map from.
     * @param drawableResourceId drawableResourceId to map to.
     * @param fontToImageRatio   ratio to scale image height by to match current text size.
     */
    public void addImageMapping(String htmlImageString, int drawableResourceId, float fontToImageRatio) {
        if (imageMap == null) {
            imageMap = new HashMap<>();
        }
        ImageData imageData = new ImageData();
        imageData.resId = drawableResourceId;
        // A ratio of zero or below leaves the multiplier at 0, and the drawable keeps its
        // intrinsic size.
        if (fontToImageRatio > 0) {
            imageData.fontScaleMultiplier = 1.0f / fontToImageRatio;
        }
        imageMap.put(htmlImageString, imageData);
    }

    /**
     * Attempts to find image mapping for htmlImageString, if no image mapping is found then this
     * method attempts to find a drawable with the id {@code htmlImageString} and adds it to the image
     * mapping.
     */
    @Nullable
    @Override
    public Drawable getDrawable(@NonNull String htmlImageString) {
        ImageData imageData = null;
        if (imageMap != null) {
            imageData = imageMap.get(htmlImageString);
        }
        if (imageData == null) {
            //Strip file extensions from drawable resources before checking for resource identifier
            String suffix = ".png";
            String resourceName = htmlImageString;
            if (htmlImageString.endsWith(suffix)) {
                // For example, "icon.png" becomes "icon". Other extensions are kept as they are.
                resourceName = htmlImageString.substring(0, htmlImageString.length() - suffix.length());
            }
            int resId = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no such drawable exists, and getDrawable then returns
            // null.
            if (resId > 0) {
                addImageMapping(htmlImageString, resId);
                // addImageMapping has created imageMap by now, and found names are cached for
                // later lookups.
                imageData = imageMap.get(htmlImageString);
            }
        }
        Drawable d = null;
        if (imageData != null) {
            d = getResources().getDrawable(imageData.resId);
            if (d != null) {
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                if (imageData.fontScaleMultiplier != 0.0f) {
                    // Bounds scale by text size times the multiplier, truncated to int. A ratio of
                    // 20 with a 40px text size gives 2.0, so a 24x24 drawable becomes 48x48.
                    float dp = getTextSize() * imageData.fontScaleMultiplier;
                    w *= dp;
                    h *= dp;
                }
                d.setBounds(0, 0, w, h);
            }
        }
        return d;
    }

    private class ImageData {
        public int resId;
        public float fontScaleMultiplier;
    }
}
