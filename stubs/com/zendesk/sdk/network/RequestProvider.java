// Stand-in for the Zendesk Support SDK 1.x (not served): takes new tickets. No Zendesk server
// exists here: each ticket is kept, and its callback is answered on the main thread with
// success.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestProvider {
	private final List<CreateRequest> requests = Collections.synchronizedList(new ArrayList<CreateRequest>());

	public RequestProvider() {
	}

	public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
		requests.add(request);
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
