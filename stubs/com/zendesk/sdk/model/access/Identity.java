// Stand-in for the Zendesk Support SDK 1.x (not served): the user a request is sent as.
package com.zendesk.sdk.model.access;

public interface Identity {
}
