/*
 * Connects a MOGA game controller and passes its button presses to a Callback. Each controller key
 * event is wrapped in a MogaEvent and posted to a Handler created in init, so onHandleMessage and
 * the callback run on the thread that called init. init must be called first; onPasue and onResume
 * forward the activity lifecycle, and uninit releases the controller. When init failed or was
 * skipped, onPasue, onResume and uninit do nothing and no key events reach the callback.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaHelper implements ControllerListener {

	public static final String NAME_MOGAPRO = "MOGAPRO";
	public static final String NAME_MOGA = "MOGA";

	private Controller mController = null;
	public Callback mCallback = null;
	private Handler mHandler = null;

	public void init(Context context, Callback callback) {

		// Below Gingerbread the controller is left null, so every later call finds nothing to do.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
			return;

		mController = Controller.getInstance(context);
		if (mController != null) {
			if (mHandler == null) {
				// A Handler built with no Looper binds to the calling thread's looper, so init
				// must run on a thread that has one.
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						MogaHelper.this.onHandleMessage(msg);
					}
				};
			}
			try {
				mController.init();
				mController.setListener(this, null);
				mCallback = callback;
			} catch (Exception e) {
				// On failure the controller is released and nulled and mCallback stays unset, so
				// later key events are dropped.
				mController.exit();
				mController = null;
			}
		}
	}

	public void uninit() {
		if (mController != null) {
			mController.exit();
			mController = null;
		}
	}

	public void onPasue() {
		if (mController != null) {
			mController.onPause();
		}
	}

	public void onResume() {
		if (mController != null) {
			mController.onResume();
		}
	}

	@Override
	public void onKeyEvent(KeyEvent keyEvent) {
		if ((mCallback != null) && (mController != null)) {
			MogaEvent event = new MogaEvent();
			event.id = keyEvent.getControllerId();
			// current product version of the controller
			event.version = mController.getState(4);
			event.keyCode = keyEvent.getKeyCode();
			// The key action becomes the message's what code and the event its obj;
			// onHandleMessage splits them back out.
			mHandler.sendMessage(mHandler.obtainMessage(keyEvent.getAction(), event));
		}
	}

	@Override
	public void onMotionEvent(MotionEvent motionEvent) {
	}

	@Override
	public void onStateEvent(StateEvent stateEvent) {
	}

	private void onHandleMessage(Message msg) {

		MogaEvent event = (MogaEvent) msg.obj;

		String version;
		// A state value of 1 names the Pro model; every other value is reported as the plain MOGA.
		switch (event.version) {
		case 1:// moga pro
			version = NAME_MOGAPRO;
			break;
		default:
			version = NAME_MOGA;
		}

		// Actions other than down and up are ignored.
		switch (msg.what) {
		case KeyEvent.ACTION_DOWN:
			mCallback.onMogaKeyDown(event.id, version, event.keyCode);
			break;
		case KeyEvent.ACTION_UP:
			mCallback.onMogaKeyUp(event.id, version, event.keyCode);
			break;
		}
	}

	private class MogaEvent {
		int id;
		int keyCode;
		int version;
	};

	public interface Callback {
		void onMogaKeyDown(int id, String version, int keyCode);
		void onMogaKeyUp(int id, String version, int keyCode);
	}
}
