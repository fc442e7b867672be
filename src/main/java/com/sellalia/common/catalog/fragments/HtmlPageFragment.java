package com.sellalia.common.catalog.fragments;

import android.annotation.SuppressLint;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.view.DocumentHtmlViewer;
import com.sellalia.common.catalog.view.InAppWebView;
import com.sellalia.common.catalog.view.ReloadOnClickListener;
import com.sellalia.common.view.image.AnimationImageView;

/**
 * This fragment loads HTML 5 documents inside an WebView
 */
public final class HtmlPageFragment extends BaseFragment {

	//URL
	private String url;

	//Legal page
	private SettingsWorker.LegalPage legalPage;
	@ColorRes
	private int backgroundColorRes;
	@ColorRes
	private int textColorRes;

	//Objects
	private WebView webView;
	private AnimationImageView loadingView;
	private View errorView;
	private ReloadOnClickListener htmlViewer;

	@Override
	public final int getMenuMode(boolean isLandscape) { return 1; }

	@Override
	@LayoutRes
	protected final int getLayoutId() { return R.layout.html_page; }


	@Override
	protected final void setupTabletContent() {
		loadPage();
	}

	@Override
	protected final void setupPhoneContent() {
		loadPage();
	}

	/**
	 * Load a page into web view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadPage() {
		webView = (WebView) rootView.findViewById(R.id.web_view);
		loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
		errorView =  rootView.findViewById(R.id.error_loading);
		// Dropping the old viewer forces a new one bound to the views just looked up.
		htmlViewer = null;

		// A legal page takes priority over a URL. Each setter clears the other, so after either
		// call only one of them is set.
		if (legalPage != null) {
			// Legal pages get a transparent background so their own colors show. URL pages get
			// opaque white.
			webView.setBackgroundColor(0x00000000);
			loadLegalPage(legalPage, backgroundColorRes, textColorRes);
		}
		else if (url != null) {
			webView.setBackgroundColor(0xffffffff);
			webView.getSettings().setJavaScriptEnabled(true);
			loadUrl(url);
		}
	}

	/**
	 * Load a legal page, with optional colors, into the web view
	 */
	public final void loadLegalPage(@NonNull SettingsWorker.LegalPage legalPage, @ColorRes int backgroundColorRes, @ColorRes int textColorRes) {
		//Set api to be the one defined
		this.legalPage = legalPage;
		//Reset anything that may have been
		url = null;
		this.backgroundColorRes = backgroundColorRes;
		this.textColorRes = textColorRes;

		// Before the web view exists, only the fields are stored. loadPage replays them once it
		// does.
		if (webView != null) {
			DocumentHtmlViewer viewer = htmlViewer instanceof DocumentHtmlViewer ?
					(DocumentHtmlViewer) htmlViewer :
					new DocumentHtmlViewer(this.webView, this.loadingView, this.errorView, activity, legalPage);
			htmlViewer = viewer;
			// Zero means no color resource, so colors are set only when at least one was given.
			if (backgroundColorRes != 0 || textColorRes != 0) viewer.setColors(textColorRes, backgroundColorRes);
			viewer.loadLegalPage(legalPage);
		}
	}

	public final void loadUrl(String url) {
		this.url = url;
		//Reset anything that may have been
		legalPage = null;

		// A new InAppWebView is created only when none is in place. The URL is loaded either way.
		if (webView != null) {
			if (!(htmlViewer instanceof InAppWebView)) htmlViewer = new InAppWebView(this.webView, this.loadingView, this.errorView);
			((InAppWebView)htmlViewer).loadUrl(url);
		}
	}

	@Override
	public final boolean onBackPressed() {
		// Back goes through the web history first, before the default handling.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		//Destroy the web view so it doesn't leak
		if (webView != null) webView.destroy();
	}

}
