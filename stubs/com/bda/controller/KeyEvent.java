/* Stand-in for the MOGA controller SDK's key event: controller id, key code and action. */
package com.bda.controller;

public class KeyEvent {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	private final int mControllerId;
	private final int mKeyCode;
	private final int mAction;

	public KeyEvent(int controllerId, int keyCode, int action) {
		mControllerId = controllerId;
		mKeyCode = keyCode;
		mAction = action;
	}

	public int getControllerId() { return mControllerId; }
	public int getKeyCode() { return mKeyCode; }
	public int getAction() { return mAction; }
}
