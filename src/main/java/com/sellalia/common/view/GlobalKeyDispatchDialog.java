/*
 * A Dialog that offers every key event to a listener before its own handling, so a host can see
 * keys pressed while the dialog has focus. When the context passed in implements the listener
 * interface, it becomes the listener.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

public class GlobalKeyDispatchDialog extends Dialog {

	// constructors

	public GlobalKeyDispatchDialog(@NonNull Context context) {
		super(context);

		init(context);
	}

	public GlobalKeyDispatchDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);

		init(context);
	}

	protected GlobalKeyDispatchDialog(@NonNull Context context, boolean cancelable,
									  DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		init(context);
	}

	// methods

	private void init(Context context) {
		if (context instanceof GlobalKeyEventListener) {
			setGlobalKeyEventListener((GlobalKeyEventListener) context);
		}
	}

	public void setGlobalKeyEventListener(GlobalKeyEventListener handler) {
		this.listener = handler;
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The listener runs first; the dialog's normal dispatch runs only if it returns false or
		// none is set.
		return (listener != null && listener.globalKeyEvent(event)) || super.dispatchKeyEvent(event);
	}

	private GlobalKeyEventListener listener;

	public interface GlobalKeyEventListener {
		boolean globalKeyEvent(KeyEvent keyEvent);
	}

}
