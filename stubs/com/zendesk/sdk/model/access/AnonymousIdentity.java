// Stand-in for the Zendesk Support SDK 1.x (not served): a user known only by an optional e-mail
// address and name.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
	private AnonymousIdentity() {
	}

	public static class Builder {
		public Builder() {
		}

		public Builder withEmailIdentifier(String email) {
			return this;
		}

		public Builder withNameIdentifier(String name) {
			return this;
		}

		public AnonymousIdentity build() {
			return new AnonymousIdentity();
		}
	}
}
