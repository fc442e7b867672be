// Stand-in for the Branch deep-linking SDK (not served; obfuscated name kept): a session error,
// whose field a holds the message.
package io.branch.referral;

public class e {
	public final String a;

	public e(String message) {
		a = message;
	}
}
