/*
 * Stand-in for the MOGA controller SDK's Controller, a device that can't be had here: a controller
 * with nothing connected. It keeps the listener it is given; its key events reach that listener
 * when something hands them on.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	private static Controller sInstance = null;
	private ControllerListener mListener = null;

	public static synchronized Controller getInstance(Context context) {
		if (sInstance == null) sInstance = new Controller();
		return sInstance;
	}

	public boolean init() { return true; }

	public void setListener(ControllerListener listener, Handler handler) { mListener = listener; }

	public void exit() { mListener = null; }

	public void onPause() {
	}

	public void onResume() {
	}

	/** Nothing is connected, so every state reads 0. */
	public int getState(int state) { return 0; }
}
