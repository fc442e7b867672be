// Stand-in for the Branch deep-linking SDK (not served; the app calls it under obfuscated
// member names, which are kept): c(Context) and a(Context) give the one instance, a(Uri,
// Activity) takes the link the app was opened with, a(e, Activity) starts a session and answers
// its callback on the main thread, and e() gives the latest referring parameters. No Branch
// server exists here, so a session finds no referring parameters and the result stays empty.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {
	/** Session callback: a(null) on success, a(error) on failure. */
	public interface e {
		void a(io.branch.referral.e error);
	}

	private static Branch instance;

	private JSONObject latestParams = new JSONObject();

	private Branch() {
	}

	/** The instance, created on first use. */
	public static synchronized Branch c(Context context) {
		if (instance == null)
			instance = new Branch();
		return instance;
	}

	/** The instance, created on first use. */
	public static Branch a(Context context) {
		return c(context);
	}

	/** Takes the link the activity was opened with; null when it was not opened from a link. */
	public void a(Uri data, Activity activity) {
	}

	/** Starts a session and answers the callback on the main thread. */
	public void a(final e callback, Activity activity) {
		latestParams = new JSONObject();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.a(null);
				}
			});
		}
	}

	/** The referring parameters of the latest session. */
	public JSONObject e() {
		return latestParams;
	}
}
