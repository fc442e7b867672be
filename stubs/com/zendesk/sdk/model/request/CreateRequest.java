// Stand-in for the Zendesk Support SDK 1.x (not served): a new ticket.
package com.zendesk.sdk.model.request;

import java.util.List;

/**
 * A plain holder for a new ticket's subject, description and custom fields, which RequestProvider
 * reads to build the posted JSON.
 */
public class CreateRequest {
	private String subject;
	private String description;
	private List<CustomField> customFields;

	public CreateRequest() {
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}
}
