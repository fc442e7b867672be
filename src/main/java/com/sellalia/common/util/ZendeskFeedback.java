/*
 * Sends support requests through the Zendesk SDK, reading the account settings from the app's
 * string resources. isConfigured caches whether all three settings are present, and initialize
 * sets up the SDK once from them. Both submit methods do nothing unless the SDK is both configured
 * and initialized. submitFeedback appends device details to the message before sending it, while
 * submitAutomatedFeedback sends anonymously and only logs the outcome.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Collection;
import java.util.List;

public class ZendeskFeedback {
	private static final Class<?> logTag = ZendeskFeedback.class;
	/**
	 * Null until the first isConfigured call, then fixed for the life of the process.
	 */
	private static Boolean configured;

	public static boolean isConfigured() {
		if (configured == null) {
			Resources resources = BaseApplication.getAppResources();

			// True only when the application id, domain and OAuth client id resources are all
			// non-empty.
			configured = !TextUtils.isEmpty(resources.getString(R.string.zendesk_application_id)) &&
					!TextUtils.isEmpty(resources.getString(R.string.zendesk_domain)) &&
					!TextUtils.isEmpty(resources.getString(R.string.zendesk_oauth_client_id));
		}

		return configured;
	}

	public static void initialize() {
		// Skipped once the SDK reports itself initialized, so later calls change nothing.
		if (!ZendeskConfig.INSTANCE.isInitialized() && isConfigured()) {
			final Context context = BaseApplication.getInstance();
			Resources resources = context.getResources();

			ZendeskConfig.INSTANCE.init(context,
					resources.getString(R.string.zendesk_domain),
					resources.getString(R.string.zendesk_application_id),
					resources.getString(R.string.zendesk_oauth_client_id));
		}
	}

	public static void submitFeedback(Identity identity, String subject, String rawMessage,
			List<CustomField> customFields, ZendeskCallback<CreateRequest> callback) {
		// Logs and returns without calling callback, so the caller gets neither success nor error
		// when the SDK is not ready.
		if (!ZendeskConfig.INSTANCE.isInitialized() || !isConfigured()) {
			Logger.error(logTag, "Unable to submit Zendesk feedback, SDK not initialized");
			return;
		}

		Context context = BaseApplication.getInstance();
		Resources resources = context.getResources();

		// The device info string resource receives the site name, app version, device model, OS
		// release and network details as format arguments, and the result is appended straight
		// after the user's text.
		String message = rawMessage + resources.getString(R.string.zendesk_device_info,
				resources.getString(R.string.page_builder_site_name),
				Utils.getAppVersion(context),
				Build.MODEL,
				Build.VERSION.RELEASE,
				NetworkUtils.getNetworkDetails());

		CreateRequest request = new CreateRequest();
		// The identity is set on the shared ZendeskConfig rather than on the request.
		ZendeskConfig.INSTANCE.setIdentity(identity);
		// Custom fields are set only when Utils.isEmptyCollection reports the list non-empty;
		// automated feedback passes null here.
		if (!Utils.isEmptyCollection((Collection) customFields))
			request.setCustomFields(customFields);
		request.setSubject(subject);
		request.setDescription(message);
		RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();

		if (Logger.debug)
			Logger.info(logTag, "Zendesk feedback submitted: \n" + subject + "\n" + message);

		// In debug builds nothing is sent, and callback receives the unsent request as a success.
		if (!Utils.debug)
			provider.createRequest(request, callback);
		else
			callback.onSuccess(request);
	}

	public static void submitAutomatedFeedback(String subject, String rawMessage) {
		if (!ZendeskConfig.INSTANCE.isInitialized() || !isConfigured())
			return;

		// Automated reports carry no user identity and no custom fields.
		Identity identity = new AnonymousIdentity.Builder().build();
		submitFeedback(identity, subject, rawMessage, null, new ZendeskCallback() {
			@Override public final void onSuccess(Object result) {
				Logger.info(logTag, "Automated feedback submitted");
			}

			@Override public final void onError(@NonNull ErrorResponse error) {
				Logger.error(logTag, "Automated feedback submission failed: " + error.getReason());
			}
		});
	}
}
