// Stand-in for the Zendesk Support SDK 1.x (not served): the callback of a request.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
	public abstract void onSuccess(T result);

	public abstract void onError(ErrorResponse error);
}
