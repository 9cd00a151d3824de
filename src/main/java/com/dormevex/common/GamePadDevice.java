/*
 * The constructor fills a fixed list of buttons. Each button maps an Android key code either to
 * GBA key bits or to a function that sends no bit. loadPreferences overwrites the fields from the
 * default SharedPreferences, under keys of the form GamePad<id>_<field>. The static loader scans
 * ids 0 to 63 and builds one instance for each id whose Name key exists. savePreferences writes
 * every field and key code, deletePreferences removes each key under the id's prefix, and equals
 * compares all stored fields and key codes.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved settings of one gamepad: its names, player, switch and the key code of each button.
 * Each device is stored in the default preferences under keys that start with its save id; a new
 * device (save id -1) takes the lowest free id at its first save.
 */
public class GamePadDevice {
	private static final int MAX_DEVICES = 64;
	private static final String PREF_PREFIX = "GamePad";

	/**
	 * One mappable input: name doubles as the preference key suffix, keyCode is the Android key
	 * that triggers it, and emuCode1 and emuCode2 both start as the GBA bit it sends; turbo is set
	 * only for TurboA and TurboB.
	 */
	public class Button {
		public int keyCode;
		public int resId;
		public String name;
		public int emuCode1;
		public int emuCode2;
		public boolean turbo;

		Button(String name, int resId, int keyCode, int emuCode, boolean turbo) {
			this.name = name;
			this.resId = resId;
			this.keyCode = keyCode;
			this.emuCode1 = emuCode;
			this.emuCode2 = emuCode;
			this.turbo = turbo;
		}
	}

	private Context mContext;
	/**
	 * Stays -1 until the device is loaded or saved; savePreferences then picks a free id.
	 */
	private int mSaveId = -1;
	private String mName = "";
	private String mDeviceName = "";
	private String mDescriptor = "";
	private boolean mMoga = false;
	/**
	 * 0 means auto and 1 and 2 the players, as getPlayerName maps them; any other value makes
	 * getPlayerName fail with an index error.
	 */
	private int mPlayer = 0;
	private boolean mEnable = true;
	/**
	 * Built in the same order for every instance, which equals relies on when it compares buttons
	 * by index.
	 */
	private List<Button> mButtons = new ArrayList<Button>();

	public GamePadDevice(Context context) {
		mContext = context.getApplicationContext();
		addButton("Up", R.string.title_button_up, KeyEvent.KEYCODE_DPAD_UP, EmuDef.KEY_UP, false);
		addButton("Down", R.string.title_button_down, KeyEvent.KEYCODE_DPAD_DOWN, EmuDef.KEY_DOWN, false);
		addButton("Left", R.string.title_button_left, KeyEvent.KEYCODE_DPAD_LEFT, EmuDef.KEY_LEFT, false);
		addButton("Right", R.string.title_button_right, KeyEvent.KEYCODE_DPAD_RIGHT, EmuDef.KEY_RIGHT, false);
		addButton("A", R.string.title_button_a, KeyEvent.KEYCODE_BUTTON_A, EmuDef.KEY_A, false);
		addButton("B", R.string.title_button_b, KeyEvent.KEYCODE_BUTTON_B, EmuDef.KEY_B, false);
		addButton("L", R.string.title_button_l, KeyEvent.KEYCODE_BUTTON_L1, EmuDef.KEY_L, false);
		addButton("R", R.string.title_button_r, KeyEvent.KEYCODE_BUTTON_R1, EmuDef.KEY_R, false);
		addButton("Start", R.string.title_button_start, KeyEvent.KEYCODE_BUTTON_START, EmuDef.KEY_START, false);
		addButton("Select", R.string.title_button_select, KeyEvent.KEYCODE_BUTTON_SELECT, EmuDef.KEY_SELECT, false);
		addButton("TurboA", R.string.title_button_turbo_a, KeyEvent.KEYCODE_BUTTON_X, EmuDef.KEY_A, true);
		addButton("TurboB", R.string.title_button_turbo_b, KeyEvent.KEYCODE_BUTTON_Y, EmuDef.KEY_B, true);
		// Function buttons carry no GBA bit and start unassigned, with KEYCODE_UNKNOWN.
		addButton("Menu", R.string.title_button_menu, KeyEvent.KEYCODE_UNKNOWN, 0, false);
		addButton("ScreenShot", R.string.title_button_screenshot, KeyEvent.KEYCODE_UNKNOWN, 0, false);
		addButton("QuickSave", R.string.title_button_quicksave, KeyEvent.KEYCODE_UNKNOWN, 0, false);
		addButton("QuickLoad", R.string.title_button_quickload, KeyEvent.KEYCODE_UNKNOWN, 0, false);
		addButton("FastForward", R.string.title_button_fastforward, KeyEvent.KEYCODE_UNKNOWN, 0, false);
	}

	private void addButton(String name, int resId, int keyCode, int emuCode, boolean turbo) {
		mButtons.add(new Button(name, resId, keyCode, emuCode, turbo));
	}

	public int getSaveId() { return mSaveId; }
	public List<Button> getButtons() { return mButtons; }
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	public String getDeviceName() { return mDeviceName; }
	public void setDeviceName(String deviceName) { mDeviceName = deviceName; }
	public String getDescriptor() { return mDescriptor; }
	public void setDescriptor(String descriptor) { mDescriptor = descriptor; }
	public boolean getMoga() { return mMoga; }
	public void setMoga(boolean moga) { mMoga = moga; }
	public int getPlayer() { return mPlayer; }
	public void setPlayer(int player) { mPlayer = player; }
	public boolean getEnable() { return mEnable; }
	public void setEnable(boolean enable) { mEnable = enable; }

	public String getPlayerName() {
		int[] names = {R.string.title_gamepad_player_auto, R.string.title_gamepad_player1, R.string.title_gamepad_player2};
		return mContext.getString(names[mPlayer]);
	}

	private static String key(int saveId, String field) {
		// Save id 3 with the field Name gives GamePad3_Name.
		return PREF_PREFIX + saveId + "_" + field;
	}

	private static boolean exists(SharedPreferences pref, int saveId) {
		// A device counts as saved only when its Name key is present.
		return pref.contains(key(saveId, "Name"));
	}

	public void loadPreferences(Context context, int saveId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		mSaveId = saveId;
		// Missing keys leave the defaults in place, so buttons keep the constructor's key codes.
		mName = pref.getString(key(saveId, "Name"), "");
		mDeviceName = pref.getString(key(saveId, "DeviceName"), "");
		mDescriptor = pref.getString(key(saveId, "Descriptor"), "");
		mMoga = pref.getBoolean(key(saveId, "Moga"), false);
		mPlayer = pref.getInt(key(saveId, "Player"), 0);
		mEnable = pref.getBoolean(key(saveId, "Enable"), true);
		for (Button b : mButtons) {
			// The button name is the key suffix, so renaming a button leaves its saved code
			// unread.
			b.keyCode = pref.getInt(key(saveId, "Key_" + b.name), b.keyCode);
		}
	}

	/** Every saved device, in save id order. */
	public static GamePadDevice[] loadPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		List<GamePadDevice> devices = new ArrayList<GamePadDevice>();
		// Only ids 0 to 63 are read; gaps left by deletions are skipped.
		for (int id = 0; id < MAX_DEVICES; id++) {
			if (exists(pref, id)) {
				GamePadDevice device = new GamePadDevice(context);
				device.loadPreferences(context, id);
				devices.add(device);
			}
		}
		return devices.toArray(new GamePadDevice[devices.size()]);
	}

	public void savePreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (mSaveId == -1) {
			// Takes the lowest unused id: with 0, 1 and 3 saved, a new device gets 2.
			for (mSaveId = 0; exists(pref, mSaveId); mSaveId++) {
			}
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key(mSaveId, "Name"), mName);
		editor.putString(key(mSaveId, "DeviceName"), mDeviceName);
		editor.putString(key(mSaveId, "Descriptor"), mDescriptor);
		editor.putBoolean(key(mSaveId, "Moga"), mMoga);
		editor.putInt(key(mSaveId, "Player"), mPlayer);
		editor.putBoolean(key(mSaveId, "Enable"), mEnable);
		for (Button b : mButtons) {
			editor.putInt(key(mSaveId, "Key_" + b.name), b.keyCode);
		}
		// commit writes synchronously; its result is not checked.
		editor.commit();
	}

	public void deletePreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		for (String k : pref.getAll().keySet()) {
			// The trailing underscore keeps id 1 from matching the keys of id 10, since GamePad1_
			// is not a prefix of GamePad10_.
			if (k.startsWith(PREF_PREFIX + mSaveId + "_")) editor.remove(k);
		}
		// mSaveId stays set, so a later save rewrites the same id.
		editor.commit();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GamePadDevice)) return false;
		GamePadDevice d = (GamePadDevice) o;
		if (d.mSaveId != mSaveId || !d.mName.equals(mName) || !d.mDeviceName.equals(mDeviceName)
				|| !d.mDescriptor.equals(mDescriptor) || d.mMoga != mMoga || d.mPlayer != mPlayer
				|| d.mEnable != mEnable) {
			return false;
		}
		// Both lists come from the same constructor, so their sizes match.
		for (int i = 0; i < mButtons.size(); i++) {
			if (d.mButtons.get(i).keyCode != mButtons.get(i).keyCode) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Equal devices share a save id, so hashing on it agrees with equals.
		return mSaveId;
	}

	public static String getInputDeviceName(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		// Returns an empty string when the device is gone or has no name, matching the empty
		// defaults of the stored fields.
		return (device == null || device.getName() == null) ? "" : device.getName();
	}

	public static String getInputDeviceDescpritor(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		return (device == null || device.getDescriptor() == null) ? "" : device.getDescriptor();
	}
}
