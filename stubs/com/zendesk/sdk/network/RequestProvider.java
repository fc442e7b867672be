// Stand-in for the Zendesk Support SDK 1.x (not served): takes new tickets. No Zendesk server
// exists here: each ticket's callback is answered on the main thread with success.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;

public class RequestProvider {
	public RequestProvider() {
	}

	public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(request);
				}
			});
		}
	}
}
