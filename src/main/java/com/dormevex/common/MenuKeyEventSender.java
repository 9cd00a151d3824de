/*
 * Injects one Menu key press and release from a background thread, because Instrumentation's
 * synchronous key sending cannot run on the main thread; any failure is ignored.
 */
package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

public class MenuKeyEventSender extends AsyncTask<Object, Object, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		sendMenuKey();
		return null;
	}

	private void sendMenuKey() {
		try {
			Instrumentation inst = new Instrumentation();
			inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		} catch (Exception e) {
		}
	}
}
