package com.dormevex.johngbalite;

/**
 * Values of this app that the shared screens read: the notification colour, the GBA key bits
 * that the game screen, the on-screen pad and the gamepads share, and the ad settings.
 */
public class EmuDef {
	public static final int APP_ICON_COLOR = 0xff3f51b5;

	public static final int KEY_A = 0x001;
	public static final int KEY_B = 0x002;
	public static final int KEY_SELECT = 0x004;
	public static final int KEY_START = 0x008;
	public static final int KEY_RIGHT = 0x010;
	public static final int KEY_LEFT = 0x020;
	public static final int KEY_UP = 0x040;
	public static final int KEY_DOWN = 0x080;
	public static final int KEY_R = 0x100;
	public static final int KEY_L = 0x200;

	/** Placeholder ad unit ids and test devices; they name no real account. */
	public static final String AD_UNIT_ID_BANNER = "placeholder-banner";
	public static final String AD_UNIT_ID_INTERSTITIAL = "placeholder-interstitial";
	public static final String AD_UNIT_ID_NATIVE_APPINST = "placeholder-native-app-install";
	public static final String AD_UNIT_ID_NATIVE_CONTENT = "placeholder-native-content";
	public static final String[] AD_TEST_DEVICES = {"placeholder-test-device"};
}
