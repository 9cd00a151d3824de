/*
 * Shows a prompt and finishes on the first key that passes the device filter, whether it comes as
 * a normal key event or a MogaHelper callback. It returns RESULT_OK with Position, KeyCode,
 * DeviceName, Descriptor and Moga extras. Position and the three device extras arrive on the
 * starting Intent, and Position is echoed back unchanged. The MogaHelper follows the activity's
 * lifecycle: it is initialised in onCreate, paused and resumed with the activity, and
 * uninitialised in onDestroy.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

/**
 * Waits for one key press and returns it with the pressing device's name and descriptor. Back
 * cancels. When the request names a device, keys from another device are ignored.
 */
public class GamePadKeyDetectActivity extends Activity implements MogaHelper.Callback {
	private int mPosition;
	private String mDeviceName;
	private String mDescriptor;
	private boolean mMoga;
	private MogaHelper mMogaHelper = new MogaHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView prompt = new TextView(this);
		prompt.setText(R.string.msg_gamepad_press_key);
		prompt.setPadding(32, 32, 32, 32);
		setContentView(prompt);

		Intent intent = getIntent();
		mPosition = intent.getIntExtra("Position", -1);
		mDeviceName = intent.getStringExtra("DeviceName");
		mDescriptor = intent.getStringExtra("Descriptor");
		mMoga = intent.getBooleanExtra("Moga", false);
		mMogaHelper.init(this, this);
	}

	@Override
	protected void onPause() {
		mMogaHelper.onPasue();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMogaHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		mMogaHelper.uninit();
		super.onDestroy();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private void onDetected(int keyCode, String deviceName, String descriptor, boolean moga) {
		// A filter applies only when the request named a device or a descriptor. The descriptor is
		// compared when both sides have one; otherwise the name is compared, and the Moga flag
		// must also match. Example: a request with descriptor "abc" and mMoga false meets a Moga
		// press with descriptor "", so names would be compared, but the Moga flags differ and the
		// press is rejected.
		if (!isEmpty(mDeviceName) || !isEmpty(mDescriptor)) {
			boolean same = (moga == mMoga) && ((!isEmpty(mDescriptor) && !descriptor.isEmpty())
					? mDescriptor.equals(descriptor) : deviceName.equals(mDeviceName));
			// A key from another device is dropped, and the screen keeps waiting.
			if (!same) return;
		}
		Intent result = new Intent();
		result.putExtra("Position", mPosition);
		result.putExtra("KeyCode", keyCode);
		result.putExtra("DeviceName", deviceName);
		result.putExtra("Descriptor", descriptor);
		result.putExtra("Moga", moga);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			int id = event.getDeviceId();
			onDetected(keyCode, GamePadDevice.getInputDeviceName(id), GamePadDevice.getInputDeviceDescpritor(id), false);
		}
		return true;
	}

	@Override
	public void onMogaKeyDown(int id, String version, int keyCode) {
		// A Moga press carries an empty descriptor, so its version string is the value compared
		// against the requested device name.
		onDetected(keyCode, version, "", true);
	}

	@Override
	public void onMogaKeyUp(int id, String version, int keyCode) {
	}
}
