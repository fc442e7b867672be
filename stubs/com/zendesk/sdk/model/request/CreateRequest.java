// Stand-in for the Zendesk Support SDK 1.x (not served): a new ticket.
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {
	public CreateRequest() {
	}

	public void setSubject(String subject) {
	}

	public void setDescription(String description) {
	}

	public void setCustomFields(List<CustomField> customFields) {
	}
}
