/*
 * Runs emulation on a single worker thread: start launches it, and the worker calls
 * onEmuThreadStart, then emulateFrame over and over until it returns false or stop sets mStop,
 * then onEmuThreadExit. Because stop joins the worker, all callbacks have finished by the time it
 * returns.
 */
package com.dormevex.common;

import java.util.concurrent.CountDownLatch;

public class EmuThread {

	private Thread mThread = null;
	private Runnable mRunnable = null;
	private volatile boolean mStop = false;
	private Callback mCallback = null;
	private boolean mPause = false;
	private boolean mRequestPause = false;
	private CountDownLatch mThreadStateLatch = null;

	public EmuThread(Callback callback) {
		mCallback = callback;
	}

	public boolean isPaused() {
		return mPause;
	}

	public boolean isStarted() {
		return mThread!=null;
	}

	public boolean isAlive() {
		return (mThread==null? false: mThread.isAlive());
	}

	public void start() {
		// A second start while a worker exists is ignored.
		if ((mThread!=null) || (mRunnable!=null)) return;

		mRunnable = new Runnable() {
			@Override
			public void run() {
				emulation();
			}
		};
		mThread = new Thread(mRunnable);
		mStop = false;
		mPause = false;
		mThread.start();
	}

	public void stop() {
		if ((mThread==null) || (mRunnable==null)) return;

		// mStop is volatile, so the worker sees it; stop blocks until the current frame finishes
		// and the loop sees the flag.
		mStop = true;
		try {
			mThread.join();
		}
		catch (Exception e) {
		}

		// Cleared only after the join, so start can launch a new worker afterwards.
		mThread = null;
		mRunnable = null;
	}

	private void emulation() {
		mCallback.onEmuThreadStart();

		while (!mStop) {
			// A false return ends the loop just as stop does, but the thread fields stay set until
			// stop is called.
			if (!mCallback.emulateFrame()) break;
			Thread.yield();
		}

		mCallback.onEmuThreadExit();
	}

	public interface Callback {
		void onEmuThreadStart();
		void onEmuThreadExit();
		boolean emulateFrame();
	}
}
