/*
 * Covers physical gamepads: GamePadDeviceActivity lists saved pads, GamePadKeyMapActivity edits
 * one pad's name, player and bindings, and GamePadKeyDetectActivity captures one key from the
 * device named in its intent and returns it as a result. Saved pads are read back with
 * GamePadDevice.loadPreferences. Two fake input devices, ids 5 and 6, let the tests check that
 * keys from a pad that is not named are ignored. The MOGA path is driven by calling the listener
 * held by the Controller singleton, reached by reflection. The last test feeds keys into EmuKeyPad
 * as during play and checks key bits, turbo, a function-key message and MOGA input.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
	private Context context;
	private InputDevice pad;
	private InputDevice otherPad;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		pad = TestUtil.inputDevice(context, 5, "Test Pad");
		otherPad = TestUtil.inputDevice(context, 6, "Other Pad");
	}

	private static KeyEvent key(InputDevice device, int action, int keyCode) {
		long now = SystemClock.uptimeMillis();
		// The device id in the event is what picks the pad; repeat count and meta state are 0.
		return new KeyEvent(now, now, action, keyCode, 0, 0, device.getId(), 0);
	}

	/** Runs the detect screen that the key map asked for, presses keys on it and hands its result back. */
	private void detect(Activity keyMap, KeyEvent... keys) {
		Intent request;
		// The key map may start other activities for result; requests are skipped until the detect
		// screen's turns up.
		do {
			request = shadowOf(keyMap).getNextStartedActivityForResult().intent;
		} while (!request.getComponent().getClassName().equals(GamePadKeyDetectActivity.class.getName()));
		ActivityController<GamePadKeyDetectActivity> detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, request).setup();
		for (KeyEvent k : keys) detect.get().dispatchKeyEvent(k);
		assertTrue(detect.get().isFinishing());
		// The detect screen's own result code and intent go back to the key map as its result.
		shadowOf(keyMap).receiveResult(request, shadowOf(detect.get()).getResultCode(), shadowOf(detect.get()).getResultIntent());
	}

	private static String row(ListView list, int position) {
		return TestUtil.texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void aPadIsAddedNamedMappedAndFoundAgain() {
		ActivityController<GamePadDeviceActivity> devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup();
		shadowOf(devices.get()).clickMenuItem(R.id.menu_gamepad_add);
		Intent intent = shadowOf(devices.get()).getNextStartedActivity();
		// A save id of -1 in the intent marks a new pad.
		assertEquals(-1, intent.getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, 0));
		GamePadKeyMapActivity keyMap = Robolectric.buildActivity(GamePadKeyMapActivity.class, intent).setup().get();
		ListView list = keyMap.findViewById(R.id.listView_keymap);
		// Rows are compared as label and value joined by a bar; row 6 maps A to the A Button by
		// default.
		assertEquals("A | A Button", row(list, 6));

		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = findEditText(dialog.getWindow().getDecorView());
		// A name with a colon is rejected with an error toast and the dialog stays open.
		name.setText("Pad:1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(context.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		name.setText("My Pad");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		shadowOf(list).performItemClick(1);
		// The third entry in the player list sets player 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
		assertEquals("Player | " + context.getString(R.string.title_gamepad_player2), row(list, 1));

		// Down on the X button, which turbo A held: turbo A is cleared.
		shadowOf(list).performItemClick(3);
		detect(keyMap, key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
		assertEquals("Down | X Button", row(list, 3));
		assertEquals("Turbo A | none", row(list, 12));
		keyMap.onContextItemSelected(TestUtil.contextItem(R.id.menu_gamepad_keymap_clear, list, 5));

		// Button indexes sit two below key map rows: row 3 (Down) is index 1 and row 12 (Turbo A)
		// is index 10, whose code is 0 now that X moved to Down.
		GamePadDevice[] saved = GamePadDevice.loadPreferences(context);
		assertEquals(1, saved.length);
		assertEquals("My Pad", saved[0].getName());
		assertEquals("Test Pad", saved[0].getDeviceName());
		assertEquals(2, saved[0].getPlayer());
		assertEquals(KeyEvent.KEYCODE_BUTTON_X, saved[0].getButtons().get(1).keyCode);
		assertEquals(0, saved[0].getButtons().get(5).keyCode);
		assertEquals(0, saved[0].getButtons().get(10).keyCode);

		// The pause and resume cycle reloads the list, which shows the new pad as On.
		devices.pause().resume();
		ListView devicesList = devices.get().getListView();
		assertEquals("My Pad | On", row(devicesList, 0));
		devices.get().onContextItemSelected(TestUtil.contextItem(R.id.menu_gamepad_enable, devicesList, 0));
		assertFalse(GamePadDevice.loadPreferences(context)[0].getEnable());
		shadowOf(devicesList).performItemClick(0);
		// Tapping a pad opens its key map with that pad's save id.
		assertEquals(saved[0].getSaveId(), shadowOf(devices.get()).getNextStartedActivity().getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, -1));
		devices.get().onContextItemSelected(TestUtil.contextItem(R.id.menu_gamepad_delete, devicesList, 0));
		assertEquals(0, GamePadDevice.loadPreferences(context).length);
	}

	/**
	 * Depth-first search that returns the first EditText found, or null if the tree has none.
	 */
	private static EditText findEditText(android.view.View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void detectIgnoresOtherDevicesAndBackCancels() {
		GamePadDevice device = new GamePadDevice(context);
		device.setName("Mine");
		device.setDeviceName("Test Pad");
		device.savePreferences(context);
		Intent intent = new Intent(context, GamePadKeyMapActivity.class).putExtra(GamePadKeyMapActivity.INTENT_SAVEID, device.getSaveId());
		GamePadKeyMapActivity keyMap = Robolectric.buildActivity(GamePadKeyMapActivity.class, intent).setup().get();
		ListView list = keyMap.findViewById(R.id.listView_keymap);

		shadowOf(list).performItemClick(2);
		Intent request = shadowOf(keyMap).getNextStartedActivityForResult().intent;
		// The request names the pad's device, and detection listens to that device only.
		assertEquals("Test Pad", request.getStringExtra("DeviceName"));
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, request).setup().get();
		// A key from the other pad is ignored and the screen stays open.
		detect.dispatchKeyEvent(key(otherPad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Z));
		assertFalse(detect.isFinishing());
		detect.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Z));
		assertEquals(KeyEvent.KEYCODE_BUTTON_Z, shadowOf(detect).getResultIntent().getIntExtra("KeyCode", 0));
		assertEquals("", shadowOf(detect).getResultIntent().getStringExtra("Descriptor"));

		detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, request).setup().get();
		// Back from the named pad cancels instead of being captured as a binding.
		detect.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detect).getResultCode());
	}

	/**
	 * Controller.getInstance returns the singleton whose mListener gets MOGA events; calling
	 * onKeyEvent on it stands in for a button press, and its effect lands after the main looper is
	 * idled.
	 */
	private static ControllerListener mogaListener() throws Exception {
		Field field = Controller.class.getDeclaredField("mListener");
		field.setAccessible(true);
		return (ControllerListener) field.get(Controller.getInstance(null));
	}

	@Test
	public void aMogaKeyIsDetectedWithTheModelName() throws Exception {
		// Position travels through the detect screen unchanged into its result.
		Intent request = new Intent(context, GamePadKeyDetectActivity.class).putExtra("Position", 3);
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, request).setup().get();
		mogaListener().onKeyEvent(new com.bda.controller.KeyEvent(1, KeyEvent.KEYCODE_BUTTON_A, com.bda.controller.KeyEvent.ACTION_DOWN));
		shadowOf(Looper.getMainLooper()).idle();
		Intent result = shadowOf(detect).getResultIntent();
		assertTrue(result.getBooleanExtra("Moga", false));
		assertEquals(MogaHelper.NAME_MOGA, result.getStringExtra("DeviceName"));
		assertEquals(3, result.getIntExtra("Position", -1));
	}

	@Test
	public void duringPlayKeysGiveTheMappedBits() throws Exception {
		GamePadDevice device = new GamePadDevice(context);
		device.setName("Mine");
		device.setDeviceName("Test Pad");
		device.getButtons().get(14).keyCode = KeyEvent.KEYCODE_BUTTON_L2; // QuickSave
		device.savePreferences(context);
		GamePadDevice moga = new GamePadDevice(context);
		moga.setName("Moga");
		moga.setDeviceName(MogaHelper.NAME_MOGA);
		moga.setMoga(true);
		// A second saved pad marked as MOGA, so MOGA input also maps to keys.
		moga.savePreferences(context);

		final List<Integer> messages = new ArrayList<Integer>();
		EmuKeyPad keyPad = new EmuKeyPad(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		keyPad.init(context);
		assertTrue(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
		// The same key from the unnamed pad is not handled and adds no bit.
		assertFalse(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, key(otherPad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
		assertEquals(EmuDef.KEY_B, keyPad.getKeyState());
		keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_B, key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		assertEquals(0, keyPad.getKeyState());

		keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
		int first = keyPad.getKeyState();
		int second = keyPad.getKeyState();
		// X holds turbo A by default, so two reads differ by exactly KEY_A.
		assertEquals(EmuDef.KEY_A, first ^ second);
		keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_X, key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));

		keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2, key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
		keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_L2, key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(messages.contains(EmuKeyPad.HANDLER_ID_QUICKSAVE));
		// A down and up on the quick-save key sends the message exactly once.
		assertEquals(1, messages.stream().filter(m -> m == EmuKeyPad.HANDLER_ID_QUICKSAVE).count());

		mogaListener().onKeyEvent(new com.bda.controller.KeyEvent(1, KeyEvent.KEYCODE_BUTTON_START, com.bda.controller.KeyEvent.ACTION_DOWN));
		shadowOf(Looper.getMainLooper()).idle();
		// MOGA Start reaches the key pad through the listener; the mask ignores any other bits.
		assertEquals(EmuDef.KEY_START, keyPad.getKeyState() & EmuDef.KEY_START);
		keyPad.onDestroy();
	}
}
