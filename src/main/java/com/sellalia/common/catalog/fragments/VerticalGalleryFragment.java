/*
 * Hosts a vertically scrolling gallery in a RecyclerView with its own layout manager and adapter.
 * initGallery, run from phone or tablet setup, finds the recycler and loading view.
 * onActivityCreated builds the adapter from the arguments that createArguments packs through
 * PlaybackQueue. Size changes of the screen and the recycler feed image counts to the adapter, and
 * orientation drives screen locking and the header. updateHeader takes the current and next items
 * and updates the title, share URL, menu and ad. onGalleryLoaded ends the loading state.
 */
package com.sellalia.common.catalog.fragments;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.PlaybackQueue;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.verticalgallery.VerticalGalleryAdapter;
import com.sellalia.common.catalog.verticalgallery.VerticalGalleryLayoutManager;
import com.sellalia.common.catalog.view.ScrollingTextView;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;

/** Vertically scrolling gallery fragment that interacts with a {@link VerticalGalleryLayoutManager} */
public final class VerticalGalleryFragment extends AdFragment implements View.OnLayoutChangeListener {

	private RecyclerView galleryRecycler;
	private View headerView;
	private ScrollingTextView headerText;
	public AnimationImageView loadingView;
	private TextView headerIndex;

	/**
	 * The last recycler size sent to the adapter. onLayoutChange posts new image counts only when
	 * the size differs.
	 */
	private int lastWidth;
	private int lastHeight;
	/**
	 * The item currently shown, which supplies the title, share URL and ad extras. It stays null
	 * until updateHeader first runs.
	 */
	private Content content;
	/**
	 * Set once the header starts scrolling, so that returning to portrait does not restart it; new
	 * content still restarts it.
	 */
	private boolean hasScrolledHeader;

	private VerticalGalleryAdapter galleryAdapter;

	/**
	 * Reorders the parameters into PlaybackQueue's arguments, with the starting content passed
	 * last.
	 */
	@NonNull
	public static Bundle createArguments(Content startingContent, FeedSection connectionParams,
			PageBuilder.Pageable<? extends Content> pageController, ArrayList<? extends Content> items, int currentIndex) {
		return PlaybackQueue.createArguments(connectionParams, pageController, items, currentIndex, startingContent);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		// When already loaded only the base setup runs, so the adapter is not rebuilt.
		if (isLoaded) {
			super.onActivityCreated(savedInstanceState);
		} else {
			final Bundle bundle = getArguments();
			if (bundle != null) {
				super.onActivityCreated(savedInstanceState);

				galleryAdapter = new VerticalGalleryAdapter(this, galleryRecycler, bundle);
				// Seeds the image counts from the full screen size. onLayoutChange later replaces
				// them with the recycler's own size.
				if (ContentHelper.isActivityAlive(activity)) {
					final Point point = ContentHelper.getRealScreenSize(activity);
					galleryAdapter.setImageCounts(point.x, point.y);
				}
				galleryRecycler.setAdapter(galleryAdapter);
			} else {
				super.onActivityCreated(savedInstanceState);
				// Without arguments there is nothing to show, so the fragment removes itself and
				// logs an error.
				getFragmentManager().beginTransaction().remove(this).commit();
				Logger.error(fragmentClass, "No bundle data passed to content activity");
			}
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	@LayoutRes
	protected final int getLayoutId() {
		return R.layout.cdp_gallery_vertical;
	}

	@Override
	public final int getMenuMode(boolean landscape) {
		return 13;
	}

	@Override
	@Nullable
	public final String getTitle() {
		return content != null ? content.title : null;
	}

	@Override
	@Nullable
	public final String getUrl() {
		return content != null ? ContentHelper.resolveContentUrl(content.shareUrl, content.id) : null;
	}

	@Override
	public final void onVisibilityChanged(boolean becameVisible) {
		super.onVisibilityChanged(becameVisible);
		// The screen stays locked unless the fragment is visible on a phone in landscape. For
		// example, a visible phone in portrait gives locked, and the same phone in landscape gives
		// unlocked.
		activity.setScreenLocked(!becameVisible || isTablet || !ContentHelper.isLandscape());
	}

	@Override
	public final void onDetach() {
		// The screen is left locked when the fragment detaches.
		activity.setScreenLocked(true);
		super.onDetach();
	}

	@Override
	protected final void setupTabletContent() {
		super.setupTabletContent();
		initGallery();
	}

	@Override
	protected final void setupPhoneContent() {
		super.setupPhoneContent();

		headerView = rootView.findViewById(R.id.header);
		headerText = (ScrollingTextView)headerView.findViewById(R.id.scrolling_header_text);
		headerIndex = (TextView)headerView.findViewById(R.id.header_index);

		initGallery();
	}

	private void initGallery() {
		// Vertical gallery
		galleryRecycler = (RecyclerView)rootView.findViewById(R.id.gallery_recycler);

		final VerticalGalleryLayoutManager manager =
				new VerticalGalleryLayoutManager(activity, VerticalGalleryFragment.this, galleryRecycler);

		galleryRecycler.setLayoutManager(manager);
		galleryRecycler.addOnLayoutChangeListener(this);

		// Init loading layer
		loadingView = (AnimationImageView)rootView.findViewById(R.id.loading);
		updateLoadingState(ContentHelper.isLandscape());
	}

	/**
	 * Locks the screen on an attached phone in portrait, hides the header in landscape and shows
	 * it in portrait (starting its scroll at most once), then redraws the gallery.
	 */
	private void updateLoadingState(boolean isLandscape) {
		if (isAttached && !isTablet) {
			activity.setScreenLocked(!isLandscape);
		}

		if (headerView != null) {
			if (isLandscape) {
				headerView.setVisibility(View.GONE);
			} else {
				headerView.setVisibility(View.VISIBLE);
				startHeaderScroll(false);
			}
		}

		if (galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		}
	}

	private void startHeaderScroll(boolean isNewContent) {
		// Start the header scrolling once, or again for new content
		if (headerText != null && (isNewContent || !hasScrolledHeader)) {
			hasScrolledHeader = true;

			// Configure scroll timing
			final int pixels = getResources().getDimensionPixelSize(R.dimen.header_scroll_pixels_per_second);
			// The scroll speed comes from the pixels-per-second dimension, and repeat is enabled
			// after scheduling.
			headerText.scheduleScroll(1000, pixels);
			headerText.enableRepeat();
		}
	}

	@Override
	public final void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLoadingState(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public final void updateHeader(String headerLeft, ContentItem currentContent, @Nullable ContentItem nextContent) {
		// Update overall activity menu if item has changed
		if (content != currentContent) {
			content = currentContent;
			activity.invalidateOptionsMenu();
		}

		String title = currentContent == null ? null : currentContent.title;
		if (isTablet) {
			final String header = getString(R.string.gallery_title_tablet, title);
			activity.setTitles(header, headerLeft);
		}
		if (headerText != null) {
			if (TextUtils.isEmpty(title)) {
				headerText.setText(null);
			} else {
				// Scroll header text if title has changed
				if (!currentContent.title.equals(headerText.getText())) {
					headerText.setText(title);
					startHeaderScroll(true);
				}
			}
		}
		if (headerIndex != null) {
			headerIndex.setText(headerLeft);
			// The index label is hidden when there is no text.
			headerIndex.setVisibility(TextUtils.isEmpty(headerLeft) ? View.GONE : View.VISIBLE);
		}

		// Refresh ad if ad frame is available and next content is present
		if (adFrame != null && nextContent != null) {
			adFrame.refreshIfStale();
		}
	}

	@Override
	@NonNull
	protected final DfpAdWorker.AdTag getAdTag() {
		return DfpAdWorker.AdTag.GALLERY_DETAIL;
	}

	@Override
	@Nullable
	final Content getAdExtras() {
		return content;
	}

	@Override
	public final void onLayoutChange(View vw,
			int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Size is taken from the new bounds; for example, left 0 and right 720 give a width of
		// 720.
		final int newWidth = right - left;
		final int newHeight = bottom - top;
		if (galleryAdapter != null && (lastWidth != newWidth || lastHeight != newHeight)) {
			lastWidth = newWidth;
			lastHeight = newHeight;

			// The image-count update is posted rather than run inside the layout callback.
			ContentHelper.post(new Runnable() {
				public final void run() {
					galleryAdapter.setImageCounts(newWidth, newHeight);
				}
			});
		}
	}

	/**
	 * Stops the loading animation. On tablets it shows an ad dialog when there is no ad frame, the
	 * fragment is attached and ads are not hidden. On phones an existing ad frame's visibility
	 * follows the orientation.
	 */
	public final void onGalleryLoaded() {
		loadingView.showAnimation(false);

		if (isTablet) {
			if (adFrame == null && isAttached && !shouldHideAds()) {
				showAdDialog();
			}
		} else {
			if (adFrame != null) {
				updateAdVisibility(ContentHelper.isLandscape());
			}
		}
	}
}
