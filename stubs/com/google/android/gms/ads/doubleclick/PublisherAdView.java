// Stand-in for the DFP PublisherAdView of Google Mobile Ads 11.x (not served; its successor in the
// AndroidX releases is a different class): a ViewGroup that, asked to load, shows a plain creative
// of the first requested size (a coloured box with the word "Ad") and tells its AdListener on the
// main thread. No ad server is called.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends ViewGroup {
	private static final String TAG = "PublisherAdView";
	private static final int CREATIVE_COLOR = 0xFF5C6BC0;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize[] adSizes;
	private boolean manualImpressionsEnabled;
	private AdListener adListener;
	/** Size of the creative shown, null until a load succeeds. */
	private AdSize loadedSize;
	private View creative;
	private boolean destroyed;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSizes(AdSize... adSizes) {
		if (adSizes == null || adSizes.length == 0) {
			throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
		}
		this.adSizes = adSizes.clone();
	}

	public void setManualImpressionsEnabled(boolean enabled) {
		manualImpressionsEnabled = enabled;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** The size of the shown creative, or before any load the first requested size. */
	public AdSize getAdSize() {
		if (loadedSize != null) {
			return loadedSize;
		}
		return adSizes != null ? adSizes[0] : null;
	}

	public void loadAd(final PublisherAdRequest request) {
		if (destroyed) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				if (TextUtils.isEmpty(adUnitId) || adSizes == null) {
					Log.w(TAG, "Invalid ad request: no ad unit id or ad sizes");
					if (adListener != null) {
						adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
					return;
				}
				Log.d(TAG, "Loading " + adSizes[0] + " ad for " + adUnitId + " with extras " + (request != null ? request.networkExtras.values() : null));
				showCreative(adSizes[0]);
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	private void showCreative(AdSize size) {
		if (creative != null) {
			removeView(creative);
		}
		TextView view = new TextView(getContext());
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(CREATIVE_COLOR);
		creative = view;
		loadedSize = size;
		addView(view);
	}

	public void recordManualImpression() {
		if (manualImpressionsEnabled && loadedSize != null) {
			Log.d(TAG, "Manual impression for " + adUnitId);
		}
	}

	public void destroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
		adListener = null;
		removeAllViews();
		creative = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (loadedSize != null && creative != null) {
			float density = getResources().getDisplayMetrics().density;
			width = Math.round(loadedSize.getWidth() * density);
			height = Math.round(loadedSize.getHeight() * density);
			creative.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (creative != null) {
			int x = (right - left - creative.getMeasuredWidth()) / 2;
			int y = (bottom - top - creative.getMeasuredHeight()) / 2;
			creative.layout(x, y, x + creative.getMeasuredWidth(), y + creative.getMeasuredHeight());
		}
	}
}
