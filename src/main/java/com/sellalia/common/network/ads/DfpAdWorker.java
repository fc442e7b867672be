package com.sellalia.common.network.ads;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds DFP ad views for an AdTag and starts their requests. Tags and size lists are static and
 * are resolved once, from app resources, when the class loads.
 */
public class DfpAdWorker {
	private static final Class<?> logClass = DfpAdWorker.class;
	
	/**
	 * These are read during class initialisation, so app resources must be ready before
	 * DfpAdWorker or AdTag is first used. The AdTag constructors concatenate these values.
	 */
	static final String baseTag = BaseApplication.getAppResources().getString(R.string.dfp_tag_base);
	static final String tier2Tag = BaseApplication.getAppResources().getString(R.string.dfp_tag_tier_2);
	static final String tier2PhoneTag = BaseApplication.getAppResources().getString(R.string.dfp_tag_tier_2_phone);
	
	/**
	 * Sizes are in dp and are filtered against the content size before use. For example, on a
	 * 360dp-wide screen, bannerSizes keeps 320x50 and 360x50 and drops 400x50.
	 */
	public static final AdSize[] bannerSizes = new AdSize[] { new AdSize(320, 50), new AdSize(360, 50), new AdSize(400, 50) };
	public static final AdSize[] rectangleAndBannerSizes = new AdSize[] { new AdSize(300, 250), new AdSize(320, 50) };
	public static final AdSize[] leaderboardSizes = new AdSize[] { new AdSize(728, 90) };
	public static final AdSize[] phonePortraitSizes = new AdSize[] { new AdSize(320, 480) };
	public static final AdSize[] tabletSizes = new AdSize[] { new AdSize(768, 950) };
	public static final AdSize[] landscapeSizes = new AdSize[] { new AdSize(320, 240) };
	public static final AdSize[] tabletLandscapeSizes = new AdSize[] { new AdSize(768, 475) };
	public static final AdSize[] landscapeBannerSizes = new AdSize[] { new AdSize(320, 133) };
	public static final AdSize[] tabletBannerSizes = new AdSize[] { new AdSize(768, 250) };
	public static final AdSize[] phoneBannerSize = new AdSize[] { new AdSize(320, 50) };
	
	/**
	 * This is the same array object as leaderboardSizes, so writing to one changes the other.
	 */
	public static final AdSize[] defaultSizes = leaderboardSizes;
	
	/**
	 * Create an ad view for the specified ad tag and request an ad for it. The <code>phone</code> flag selects the
	 * phone ad tag instead of the tablet ad tag. The given ad sizes are filtered to those that fit the screen; if
	 * <code>adSizes</code> is <code>null</code>, no ad view is created.
	 * <br/>
	 * The view will be created synchronously, but the ad request will be made
	 * asynchronously, so the caller must add a listener in order to be notified when the ad request has completed.
	 * @param activity The activity surrounding this ad view, used to determine the screen size.
	 * @param adTag The ad tag record for the ad view.
	 * @param phone Whether to request the phone ad tag instead of the tablet ad tag.
	 * @param content The content object for which these ads are being requested. May be <code>null</code>.
	 * @param adListener The ad listener that will be notified of ad lifecycle events. May be <code>null</code>.
	 * @param manualImpressions Whether to suppress automatic ad impressions in favor of manually tracking them.
	 * @param adSizes The desired ad sizes. May be <code>null</code>.
	 * @param requestIndex A number associated with this ad request, used only for logging purposes.
	 * @return The PublisherAdView to display on screen, or <code>null</code> if it could not be created.
	 */
	@Nullable
	public static PublisherAdView createAdView(@NonNull Activity activity, @NonNull AdTag adTag, boolean phone, Content content, AdListener adListener, boolean manualImpressions, AdSize[] adSizes, int requestIndex) {
		PublisherAdView adView = null;
		
		// A null tag means no view is created and the listener is never called.
		final String tag = phone ? adTag.phoneTag : adTag.tabletTag;
		
		if (tag != null && Utils.isActivityAlive(activity)) {
			final boolean isLandscape = Utils.isLandscape();
			
			if (adSizes != null) {
				// Filter the given ad sizes to only those that fit the screen
				
				Point size = Utils.getContentSizeDp(activity);
				final int resWidth = size.x;
				final int resHeight = size.y;
				
				if (adSizes.length > 0) {
					// A non-positive screen dimension does not limit the ad sizes
					if (resWidth > 0 || resHeight > 0) {
						// The first pass counts the fitting sizes so the second pass can fill an
						// array of exactly that length. Both passes must use the same condition,
						// or the fill overruns or leaves null slots.
						int fitCount = 0;
						for (AdSize adSize : adSizes) {
							// A dimension of 0 or less is unbounded. For example, at 0x400 only
							// heights are checked, so 300x250 fits and 320x480 does not.
							if ((resWidth <= 0 || adSize.getWidth() <= resWidth) && (resHeight <= 0 || adSize.getHeight() <= resHeight)) {
								fitCount++;
							}
						}
						
						if (fitCount > 0) {
							AdSize[] fitSizes = new AdSize[fitCount];
							int index = 0;
							for (AdSize adSize : adSizes) {
								if ((resWidth <= 0 || adSize.getWidth() <= resWidth) && (resHeight <= 0 || adSize.getHeight() <= resHeight)) {
									fitSizes[index++] = adSize;
								}
							}
							adSizes = fitSizes;
						} else {
							if (Logger.debug) {
								StringBuilder sb = new StringBuilder();
								sb.append("No ad sizes fit in screen of size ").append(resWidth).append('x').append(resHeight).append(": ");
								appendSizes(sb, adSizes);
								Logger.warn(logClass, sb.toString());
							}
							adSizes = null;
						}
					}
				} else {
					adSizes = null;
				}
				
				if (Logger.debug) {
					StringBuilder adBuilder = new StringBuilder();
					
					if (requestIndex > 0) {
						adBuilder.append("(").append(requestIndex).append(") ");
					}
					
					adBuilder.append("Requesting ");
					appendSizes(adBuilder, adSizes);
					
					if (DebugPreferenceFragment.BooleanPreference.QA_ADS.get()) {
						adBuilder.append(" QA");
					}
					
					adBuilder.append(" ad with ad tag: ").append(tag);
					
					Logger.info(logClass, adBuilder.toString());
				}
			} else {
				// Without ad sizes no ad view is created
				
				if (Logger.debug) {
					Point contentSize = Utils.getContentSizeDp(activity);
					Logger.warn(logClass, "Unable to get ad sizes for " + tag + " (" +
							(isLandscape ? "Landscape" : "Portrait") + ", " +
							(Utils.isTabletDisplay() ? "Tablet" : "Phone") + ", " +
							contentSize.x + "x" + contentSize.y + ")");
				}
				
				return null;
			}
			
			// Retry the ad view creation up to 3 times if a NullPointerException is encountered
			
			for (int i = 0; adView == null && i < 3; i++) {
				try {
					adView = new PublisherAdView(activity);
					adView.setAdUnitId(tag);
					adView.setAdSizes(adSizes);
					adView.setManualImpressionsEnabled(manualImpressions);
				} catch (NullPointerException e) {
					try { Thread.sleep(20); } catch (InterruptedException ignored) {}
				} catch (Exception e) {
					Logger.error(logClass, "Unexpected error creating ad view", e);
					adView = null;
					break;
				}
			}
			
			// The listener is attached before requestAd so that it is in place before the load
			// completes.
			if (adView != null) {
				if (adListener != null) {
					adView.setAdListener(adListener);
				}
				
				requestAd(adView, content);
			} else if (adListener != null) {
				// Error code 0 tells the listener that the view itself could not be built.
				adListener.onAdFailedToLoad(0);
			}
		}
		
		return adView;
	}
	
	/**
	 * Gathers the dynamic targeting in the background, then loads the ad with those values as
	 * AdMob network extras. Does nothing for a null view.
	 */
	public static void requestAd(final PublisherAdView adView, Content content) {
		if (adView != null) {
			AdRequestParams.ParamsCallback paramsCallback = new AdRequestParams.ParamsCallback() {
				@Override
				public void onParams(@NonNull Map<String, String> params) {
					final Bundle bundle = new Bundle();
					for (Map.Entry<String, String> entry : params.entrySet()) {
						bundle.putString(entry.getKey(), entry.getValue());
					}
					
					final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
					builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
					
					// loadAd is handed to Utils.post rather than run on the background thread that
					// delivers the params.
					Utils.post(new Runnable() {
						@Override
						public void run() {
							adView.loadAd(builder.build());
						}
					});
				}
			};
			// A fresh map per request keeps parameters from carrying over between ads.
			AdRequestParams.requestDynamicParams(new HashMap<String, String>(), content, paramsCallback);
		}
	}
	
	/**
	 * Appends the sizes comma-separated, for example "320x50, 360x50". A null array appends
	 * nothing.
	 */
	private static void appendSizes(@NonNull StringBuilder sb, AdSize[] adSizes) {
		if (adSizes != null) {
			boolean first = true;
			
			for (AdSize size : adSizes) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				
				sb.append(size.getWidth()).append('x').append(size.getHeight());
			}
		}
	}

	/**
	 * Each tag is the base tag, then the tier-2 tag (tablet or phone), then the constant's tier-3
	 * string.
	 */
	public enum AdTag {
		CHANNEL(R.string.dfp_tag_tier_3_channel),
		VIDEO_DETAIL(R.string.dfp_tag_tier_3_video_detail),
		GALLERY_CHANNEL(R.string.dfp_tag_tier_3_gallery_channel),
		GALLERY_DETAIL(R.string.dfp_tag_tier_3_gallery_detail),
		GALLERY_INTERSTITIAL(R.string.dfp_tag_tier_3_gallery_interstitial),
		GALLERY_INLINE(R.string.dfp_tag_tier_3_gallery_inline),
		PLAYLIST_DETAIL(R.string.dfp_tag_tier_3_playlist_detail),
		ARTICLE_CHANNEL(R.string.dfp_tag_tier_3_article_channel),
		ARTICLE_DETAIL(R.string.dfp_tag_tier_3_article_detail),
		ARTICLE_DETAIL_INLINE(R.string.dfp_tag_tier_3_article_detail_inline),
		SHOWS_CHANNEL(R.string.dfp_tag_tier_3_shows_channel),
		HOME_CHANNEL(R.string.dfp_tag_tier_3_home_channel),
		UNCATEGORIZED(R.string.dfp_tag_tier_3_uncategorized);
		
		public final String tabletTag;
		public final String phoneTag;
		
		private AdTag(@StringRes int resId) {
			String tag = DfpAdWorker.baseTag + DfpAdWorker.tier2Tag;
			String tier3Tag = BaseApplication.getAppResources().getString(resId);
			// If the base and tier-2 parts are both empty, the tag is null. The tier-3 part alone
			// never forms a tag.
			tabletTag = TextUtils.isEmpty(tag) ? null : tag + tier3Tag;
			
			tag = DfpAdWorker.baseTag + DfpAdWorker.tier2PhoneTag;
			phoneTag = TextUtils.isEmpty(tag) ? null : tag + tier3Tag;
		}
	}

}
