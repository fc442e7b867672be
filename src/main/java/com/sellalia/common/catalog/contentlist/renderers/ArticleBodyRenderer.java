/*
 * Renders an article's HTML description in a WebView subclass that takes part in the activity
 * lifecycle. A recycled view is kept only while it is alive and was created in the current
 * orientation, which is stored as its tag; otherwise it is released and replaced. wrapInHtml
 * builds the page from a CSS asset template by filling its {0} and {1} placeholders with font and
 * background colours. The filled CSS is cached per colour-resource pair in a static map.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogListAdapter;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.media.video.EmbedPlayer;
import com.sellalia.common.view.WebViewLifecycleListener;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class ArticleBodyRenderer extends ContentListDefaults {
    
    /**
     * Lazily created on the first wrapInHtml call and shared by all instances, keyed by (font
     * colour id, background colour id).
     */
    private static Map<Pair<Integer, Integer>, String> cssCache;
    
    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem adapterItem, int index, int x, int y) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    @Override
    @NonNull
    public final View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int position, int column, View convertView, ViewGroup container) {
        ContentItem contentItem = (ContentItem) item;
        
    	WebViewLifecycleListener webView = null;
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (convertView != null) {
        	WebViewLifecycleListener temp = (WebViewLifecycleListener) convertView;
        	// The tag holds the orientation the view was built for, so a rotation forces a fresh
        	// view instead of reusing one laid out for the other orientation.
        	if (temp.isAlive() && (Integer) temp.getTag() == currentOrientation) {
        	    // A reused view is resumed before it is returned again.
        	    temp.onResume();
        		webView = temp;
        	} else {
        		// Dead or stale views are released before a replacement is created.
        		temp.release();
        	}
        }
        
        if (webView == null) {
        	// A new web view is filled with content only when the item has a description.
        	if (!TextUtils.isEmpty(contentItem.description)) {
		        webView = new WebViewLifecycleListener(activity);
		        webView.setTag(currentOrientation);
		        
		        WebSettings wSettings = EmbedPlayer.configureSettings(webView);
		        wSettings.setDefaultFontSize(24);
		        
		        // The asset base URL makes relative references in the generated HTML resolve
		        // against the app's assets folder.
		        webView.loadDataWithBaseURL("file:///android_asset/", 
			        wrapInHtml(
			        	contentItem.description,
			        	R.color.article_body_text,
			        	android.R.color.transparent), "text/html", "UTF-8", null);
			    if (adapter instanceof CatalogListAdapter) {
			    	((CatalogListAdapter) adapter).getPositionFromViewId(webView);
			    }
		        // Registering with a LifecycleActivity lets the web view receive that activity's
		        // lifecycle callbacks.
		        if (activity instanceof LifecycleActivity) {
		        	((LifecycleActivity) activity).addLifecycleListener(webView);
		        }
        	} else {
        		// An item with an empty description still gets a blank, orientation-tagged view,
        		// so the method never returns null.
        		webView = new WebViewLifecycleListener(activity);
        		webView.setTag(currentOrientation);
        	}
        }
        return webView;
	}

	public static String wrapInHtml(String text, @ColorRes int fontColorId, @ColorRes int backgroundColorId) {
    	// Apply style template
		if (cssCache == null) {
			cssCache = new HashMap<>();
		}
		Pair<Integer, Integer> ids = new Pair<>(fontColorId, backgroundColorId);
		String css = cssCache.get(ids);
		// A missing or empty cache entry causes the asset to be read again; if the read returns
		// null, nothing is cached and the next call retries.
		if (TextUtils.isEmpty(css)) {
			css = ContentHelper.readAssetText("article_style.css");
			if (css != null) {
                BaseApplication app = com.sellalia.common.catalog.BaseApplication.getInstance();
                RgbaColor fontColor = new RgbaColor(ContextCompat.getColor(app, fontColorId));
                // replaceFirst fills only the first "{0}" in the template with the font colour as
                // "r,g,b,a".
                css = Pattern.compile("\\{0\\}").matcher(css).replaceFirst(fontColor.toString());
                RgbaColor backgroundColor = new RgbaColor(ContextCompat.getColor(app, backgroundColorId));
                // The background colour likewise fills only the first "{1}".
                css = Pattern.compile("\\{1\\}").matcher(css).replaceFirst(backgroundColor.toString());

				cssCache.put(ids, css);
			}
		}
		// The CSS and the body text are passed as MessageFormat arguments, so braces or quotes
		// inside them are inserted literally and not parsed as pattern syntax.
		return MessageFormat.format("<!DOCTYPE HTML><html><head><style type=\"text/css\">{0}</style></head><body>{1}</body></html>", css, text);
	}

	private static final class RgbaColor {
		private int alpha;
		private int red;
		private int green;
		private int blue;

		RgbaColor(int color) {
			// The unsigned shift yields alpha as 0–255 with no sign extension; for 0x80FF0000,
			// alpha is 128 and red is 255.
			this.alpha = color >>> 24;
			// Masking with 0xFF removes the sign bits that the signed shift carries down from a
			// negative colour int.
			this.red = color >> 16 & 0x000000FF;
			this.green = color >> 8 & 0x000000FF;
			this.blue = color & 0x000000FF;
		}

		@NonNull
		@Override
		public final String toString() {
			// Alpha becomes a 0–1 fraction; opaque red 0xFFFF0000 prints "255,0,0,1.0", and alpha
			// 128 gives about 0.5019608.
			return this.red + "," + this.green + "," + this.blue + "," + this.alpha / 255.0f;
		}
	}

}
