/*
 * Adds a clock at the bottom left and a battery percentage at the bottom right of a given
 * FrameLayout, both in translucent light gray. The constructor only builds and places the views.
 * onCreate starts a self-repeating handler message that refreshes the time every five seconds and
 * registers a receiver for battery changes; onDestroy stops both. updateTime uses mHandler,
 * so it needs onCreate to have run first.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews {
	/**
	 * Both labels use this gray (0xc0 per channel) at alpha 0xe0, so they are mostly opaque.
	 */
	private static final int COLOR_GRAY = 0xc0;
	private static final int COLOR_ALPHA = 0xe0;

	private Handler mHandler;
	private DateFormat mTimeFormat = null;
	private TextView mTextViewClock, mTextViewBattery;
	private int mBatteryLevel = -1;

	public InfoViews(Context context, float density, FrameLayout containerView) {
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mTextViewClock = new TextView(context);
		mTextViewClock.setGravity(Gravity.LEFT);
		mTextViewClock.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));
		mTextViewBattery = new TextView(context);
		mTextViewBattery.setGravity(Gravity.RIGHT);
		mTextViewBattery.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		boolean isRounded = EmuEnvironment.hasRoundedCornersDisplay(context);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		// On displays with rounded corners, each label is pulled in by 16 dp, for example 32 px at
		// density 2.0.
		if (isRounded) {
			params.leftMargin = (int)(16 * density);
		}
		containerView.addView(mTextViewClock, params);

		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		if (isRounded) {
			params.rightMargin = (int)(16 * density);
		}
		containerView.addView(mTextViewBattery, params);
	}

	public void onCreate(Context context) {
		// Each message only redraws the time, and updateTime posts the next message, which keeps
		// the loop going.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateTime();
			}
		};

		mTextViewClock.setText("");
		mTextViewBattery.setText("");

		// This first call fills the clock at once and starts the five-second cycle.
		updateTime();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Every onCreate must be paired with one onDestroy on the same context, which unregisters
		// this receiver.
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	public void onDestroy(Context context) {
		mHandler.removeCallbacksAndMessages(null);
		context.unregisterReceiver(mBroadcastReceiver);
	}

	public void setVisibility(int visibility) {
		mTextViewClock.setVisibility(visibility);
		mTextViewBattery.setVisibility(visibility);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
				// Updates without a battery, or with an unknown status, keep the last shown
				// percentage.
				if (!present) {
					return;
				}

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
					return;
				}

				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// The level is scaled to 0–100, for example level 45 with scale 50 gives 90. A
				// missing level with the default scale 100 gives -1, which stays hidden.
				mBatteryLevel = (int)(level * 100.0F / scale);
				updateBatteryPercent();
			}
		}
	};

	private void updateTime() {
		Date date = new Date();
		mTextViewClock.setText(mTimeFormat.format(date));
		// The next tick is scheduled on every call, so the clock refreshes every five seconds
		// until onDestroy removes the handler's messages.
		mHandler.sendMessageDelayed(new Message(), (5 * 1000));
	}

	private void updateBatteryPercent() {
		// -1 means no reading yet, and then the label keeps its empty text from onCreate.
		if (mBatteryLevel != -1) {
			mTextViewBattery.setText(mBatteryLevel + "%");
		}
	}
}
