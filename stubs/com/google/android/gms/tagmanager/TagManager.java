// Stand-in for Google Tag Manager of Play services 11.x (not served): loads a container from its
// default container resource (a raw JSON file, see Container) and keeps the data layer. There is
// no saved or downloaded container here, so loadContainerPreferNonDefault always loads the default.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagManager {
	private static final String TAG = "TagManager";
	private static TagManager instance;

	private final Context context;
	private final DataLayer dataLayer = new DataLayer(this);
	private final List<ContainerHolder> holders = new CopyOnWriteArrayList<>();
	private volatile boolean verboseLogging;

	private TagManager(Context context) {
		this.context = context;
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new TagManager(app != null ? app : context);
		}
		return instance;
	}

	public void setVerboseLoggingEnabled(boolean enable) {
		verboseLogging = enable;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	/**
	 * Loads the container now; the callback set on the result gets its holder on the main thread,
	 * with a failed status if the resource could not be read.
	 */
	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
		final ContainerHolder holder = new ContainerHolder(this, containerId, defaultContainerResourceId);
		holder.load();
		holders.add(holder);
		return new PendingResult<ContainerHolder>() {
			@Override
			public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(holder);
					}
				});
			}
		};
	}

	/** The container in the raw JSON resource, or null if it cannot be read. */
	Container readContainer(String containerId, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			Container container = new Container(new JSONObject(out.toString("UTF-8")));
			if (verboseLogging) {
				Log.v(TAG, "Loaded container " + containerId + " version " + container.getVersion());
			}
			return container;
		} catch (Resources.NotFoundException | IOException | JSONException e) {
			Log.e(TAG, "Cannot load container " + containerId + " from resource " + resourceId, e);
			return null;
		}
	}

	void fireEvent(String event) {
		if (verboseLogging) {
			Log.v(TAG, "Event: " + event);
		}
		for (ContainerHolder holder : holders) {
			Container container = holder.getContainer();
			if (container != null) {
				container.fireEvent(event);
			}
		}
	}
}
