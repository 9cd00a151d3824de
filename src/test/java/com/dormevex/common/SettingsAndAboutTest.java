/*
 * Opens EmuPrefActivity and checks the settings screen. Every pref_key_ string has a preference,
 * the easy-settings presets write their values, the fullscreen switch governs two dependent
 * checkboxes, and some entries start other screens. Listeners are called directly rather than
 * through taps. Results are read from the default shared preferences, which the activity and the
 * test share.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	private EmuPrefActivity open() {
		return Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
	}

	private static Preference find(EmuPrefActivity activity, int key) {
		return activity.findPreference(activity.getString(key));
	}

	@Test
	public void everyKeyTheCodeReadsIsInTheSettingsScreen() throws Exception {
		EmuPrefActivity activity = open();
		// R.string's fields are static, so getInt(null) reads each id. The field name is the
		// failure message, so a missing key names itself.
		for (Field field : R.string.class.getFields()) {
			if (field.getName().startsWith("pref_key_")) {
				assertNotNull(field.getName(), find(activity, field.getInt(null)));
			}
		}
	}

	@Test
	public void easySettingsPresetsSetFrameSkipAnimationAndVibration() {
		EmuPrefActivity activity = open();
		Preference easy = find(activity, R.string.pref_key_easy_settings);
		// The click shows a list dialog. Item 2 is expected to set frame skip to "-2", turn
		// animation off, set vibration to "0", show its toast and close the dialog.
		easy.getOnPreferenceClickListener().onPreferenceClick(easy);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		shadowOf(list).performItemClick(2);
		assertEquals("-2", prefs.getString(context.getString(R.string.pref_key_graphics_frame_skip), null));
		assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_input_vpad_animation), true));
		assertEquals("0", prefs.getString(context.getString(R.string.pref_key_input_vpad_vibrate_length), null));
		assertEquals("Settings changed to Extreme power save.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		easy.getOnPreferenceClickListener().onPreferenceClick(easy);
		// Item 0 sets frame skip to "-1" and vibration length to "2".
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
		assertEquals("-1", prefs.getString(context.getString(R.string.pref_key_graphics_frame_skip), null));
		assertEquals("2", prefs.getString(context.getString(R.string.pref_key_input_vpad_vibrate_length), null));
	}

	@Test
	public void fullscreenOffSwitchesOffTheNavigationBarAndClockEntries() {
		EmuPrefActivity activity = open();
		CheckBoxPreference navBar = (CheckBoxPreference) find(activity, R.string.pref_key_other_hide_navbar);
		CheckBoxPreference clock = (CheckBoxPreference) find(activity, R.string.pref_key_other_clock_battery);
		navBar.setChecked(true);
		clock.setChecked(true);
		Preference fullscreen = find(activity, R.string.pref_key_other_fullscreen);
		// Turning fullscreen off unchecks and disables both entries. Turning it back on only
		// re-enables them, as the assert checks enabled alone.
		fullscreen.getOnPreferenceChangeListener().onPreferenceChange(fullscreen, false);
		assertFalse(navBar.isChecked() || navBar.isEnabled() || clock.isChecked() || clock.isEnabled());
		fullscreen.getOnPreferenceChangeListener().onPreferenceChange(fullscreen, true);
		assertTrue(navBar.isEnabled() && clock.isEnabled());

		// A new activity reading the stored false starts with the clock entry disabled, so the
		// rule holds at creation too, not only on change.
		prefs.edit().putBoolean(context.getString(R.string.pref_key_other_fullscreen), false).commit();
		assertFalse(find(open(), R.string.pref_key_other_clock_battery).isEnabled());
	}

	@Test
	public void entriesOpenGamepadsAboutAndTheLayoutEditor() {
		EmuPrefActivity activity = open();
		assertEquals(GamePadDeviceActivity.class.getName(),
				find(activity, R.string.pref_key_input_gamepad_settings).getIntent().getComponent().getClassName());
		Intent about = find(activity, R.string.pref_key_about).getIntent();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		int[] keys = {R.string.pref_key_input_edit_layout_portrait, R.string.pref_key_input_edit_layout_portrait2,
				R.string.pref_key_input_edit_layout_landscape, R.string.pref_key_input_edit_layout_landscape2};
		// The two portrait keys pass Orientation 1 and the two landscape keys pass 0.
		int[] orientations = {1, 1, 0, 0};
		for (int i = 0; i < keys.length; i++) {
			Preference pref = find(activity, keys[i]);
			pref.getOnPreferenceClickListener().onPreferenceClick(pref);
			// Each call takes the next started intent, so every loop pass reads the one its own
			// click started.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(EditLayoutActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(orientations[i], intent.getIntExtra("Orientation", -1));
		}

		// The About screen is built with the preference's own intent and shows the version line.
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("GBA Emulator v1.0", ((TextView) aboutScreen.findViewById(R.id.textView_version)).getText().toString());
	}
}
