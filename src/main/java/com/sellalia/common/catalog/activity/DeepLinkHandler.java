package com.sellalia.common.catalog.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Class for handling deep links into the catalog application.
 * It takes the intent from the activity and determines what to display.
 */
public class DeepLinkHandler {

	protected static final Class<?> logTag = DeepLinkHandler.class;

	final MainActivity activity;

	/**
	 * The scheme is defined in the resources file.
	 */
	public final String scheme;

	boolean handled;

	public DeepLinkHandler(MainActivity mainActivity) {
		activity = mainActivity;
		scheme = BaseApplication.getAppResources().getString(R.string.deep_link_protocol);
	}

	/**
	 * Extract the Uri from the activity's intent and handle it. The intent is only handled once.
	 *
	 * @return true if the intent was already handled or a view will be launched; false otherwise.
	 */
	@UiThread
	public final boolean handleIntent() {
		if (handled) {
			return true;
		}

		boolean launched = false;
		Intent intent = activity.getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (null == uri) {
				String extra = intent.getStringExtra("deeplink");
				if (extra != null) {
					try {
						uri = Uri.parse(extra);
					} catch (Exception ex) {
						Logger.error(logTag, "Error with deep linking: " + extra, ex);
					}
				}
			}
			launched = handleUri(uri);
		}

		handled = true;
		return launched;
	}

	/**
	 * Handles the deep link by launching an appropriate view based on the Uri.
	 *
	 * @param uri the URI; may be null.
	 * @return true if a valid uri is launched.
	 */
	@UiThread
	public final boolean handleUri(final Uri uri) {
		boolean result = false;
		if (uri != null && ContentHelper.isActivityAlive(activity)) {
			try {
				final String uriScheme = uri.getScheme();
				final LinkParams params = new LinkParams(uri);

				if (scheme.equalsIgnoreCase(uriScheme)) {
					// we have a deep linking scheme!
					activity.setRightOverlayVisible(true);
					if (handlePath(uri.getHost(), uri.getPathSegments(), params)) {
						Tracker.trackLabeledAction("Deeplink", "Launched: " + uriScheme, uri.getHost());
					}
					result = true;
				} else if ("http".equalsIgnoreCase(uriScheme) || "https".equalsIgnoreCase(uriScheme)) {
					if (params.deeplink != null && !Boolean.parseBoolean(params.deeplink))  {
						// deeplink value is defined and false!
						final String uriStr = uri.toString();
						reportError(buildRedirectUrl(uriStr), "No " + scheme + " scheme URI available: " + uriStr);
					} else {
						// we have a web content: it may be able to be parsed with our scheme.
						activity.setRightOverlayVisible(true);

						new Thread(new Runnable() {
							@Override
							public final void run() {
								String deepLinkUri = null;
								URLConnection conn = null;
								try {
									URL url = new URL(uri.toString());
									conn = url.openConnection();
									String header = conn.getHeaderField("DeepLinkUri");
									if (!TextUtils.isEmpty(header)) {
										deepLinkUri = scheme + "://" + header;
									}
								}
								catch (Exception e) {
									Logger.error(logTag, "Error trying to get URL headers", e);
								}
								finally {
									if (conn instanceof HttpURLConnection) {
										((HttpURLConnection) conn).disconnect();
									}
								}

								if (activity.loadingOverlayShown) {
									final String finalUri = deepLinkUri;

									// post the result to the main activity
									activity.runOnUiThread(new Runnable() {
										@Override
										public final void run() {
											if (finalUri != null) {
												final Uri newUri = Uri.parse(finalUri);

												if (TextUtils.isEmpty(params.altUrl)) {
													params.altUrl = uri.toString();
												}

												if (handlePath(newUri.getHost(), newUri.getPathSegments(), params)) {
													Tracker.trackLabeledAction("Deeplink", "Launched: " + uriScheme, newUri.getHost());
												}
											} else {
												final String uriStr = uri.toString();
												reportError(buildRedirectUrl(uriStr), "No " + scheme + " scheme URI available: " + uriStr);
												activity.setRightOverlayVisible(false);
											}
										}
									});
								} else {
									Tracker.trackLabeledAction("Deeplink", "Cancelled: " + uriScheme, uri.getHost());
								}
							}
						}, "DeepLinkLookup").start();
					}
					result = true;
				}
			} catch (Exception ex) {
				Logger.error(logTag, "Error with deep linking", ex);
			}
		}
		return result;
	}

	/**
	 * Handle a path that has been extracted from the deep link Uri.
	 *
	 * @param path the non-null path: the first segment of the URI after the scheme.
	 * @param segments the path segments. takes the form scheme:///element0/element1/element2/...
	 * @param params the query parameters with any alternative URI provided as a key.
	 * @return false if the action is not recognized; true otherwise.
	 */
	@UiThread
	public final boolean handlePath(@NonNull String path, @NonNull final List<String> segments, @NonNull final LinkParams params) {
		boolean result = true;
		final String altUrl = params.altUrl;

		if (path.equalsIgnoreCase("video")) {
			launchContent(segments, Content.Type.VIDEO, altUrl);
		} else if (path.equalsIgnoreCase("image")) {
			launchContent(segments, Content.Type.IMAGE, altUrl);
		} else if (path.equalsIgnoreCase("gallery")) {
			launchContent(segments, Content.Type.GALLERY, altUrl);
		} else if (path.equalsIgnoreCase("article")) {
			launchContent(segments, Content.Type.ARTICLE, altUrl);
		} else if (path.equalsIgnoreCase("playlist")) {
			launchContent(segments, Content.Type.PLAYLIST, altUrl);
		} else if (path.equalsIgnoreCase("audio")) {
			launchContent(segments, Content.Type.AUDIO, altUrl);
		} else if (path.equalsIgnoreCase("galleries")) {
			activity.channelsController.runWhenLoaded(new Runnable() {
				@Override
				public final void run() {
					if (activity.loadingOverlayShown) {
						final int size = segments.size();
						final FeedSection channel = activity.channelsController.selectChannelByName("galleries");
						if (size > 0) {
							try {
								// unique ID given.
								String segmentStr = segments.get(0);
								final ContentItem item = new ContentItem();
								item.id = Integer.parseInt(segmentStr);
								item.type = Content.Type.GALLERY;
								int index = 0;
								if (size > 1) {
									// unique index has been requested.
									segmentStr = segments.get(1);
									index = Integer.parseInt(segmentStr);
								}
								activity.openGalleryContent(item, channel, null, null, 1, index);
							} catch (NumberFormatException nfe) {
								reportError(altUrl, "Cannot parse gallery ID or index: " + segments);
							}
						} else if (null == channel) {
							reportError(altUrl, "Unable to get channel from ID: Gallery");
						}
						activity.setRightOverlayVisible(false);
					}
				}
			});
		} else if (path.equalsIgnoreCase("featured")) {
			activity.channelsController.runWhenLoaded(new Runnable() {
				@Override
				public final void run() {
					if (activity.loadingOverlayShown) {
						final int size = segments.size();
						final FeedSection featuredChannel = activity.channelsController.selectChannelByName("featured");
						if (size > 0) {
							try {
								// unique ID given.
								final String segmentStr = segments.get(0);
								final ContentItem item = new ContentItem();
								item.id = Integer.parseInt(segmentStr);
								item.type = Content.Type.VIDEO;
								activity.openCdpContent(item, featuredChannel, null, null, 0);
							} catch (NumberFormatException nfe) {
								reportError(altUrl, "Cannot parse content ID: " + segments.get(0));
							}
						} else if (null == featuredChannel) {
							reportError(altUrl, "Unable to get channel from ID: Featured");
						}
						activity.setRightOverlayVisible(false);
					}
				}
			});
		} else if (path.equalsIgnoreCase("channel")) {
			final int size = segments.size();
			if (size <= 0) {
				reportError(altUrl, "Invalid path segment size for channel: " + size);
			} else {
				activity.channelsController.runWhenLoaded(new Runnable() {
					@Override
					public final void run() {
						if (activity.loadingOverlayShown) {
							final int size = segments.size();
							try {
								final int channelId = Integer.parseInt(segments.get(0));
								final FeedSection channel = activity.channelsController.selectChannelById(channelId);
								if (size > 1) {
									// unique ID given.
									final String segmentStr = segments.get(1);
									final ContentItem item = new ContentItem();
									item.id = Integer.parseInt(segmentStr);
									item.type = Content.Type.VIDEO;
									activity.openCdpContent(item, channel, null, null, 0);
								} else if (null == channel) {
									reportError(altUrl, "Unable to get channel from ID: " + channelId);
								}
							} catch (NumberFormatException nfe) {
								reportError(altUrl, "Cannot parse channel deep link: " + segments);
							}
							activity.setRightOverlayVisible(false);
						}
					}
				});
			}
		} else if (path.equalsIgnoreCase("search")) {
			if (segments.size() > 0) {
				if (activity.isDrawerEnabled()) {
					// show the search after a 2.5 second delay.
					ContentHelper.postDelayed(new Runnable() {
						@Override
						public final void run() {
							if (activity.loadingOverlayShown) {
								activity.showSearch(segments.get(0));
								activity.setRightOverlayVisible(false);
							}
						}
					}, 2500L);
				} else {
					activity.showSearch(segments.get(0));
					activity.setRightOverlayVisible(false);
				}
			} else {
				activity.startSearch(null, false, null, false);
				activity.setRightOverlayVisible(false);
			}
		} else if (path.equalsIgnoreCase("favorites")) {
			if (activity.currentFragment instanceof MyStuffFragment) {
				final MyStuffFragment msf = (MyStuffFragment) activity.currentFragment;
				activity.setMainDrawerOpen(!activity.isMainDrawerOpen());
				msf.selectPage(MyStuffFragment.PageType.FAVORITES.ordinal());
			} else {
				final MyStuffFragment msf = new MyStuffFragment();
				msf.setArguments(MyStuffFragment.createArguments(MyStuffFragment.PageType.FAVORITES));
				activity.queueFragment(msf);
			}
			activity.setRightOverlayVisible(false);
		} else if (path.equalsIgnoreCase("open")) {
			// no redirect is necessary.
			activity.setRightOverlayVisible(false);
		} else if (path.equalsIgnoreCase("debug")) {
			final HashMap<String, String> parameters = params.params;
			if (ContentHelper.isActivityAlive(activity)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (ContentHelper.isActivityAlive(activity)) {
							activity.showSettings(true, parameters);
						}
					}
				});
				activity.setRightOverlayVisible(false);
			}
		} else if (path.equalsIgnoreCase("contact")) {
			activity.setRightOverlayVisible(false);
			SettingsWorker.contactUs(activity, true);
		} else {
			final SettingsWorker.LegalPage page = SettingsWorker.LegalPage.fromSlug(path);
			if (null == page) {
				result = false;
				reportError(altUrl, "Error with deep linking: unrecognized action: " + path);
			} else {
				activity.setRightOverlayVisible(false);
				SettingsWorker.openLegalPage(page, activity);
			}
		}

		return result;
	}

	/**
	 * Report the error to the log. By default this calls the
	 * {@link Logger#error(Class, String)} method passing in
	 * the logTag from this class, then opens the alternative URL if one is given.
	 *
	 * @param altUrl can be null, then the app is not redirected.
	 * @param error the error message to log.
	 */
	protected void reportError(String altUrl, String error) {
		Logger.error(logTag, "Invalid deep linking URL: " + error);
		if (!TextUtils.isEmpty(altUrl)) {
			Uri newUri = Uri.parse(altUrl);
			newUri = newUri.buildUpon().appendQueryParameter("deeplink", "false").build();
			Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
			activity.startActivity(intent);
		}
		activity.setRightOverlayVisible(false);
	}

	/**
	 * Attempts to launch content based on the first value in the list of segments.
	 *
	 * @param segments the path segments; the first one is the content ID.
	 * @param contentType the type of the content to launch.
	 * @param altUrl the alternative URL used when reporting an error.
	 */
	private void launchContent(@NonNull List<String> segments, Content.Type contentType, String altUrl) {
		if (ContentHelper.isEmptyCollection(segments)) {
			reportError(altUrl, "Content-related deep link has no content ID");
		} else {
			try {
				final String segmentStr = segments.get(0);
				final ContentItem item = new ContentItem();
				item.id = Integer.parseInt(segmentStr);
				item.type = contentType;
				activity.openContentWithLayout(item, null, null, null, 0);
			} catch (NumberFormatException nfe) {
				reportError(altUrl, "Cannot parse content ID: " + segments.get(0));
			}
		}
		activity.setRightOverlayVisible(false);
	}

	/**
	 * Builds a redirect URL to a web browser.
	 *
	 * @param canonicalUrl the URL to redirect to.
	 * @return the new URL that can be redirected to the client.
	 */
	@NonNull
	public static String buildRedirectUrl(String canonicalUrl) {
		return ContentHelper.getApiUrl(R.string.api_browser_redirect) + Uri.encode(canonicalUrl);
	}

	protected static final class LinkParams {
		public String altUrl;
		public Content.Type contentType;
		public String deeplink;
		public int contentId;
		public HashMap<String, String> params;

		public LinkParams(@NonNull Uri uri) {
			String contentTypeIdStr = null, contentIdStr = null;
			final Set<String> names = uri.getQueryParameterNames();
			if (!ContentHelper.isEmptyCollection(names)) {
				params = new HashMap<>();

				for (String name : names) {
					final String value = uri.getQueryParameter(name);
					switch (name) {
						case "altUrl":
							altUrl = value;
							break;
						case "deeplink":
							deeplink = value;
							break;
						case "contentId":
							contentIdStr = value;
							break;
						case "contentTypeId":
							contentTypeIdStr = value;
							break;
						default:
							params.put(name, value);
							break;
					}
				}
			}

			try {
				if (!TextUtils.isEmpty(contentIdStr)) {
					contentId = Integer.parseInt(contentIdStr);
				}
				if (!TextUtils.isEmpty(contentTypeIdStr)) {
					contentType = Content.Type.fromId(Integer.parseInt(contentTypeIdStr));
				}
			} catch (NumberFormatException nfe) {
				Logger.error(logTag, "Error parsing deep link query string: " + uri.toString());
			}
		}
	}
}
