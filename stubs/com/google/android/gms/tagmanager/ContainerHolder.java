// Stand-in for the Google Tag Manager ContainerHolder of Play services 11.x (not served): holds the
// loaded container and its load status. There is no Tag Manager server, so refresh() loads the
// default container again and hands it to the ContainerAvailableListener on the main thread.
package com.google.android.gms.tagmanager;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
	private final TagManager tagManager;
	private final String containerId;
	private final int defaultContainerResourceId;
	private volatile Container container;
	private volatile Status status;
	private ContainerAvailableListener listener;

	ContainerHolder(TagManager tagManager, String containerId, int defaultContainerResourceId) {
		this.tagManager = tagManager;
		this.containerId = containerId;
		this.defaultContainerResourceId = defaultContainerResourceId;
	}

	/** Loads the container, keeping the one held before if the load fails. */
	boolean load() {
		Container loaded = tagManager.readContainer(containerId, defaultContainerResourceId);
		if (loaded != null) {
			container = loaded;
			status = new Status(0);
			return true;
		}
		if (container == null) {
			// 8 is the Play services status code for an internal error.
			status = new Status(8);
		}
		return false;
	}

	public Container getContainer() {
		return container;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public synchronized void setContainerAvailableListener(ContainerAvailableListener listener) {
		this.listener = listener;
	}

	public void refresh() {
		if (load()) {
			final ContainerAvailableListener l;
			synchronized (this) {
				l = listener;
			}
			if (l != null) {
				final String version = container.getVersion();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						l.onContainerAvailable(ContainerHolder.this, version);
					}
				});
			}
		}
	}

	public interface ContainerAvailableListener {
		void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
	}
}
