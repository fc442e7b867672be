// Stand-in for the Zendesk Support SDK 1.x (not served): the error a failed request reports.
package com.zendesk.service;

public interface ErrorResponse {
	String getReason();
}
