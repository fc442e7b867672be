// Stand-in for the Zendesk Support SDK 1.x (not served): a ticket field value by field id.
package com.zendesk.sdk.model.request;

public class CustomField {
	private final Long id;
	private final String value;

	public CustomField(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
