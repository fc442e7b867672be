// Stand-in for the Zendesk Support SDK 1.x (not served): takes new tickets. Each ticket (subject,
// description, custom fields and the requester of the configured identity) is posted as JSON to
// <zendesk url>/api/v2/requests.json off the main thread; its callback is answered on the main
// thread: success on a 2xx answer, an error otherwise.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestProvider {
	private static final OkHttpClient httpClient = new OkHttpClient();

	private final String zendeskUrl;

	public RequestProvider(String zendeskUrl) {
		this.zendeskUrl = zendeskUrl;
	}

	public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
		JSONObject ticket = new JSONObject();
		try {
			ticket.put("subject", request.getSubject());
			ticket.put("comment", new JSONObject().put("body", request.getDescription()));
			Identity identity = ZendeskConfig.INSTANCE.getIdentity();
			if (identity instanceof AnonymousIdentity) {
				ticket.put("requester", new JSONObject()
						.put("email", ((AnonymousIdentity) identity).getEmail())
						.put("name", ((AnonymousIdentity) identity).getName()));
			}
			if (request.getCustomFields() != null) {
				JSONArray fields = new JSONArray();
				for (CustomField field : request.getCustomFields()) {
					fields.put(new JSONObject().put("id", field.getId()).put("value", field.getValue()));
				}
				ticket.put("custom_fields", fields);
			}
		} catch (JSONException e) {
			answer(callback, request, e.getMessage());
			return;
		}
		Request post = new Request.Builder()
				.url(zendeskUrl + "/api/v2/requests.json")
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"request\":" + ticket + "}"))
				.build();
		httpClient.newCall(post).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				answer(callback, request, String.valueOf(e));
			}

			@Override
			public void onResponse(Call call, Response response) {
				answer(callback, request, response.isSuccessful() ? null : "HTTP " + response.code() + " " + response.message());
				response.close();
			}
		});
	}

	/** Answers the callback on the main thread: success, or the error with this reason. */
	private static void answer(final ZendeskCallback<CreateRequest> callback, final CreateRequest request, final String reason) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (reason == null) {
					callback.onSuccess(request);
				} else {
					callback.onError(new ErrorResponse() {
						@Override
						public String getReason() {
							return reason;
						}
					});
				}
			}
		});
	}
}
