// Stand-in for the Zendesk Support SDK 1.x (not served): a ticket field value by field id.
package com.zendesk.sdk.model.request;

public class CustomField {
	public CustomField(Long id, String value) {
	}
}
