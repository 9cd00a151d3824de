/*
 * Turns an Android KeyEvent key code into a label for the key map list. A single switch assigns a
 * fixed English label to each listed constant, and only KEYCODE_UNKNOWN uses a localized string.
 * Any code not listed keeps the fallback text with its raw number. The method is static and keeps
 * no state, so GamePadKeyMapActivity's adapter calls it for every row it draws.
 */
package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.johngbalite.R;

public class KeyName {
	/**
	 * The context is used only to read the localized string for the unassigned case, and every
	 * other label is fixed English text.
	 */
	public static String getKeyName(Context context, int keyCode) {
		// This fallback covers every code the switch does not list, so the result is never null,
		// for example 9999 gives "keycode: 9999".
		String keyName = "keycode: " + keyCode;
		switch (keyCode) {
			// KEYCODE_UNKNOWN is also the value the key map screen uses for a button with no key,
			// so an unassigned row shows the localized "none" string here.
			case KeyEvent.KEYCODE_UNKNOWN: keyName = context.getString(R.string.title_gamepad_keycode_none); break;
			// The phone-style soft keys and call keys get their own words, so a pad that sends
			// them shows a readable name rather than a number.
			case KeyEvent.KEYCODE_SOFT_LEFT: keyName = "Soft Left"; break;
			case KeyEvent.KEYCODE_SOFT_RIGHT: keyName = "Soft Right"; break;
			case KeyEvent.KEYCODE_HOME: keyName = "Home"; break;
			case KeyEvent.KEYCODE_BACK: keyName = "Back"; break;
			case KeyEvent.KEYCODE_CALL: keyName = "Call"; break;
			case KeyEvent.KEYCODE_ENDCALL: keyName = "End Call"; break;
			// The top-row digit keys get bare digits, while the numeric keypad digits further down
			// get a "Numeric keypad" prefix, so the two sets stay distinct in the list.
			case KeyEvent.KEYCODE_0: keyName = "0"; break;
			case KeyEvent.KEYCODE_1: keyName = "1"; break;
			case KeyEvent.KEYCODE_2: keyName = "2"; break;
			case KeyEvent.KEYCODE_3: keyName = "3"; break;
			case KeyEvent.KEYCODE_4: keyName = "4"; break;
			case KeyEvent.KEYCODE_5: keyName = "5"; break;
			case KeyEvent.KEYCODE_6: keyName = "6"; break;
			case KeyEvent.KEYCODE_7: keyName = "7"; break;
			case KeyEvent.KEYCODE_8: keyName = "8"; break;
			case KeyEvent.KEYCODE_9: keyName = "9"; break;
			case KeyEvent.KEYCODE_STAR: keyName = "*"; break;
			case KeyEvent.KEYCODE_POUND: keyName = "#"; break;
			// The D-pad directions get full words, which keeps them apart from the keyboard's
			// arrow-like keys and from gamepad buttons.
			case KeyEvent.KEYCODE_DPAD_UP: keyName = "Directional Pad Up"; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: keyName = "Directional Pad Down"; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: keyName = "Directional Pad Left"; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: keyName = "Directional Pad Right"; break;
			case KeyEvent.KEYCODE_DPAD_CENTER: keyName = "Directional Pad Center"; break;
			case KeyEvent.KEYCODE_VOLUME_UP: keyName = "Volume Up"; break;
			case KeyEvent.KEYCODE_VOLUME_DOWN: keyName = "Volume Down"; break;
			case KeyEvent.KEYCODE_POWER: keyName = "Power"; break;
			case KeyEvent.KEYCODE_CAMERA: keyName = "Camera"; break;
			case KeyEvent.KEYCODE_CLEAR: keyName = "Clear"; break;
			// The keyboard letters get single capital letters, while the gamepad face buttons
			// further down get an added "Button", so KEYCODE_A and KEYCODE_BUTTON_A show different
			// text.
			case KeyEvent.KEYCODE_A: keyName = "A"; break;
			case KeyEvent.KEYCODE_B: keyName = "B"; break;
			case KeyEvent.KEYCODE_C: keyName = "C"; break;
			case KeyEvent.KEYCODE_D: keyName = "D"; break;
			case KeyEvent.KEYCODE_E: keyName = "E"; break;
			case KeyEvent.KEYCODE_F: keyName = "F"; break;
			case KeyEvent.KEYCODE_G: keyName = "G"; break;
			case KeyEvent.KEYCODE_H: keyName = "H"; break;
			case KeyEvent.KEYCODE_I: keyName = "I"; break;
			case KeyEvent.KEYCODE_J: keyName = "J"; break;
			case KeyEvent.KEYCODE_K: keyName = "K"; break;
			case KeyEvent.KEYCODE_L: keyName = "L"; break;
			case KeyEvent.KEYCODE_M: keyName = "M"; break;
			case KeyEvent.KEYCODE_N: keyName = "N"; break;
			case KeyEvent.KEYCODE_O: keyName = "O"; break;
			case KeyEvent.KEYCODE_P: keyName = "P"; break;
			case KeyEvent.KEYCODE_Q: keyName = "Q"; break;
			case KeyEvent.KEYCODE_R: keyName = "R"; break;
			case KeyEvent.KEYCODE_S: keyName = "S"; break;
			case KeyEvent.KEYCODE_T: keyName = "T"; break;
			case KeyEvent.KEYCODE_U: keyName = "U"; break;
			case KeyEvent.KEYCODE_V: keyName = "V"; break;
			case KeyEvent.KEYCODE_W: keyName = "W"; break;
			case KeyEvent.KEYCODE_X: keyName = "X"; break;
			case KeyEvent.KEYCODE_Y: keyName = "Y"; break;
			case KeyEvent.KEYCODE_Z: keyName = "Z"; break;
			// Punctuation keys show the character itself, and the backslash case needs the escaped
			// literal to produce one '\' character.
			case KeyEvent.KEYCODE_COMMA: keyName = ","; break;
			case KeyEvent.KEYCODE_PERIOD: keyName = "."; break;
			case KeyEvent.KEYCODE_ALT_LEFT: keyName = "Left Alt"; break;
			case KeyEvent.KEYCODE_ALT_RIGHT: keyName = "Right Alt"; break;
			// The modifier keys name their side, so a mapping to the left key can be told apart
			// from one to the right key.
			case KeyEvent.KEYCODE_SHIFT_LEFT: keyName = "Left Shift"; break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT: keyName = "Right Shift"; break;
			case KeyEvent.KEYCODE_TAB: keyName = "Tab"; break;
			case KeyEvent.KEYCODE_SPACE: keyName = "Space"; break;
			case KeyEvent.KEYCODE_SYM: keyName = "Symbol"; break;
			case KeyEvent.KEYCODE_EXPLORER: keyName = "Explorer special function"; break;
			case KeyEvent.KEYCODE_ENVELOPE: keyName = "Envelope special function"; break;
			// KEYCODE_DEL is labelled "Backspace", and KEYCODE_FORWARD_DEL further down gets
			// "Forward Delete", so the two delete keys stay distinct.
			case KeyEvent.KEYCODE_ENTER: keyName = "Enter"; break;
			case KeyEvent.KEYCODE_DEL: keyName = "Backspace"; break;
			case KeyEvent.KEYCODE_GRAVE: keyName = "`"; break;
			case KeyEvent.KEYCODE_MINUS: keyName = "-"; break;
			case KeyEvent.KEYCODE_EQUALS: keyName = "="; break;
			case KeyEvent.KEYCODE_LEFT_BRACKET: keyName = "["; break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: keyName = "]"; break;
			case KeyEvent.KEYCODE_BACKSLASH: keyName = "\\"; break;
			case KeyEvent.KEYCODE_SEMICOLON: keyName = ";"; break;
			case KeyEvent.KEYCODE_APOSTROPHE: keyName = "'"; break;
			case KeyEvent.KEYCODE_SLASH: keyName = "/"; break;
			case KeyEvent.KEYCODE_AT: keyName = "@"; break;
			// These are system and headset keys, and each gets its own label so a mapping to one
			// is visible as such in the list.
			case KeyEvent.KEYCODE_NUM: keyName = "Number"; break;
			case KeyEvent.KEYCODE_HEADSETHOOK: keyName = "Headset Hook"; break;
			case KeyEvent.KEYCODE_FOCUS: keyName = "Camera Focus"; break;
			case KeyEvent.KEYCODE_PLUS: keyName = "+"; break;
			case KeyEvent.KEYCODE_MENU: keyName = "Menu"; break;
			case KeyEvent.KEYCODE_NOTIFICATION: keyName = "Notification"; break;
			case KeyEvent.KEYCODE_SEARCH: keyName = "Search"; break;
			// The media transport keys all end in "media", which groups them together when read in
			// the list.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: keyName = "Play/Pause media"; break;
			case KeyEvent.KEYCODE_MEDIA_STOP: keyName = "Stop media"; break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: keyName = "Play Next media"; break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: keyName = "Play Previous media"; break;
			case KeyEvent.KEYCODE_MEDIA_REWIND: keyName = "Rewind media"; break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: keyName = "Fast Forward media"; break;
			case KeyEvent.KEYCODE_MUTE: keyName = "Mute"; break;
			case KeyEvent.KEYCODE_PAGE_UP: keyName = "Page Up"; break;
			case KeyEvent.KEYCODE_PAGE_DOWN: keyName = "Page Down"; break;
			case KeyEvent.KEYCODE_PICTSYMBOLS: keyName = "Picture Symbols"; break;
			case KeyEvent.KEYCODE_SWITCH_CHARSET: keyName = "Switch Charset"; break;
			// The gamepad face buttons have "Button" added to tell them from the letter keys, and
			// C and Z are included for pads that report six face buttons.
			case KeyEvent.KEYCODE_BUTTON_A: keyName = "A Button"; break;
			case KeyEvent.KEYCODE_BUTTON_B: keyName = "B Button"; break;
			case KeyEvent.KEYCODE_BUTTON_C: keyName = "C Button"; break;
			case KeyEvent.KEYCODE_BUTTON_X: keyName = "X Button"; break;
			case KeyEvent.KEYCODE_BUTTON_Y: keyName = "Y Button"; break;
			case KeyEvent.KEYCODE_BUTTON_Z: keyName = "Z Button"; break;
			// The shoulder and trigger buttons keep their short L1/R1/L2/R2 names, and the stick
			// clicks are called "Left Thumb" and "Right Thumb".
			case KeyEvent.KEYCODE_BUTTON_L1: keyName = "L1"; break;
			case KeyEvent.KEYCODE_BUTTON_R1: keyName = "R1"; break;
			case KeyEvent.KEYCODE_BUTTON_L2: keyName = "L2"; break;
			case KeyEvent.KEYCODE_BUTTON_R2: keyName = "R2"; break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL: keyName = "Left Thumb"; break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR: keyName = "Right Thumb"; break;
			// Start, Select and Mode are the gamepad centre buttons, and they have no "Button"
			// suffix.
			case KeyEvent.KEYCODE_BUTTON_START: keyName = "Start"; break;
			case KeyEvent.KEYCODE_BUTTON_SELECT: keyName = "Select"; break;
			case KeyEvent.KEYCODE_BUTTON_MODE: keyName = "Mode"; break;
			// These cover the extended keyboard keys: escape, forward delete, control, lock and
			// meta keys, and the system request and break keys.
			case KeyEvent.KEYCODE_ESCAPE: keyName = "Escape"; break;
			case KeyEvent.KEYCODE_FORWARD_DEL: keyName = "Forward Delete"; break;
			case KeyEvent.KEYCODE_CTRL_LEFT: keyName = "Left Control"; break;
			case KeyEvent.KEYCODE_CTRL_RIGHT: keyName = "Right Control"; break;
			case KeyEvent.KEYCODE_CAPS_LOCK: keyName = "Caps Lock"; break;
			case KeyEvent.KEYCODE_SCROLL_LOCK: keyName = "Scroll Lock"; break;
			case KeyEvent.KEYCODE_META_LEFT: keyName = "Left Meta modifier"; break;
			case KeyEvent.KEYCODE_META_RIGHT: keyName = "Right Meta modifier"; break;
			case KeyEvent.KEYCODE_FUNCTION: keyName = "Function modifier"; break;
			case KeyEvent.KEYCODE_SYSRQ: keyName = "System Request / Print Screen"; break;
			case KeyEvent.KEYCODE_BREAK: keyName = "Break/Pause"; break;
			// KEYCODE_MOVE_HOME gets "Home Movement" so it is not confused with KEYCODE_HOME,
			// which shows as "Home".
			case KeyEvent.KEYCODE_MOVE_HOME: keyName = "Home Movement"; break;
			case KeyEvent.KEYCODE_MOVE_END: keyName = "End Movement"; break;
			case KeyEvent.KEYCODE_INSERT: keyName = "Insert"; break;
			case KeyEvent.KEYCODE_FORWARD: keyName = "Forward"; break;
			// The separate play, pause, close, eject and record media keys are kept apart from the
			// combined play/pause key above.
			case KeyEvent.KEYCODE_MEDIA_PLAY: keyName = "Play media"; break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE: keyName = "Pause media"; break;
			case KeyEvent.KEYCODE_MEDIA_CLOSE: keyName = "Close media"; break;
			case KeyEvent.KEYCODE_MEDIA_EJECT: keyName = "Eject media"; break;
			case KeyEvent.KEYCODE_MEDIA_RECORD: keyName = "Record media"; break;
			// The function keys F1 to F12 keep their usual short names.
			case KeyEvent.KEYCODE_F1: keyName = "F1"; break;
			case KeyEvent.KEYCODE_F2: keyName = "F2"; break;
			case KeyEvent.KEYCODE_F3: keyName = "F3"; break;
			case KeyEvent.KEYCODE_F4: keyName = "F4"; break;
			case KeyEvent.KEYCODE_F5: keyName = "F5"; break;
			case KeyEvent.KEYCODE_F6: keyName = "F6"; break;
			case KeyEvent.KEYCODE_F7: keyName = "F7"; break;
			case KeyEvent.KEYCODE_F8: keyName = "F8"; break;
			case KeyEvent.KEYCODE_F9: keyName = "F9"; break;
			case KeyEvent.KEYCODE_F10: keyName = "F10"; break;
			case KeyEvent.KEYCODE_F11: keyName = "F11"; break;
			case KeyEvent.KEYCODE_F12: keyName = "F12"; break;
			case KeyEvent.KEYCODE_NUM_LOCK: keyName = "Num Lock"; break;
			// All numeric keypad keys share the "Numeric keypad" prefix, including Enter, so they
			// never show the same text as the main keyboard keys.
			case KeyEvent.KEYCODE_NUMPAD_0: keyName = "Numeric keypad 0"; break;
			case KeyEvent.KEYCODE_NUMPAD_1: keyName = "Numeric keypad 1"; break;
			case KeyEvent.KEYCODE_NUMPAD_2: keyName = "Numeric keypad 2"; break;
			case KeyEvent.KEYCODE_NUMPAD_3: keyName = "Numeric keypad 3"; break;
			case KeyEvent.KEYCODE_NUMPAD_4: keyName = "Numeric keypad 4"; break;
			case KeyEvent.KEYCODE_NUMPAD_5: keyName = "Numeric keypad 5"; break;
			case KeyEvent.KEYCODE_NUMPAD_6: keyName = "Numeric keypad 6"; break;
			case KeyEvent.KEYCODE_NUMPAD_7: keyName = "Numeric keypad 7"; break;
			case KeyEvent.KEYCODE_NUMPAD_8: keyName = "Numeric keypad 8"; break;
			case KeyEvent.KEYCODE_NUMPAD_9: keyName = "Numeric keypad 9"; break;
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE: keyName = "Numeric keypad /"; break;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: keyName = "Numeric keypad *"; break;
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: keyName = "Numeric keypad -"; break;
			case KeyEvent.KEYCODE_NUMPAD_ADD: keyName = "Numeric keypad +"; break;
			case KeyEvent.KEYCODE_NUMPAD_DOT: keyName = "Numeric keypad ."; break;
			case KeyEvent.KEYCODE_NUMPAD_COMMA: keyName = "Numeric keypad ,"; break;
			case KeyEvent.KEYCODE_NUMPAD_ENTER: keyName = "Numeric keypad Enter"; break;
			case KeyEvent.KEYCODE_NUMPAD_EQUALS: keyName = "Numeric keypad ="; break;
			case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN: keyName = "Numeric keypad ("; break;
			case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN: keyName = "Numeric keypad )"; break;
			// KEYCODE_VOLUME_MUTE shows "Volume Mute", which keeps it apart from KEYCODE_MUTE's
			// "Mute".
			case KeyEvent.KEYCODE_VOLUME_MUTE: keyName = "Volume Mute"; break;
			case KeyEvent.KEYCODE_INFO: keyName = "Info"; break;
			// These are remote-control and TV keys, and each keeps its own name so a remote used
			// as a pad shows readable labels.
			case KeyEvent.KEYCODE_CHANNEL_UP: keyName = "Channel up"; break;
			case KeyEvent.KEYCODE_CHANNEL_DOWN: keyName = "Channel down"; break;
			case KeyEvent.KEYCODE_ZOOM_IN: keyName = "Zoom in"; break;
			case KeyEvent.KEYCODE_ZOOM_OUT: keyName = "Zoom out"; break;
			case KeyEvent.KEYCODE_TV: keyName = "TV"; break;
			case KeyEvent.KEYCODE_WINDOW: keyName = "Window"; break;
			case KeyEvent.KEYCODE_GUIDE: keyName = "Guide"; break;
			case KeyEvent.KEYCODE_DVR: keyName = "DVR"; break;
			case KeyEvent.KEYCODE_BOOKMARK: keyName = "Bookmark"; break;
			case KeyEvent.KEYCODE_CAPTIONS: keyName = "Toggle captions"; break;
			case KeyEvent.KEYCODE_SETTINGS: keyName = "Settings"; break;
			case KeyEvent.KEYCODE_TV_POWER: keyName = "TV power"; break;
			case KeyEvent.KEYCODE_TV_INPUT: keyName = "TV input"; break;
			case KeyEvent.KEYCODE_STB_POWER: keyName = "Set-top-box power"; break;
			case KeyEvent.KEYCODE_STB_INPUT: keyName = "Set-top-box input"; break;
			// The four coloured programme keys are named by their colour alone.
			case KeyEvent.KEYCODE_PROG_RED: keyName = "Red"; break;
			case KeyEvent.KEYCODE_PROG_GREEN: keyName = "Green"; break;
			case KeyEvent.KEYCODE_PROG_YELLOW: keyName = "Yellow"; break;
			case KeyEvent.KEYCODE_PROG_BLUE: keyName = "Blue"; break;
			// The generic numbered gamepad buttons have a "Game Pad Button #" prefix so they never
			// clash with the letter or digit labels.
			case KeyEvent.KEYCODE_BUTTON_1: keyName = "Game Pad Button #1"; break;
			case KeyEvent.KEYCODE_BUTTON_2: keyName = "Game Pad Button #2"; break;
			case KeyEvent.KEYCODE_BUTTON_3: keyName = "Game Pad Button #3"; break;
			case KeyEvent.KEYCODE_BUTTON_4: keyName = "Game Pad Button #4"; break;
			case KeyEvent.KEYCODE_BUTTON_5: keyName = "Game Pad Button #5"; break;
			case KeyEvent.KEYCODE_BUTTON_6: keyName = "Game Pad Button #6"; break;
			case KeyEvent.KEYCODE_BUTTON_7: keyName = "Game Pad Button #7"; break;
			case KeyEvent.KEYCODE_BUTTON_8: keyName = "Game Pad Button #8"; break;
			case KeyEvent.KEYCODE_BUTTON_9: keyName = "Game Pad Button #9"; break;
			case KeyEvent.KEYCODE_BUTTON_10: keyName = "Game Pad Button #10"; break;
			case KeyEvent.KEYCODE_BUTTON_11: keyName = "Game Pad Button #11"; break;
			case KeyEvent.KEYCODE_BUTTON_12: keyName = "Game Pad Button #12"; break;
			case KeyEvent.KEYCODE_BUTTON_13: keyName = "Game Pad Button #13"; break;
			case KeyEvent.KEYCODE_BUTTON_14: keyName = "Game Pad Button #14"; break;
			case KeyEvent.KEYCODE_BUTTON_15: keyName = "Game Pad Button #15"; break;
			case KeyEvent.KEYCODE_BUTTON_16: keyName = "Game Pad Button #16"; break;
		}

		// Exactly one label is returned for each code, either from a case above or the numeric
		// fallback set before the switch.
		return keyName;
	}
}
