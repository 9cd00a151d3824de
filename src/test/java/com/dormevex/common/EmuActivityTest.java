/*
 * Drives the emulator activity end to end under Robolectric: each test creates a 512-byte Game.gba
 * in a temporary roms folder, opens it from the ROM list through TestUtil, and checks what the
 * running engine leaves behind. Engine progress and cheats are read from private static fields of
 * EmuEngine by reflection. Which keys the engine sees is found by sampling pixels of the picture
 * it draws. The tests cover frame advance and the foreground notification, touch and gamepad
 * input, quick and auto save states, cheats, closing, screenshots, fast forward and reset, and
 * tearDown closes the ROM after every test.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private RomListActivity list;
	private String romPath;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The touchscreen feature is switched on before the list or any game screen is created, so
		// they see it from their first check onward.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		File roms = tmp.newFolder("roms");
		// The base name Game is what later checks expect in the notification text and in the
		// screenshot file name.
		romPath = TestUtil.makeFile(roms, "Game.gba", 512).getPath();
		list = TestUtil.startList(roms);
		new File(SaveFileName.getCheatFilePath(romPath)).delete(); // cheats an earlier test saved for Game.gba
	}

	@After
	public void tearDown() {
		TestUtil.closeRom();
	}

	/**
	 * Takes the first child of the first child of the content frame, so it relies on EmuView being
	 * the first view inside the root layout EmuActivity sets; reordering that layout breaks the
	 * cast.
	 */
	static EmuView findView(Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		return (EmuView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Reads with get(null), so only static fields of EmuEngine can be named; an instance field
	 * would throw NullPointerException.
	 */
	static Object engineField(String name) throws Exception {
		Field field = EmuEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Whether the engine's last picture shows key bit i held (its square is white). */
	private static boolean keyShown(EmuView view, int bit) {
		Bitmap bitmap = view.createScreenBitmap();
		// Key squares start 8 px in and sit 23 px apart, and the sample is taken 8 px into the
		// square on row 144; for bit 3 that is x = 8 + 69 + 8 = 85.
		return bitmap.getPixel(8 + bit * 23 + 8, 144) == 0xfff8fcf8;
	}

	private static void waitFrames(int frames) throws Exception {
		// The target is fixed from the counter before waiting, so the wait is relative: at a count
		// of 40, waitFrames(20) returns once the count reaches 60 or more.
		final int end = (Integer) engineField("sFrameCount") + frames;
		TestUtil.idleUntil(() -> (Integer) engineField("sFrameCount") >= end);
	}

	@Test
	public void openingARomRunsFramesAndTheNotificationNamesIt() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		EmuView view = findView(game.get());
		waitFrames(20);
		Bitmap first = view.createScreenBitmap();
		waitFrames(20);
		// Two snapshots 20 frames apart must differ, which shows frames are actually drawn and not
		// only counted.
		assertFalse(first.sameAs(view.createScreenBitmap()));

		// The test expects the notification text to be the ROM file name without its .gba
		// extension.
		ServiceController<EmuService> service = Robolectric.buildService(EmuService.class).create();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		game.pause();
	}

	@Test
	public void padTouchesAndGamepadKeysReachTheEngine() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		EmuView view = findView(game.get());
		// A second EmuLayout built with the same flag, density and view size yields the same
		// rectangles the view uses, so the center of A lands on the on-screen A button.
		EmuLayout layout = new EmuLayout(context, DefaultLayout.LAYOUT_ENABLE_LR);
		layout.init(context.getResources().getDisplayMetrics().density);
		layout.updateLayout(context, view.getWidth(), view.getHeight());
		Rect a = layout.getItemRect(DefaultLayout.INDEX_BUTTON_A);
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, a.exactCenterX(), a.exactCenterY(), 0));
		// Bit 0 is A; the test polls because the engine draws the new key state on a later frame.
		TestUtil.idleUntil(() -> keyShown(view, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, a.exactCenterX(), a.exactCenterY(), 0));
		TestUtil.idleUntil(() -> !keyShown(view, 0));

		InputDevice pad = TestUtil.inputDevice(context, 5, "Test Pad");
		GamePadDevice device = new GamePadDevice(context);
		device.setName("Pad");
		device.setDeviceName("Test Pad");
		device.savePreferences(context);
		// The pause and resume cycle comes after saving the pad, so the activity picks up the new
		// mapping when it resumes.
		game.pause().resume();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0, 0, pad.getId(), 0);
		assertTrue(game.get().dispatchKeyEvent(down));
		// With the default mapping, Start from the pad must show as bit 3.
		TestUtil.idleUntil(() -> keyShown(view, 3));
		game.pause();
	}

	/**
	 * Reads the first big-endian int of a state file, which these tests treat as the engine's
	 * frame count when the state was written.
	 */
	private static int savedFrame(String path) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		int frame = in.readInt();
		in.close();
		return frame;
	}

	@Test
	public void quickSaveThenQuickLoadBringsTheStateBack() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		waitFrames(5);
		shadowOf(game.get()).clickMenuItem(R.id.menu_emu_save_state);
		// The menu action runs through the main looper, so it is idled before the state file is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		int saved = savedFrame(SaveFileName.getSaveStatePath(romPath, 0));
		assertTrue(new File(SaveFileName.getSaveStateBitmapPath(romPath, 0)).exists());
		waitFrames(30);
		shadowOf(game.get()).clickMenuItem(R.id.menu_emu_load_state);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After 30 more frames the count is at least saved + 30; the load must pull it back under
		// saved + 20, e.g. saved 6 means at least 36 before loading and below 26 after.
		assertTrue((Integer) engineField("sFrameCount") < saved + 20);
		game.pause();
	}

	@Test
	public void pauseWritesTheAutoStateWhichTheListThenShows() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		waitFrames(5);
		game.pause().stop();
		// Pausing and stopping writes the auto state; at least 5 frames ran, so its stored count
		// is at least 5.
		assertTrue(savedFrame(SaveFileName.getAutoSaveStatePath(romPath)) >= 5);
		assertTrue(new File(SaveFileName.getAutoSaveBitmapPath(romPath)).exists());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> EmuService.ACTION_SYNC.equals(i.getAction())));
		// Handing RESULT_OK back to the list, as the closing game does, makes it refresh; its
		// first row then ends with Played today.
		shadowOf(list).receiveResult(new Intent(list, EmuActivity.class), Activity.RESULT_OK, null);
		assertTrue(TestUtil.rows((ListView) list.findViewById(R.id.listView_rom)).get(0).endsWith("Played today"));

		// Opening the game again starts from the auto state.
		game = TestUtil.openGame(list);
		// The count is read right after opening, before any wait, so a value of 5 or more comes
		// from the loaded auto state.
		assertTrue((Integer) engineField("sFrameCount") >= 5);
		game.pause();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEnabledCheatReachesTheEngineWhenTheGameResumes() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		shadowOf(game.get()).clickMenuItem(R.id.menu_emu_cheat);
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		// The game is paused while cheats are edited; pausing the cheat screen stores them, and
		// resuming the game loads them again.
		game.pause();
		ActivityController<CheatListActivity> cheats = Robolectric.buildActivity(CheatListActivity.class, intent).setup();
		CheatListActivityTest.addCheat(cheats.get(), "Money", "0123abcd");
		cheats.pause();
		game.resume();
		// The code typed in lower case arrives in the engine upper-cased.
		assertEquals("[0123ABCD]", ((List<String>) engineField("sCheats")).toString());
		game.pause();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void afterADeleteTheMarksFollowTheCheatsThatAreOn() throws Exception {
		ListView rows = list.findViewById(R.id.listView_rom);
		list.onContextItemSelected(TestUtil.contextItem(R.id.menu_romlistctx_cheat, rows, 0));
		ActivityController<CheatListActivity> cheats = Robolectric.buildActivity(CheatListActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ListView cheatRows = cheats.get().findViewById(R.id.listView_cheat);
		CheatListActivityTest.addCheat(cheats.get(), "Max Gold", "0123abcd");
		CheatListActivityTest.addCheat(cheats.get(), "Walk through walls", "4567ef01");
		shadowOf(cheatRows).performItemClick(1); // switched off
		// Deleting row 0 removes the enabled cheat; the disabled one moves up to position 0, so
		// its check mark must now be clear.
		cheats.get().onContextItemSelected(TestUtil.contextItem(R.id.menu_cheatlist_delete, cheatRows, 0));
		assertFalse(cheatRows.isItemChecked(0));
		cheats.get().onBackPressed();
		assertTrue(cheats.get().isFinishing());
		cheats.pause();
		TestUtil.openGame(list).pause();
		// The only cheat left is off, so the engine receives an empty list.
		assertEquals("[]", ((List<String>) engineField("sCheats")).toString());
	}

	@Test
	public void closeStopsTheServiceShowsTheInterstitialAndReturns() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		// Pending main-looper work from opening the game runs before Close is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(game.get()).clickMenuItem(R.id.menu_emu_close);
		assertTrue(game.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game.get()).getResultCode());
		// The interstitial is observed as a toast reading Test Ad.
		assertEquals("Test Ad", ShadowToast.getTextOfLatestToast());
		game.pause().stop().destroy();
		// The engine counts as closed only after the full pause, stop and destroy sequence.
		assertFalse(EmuEngine.isOpened());
		assertEquals(EmuService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void screenshotFastForwardAndResetFromTheGamepadAndMenu() throws Exception {
		// The pad is saved before the game opens, so no pause and resume cycle is needed for the
		// mapping to apply.
		InputDevice pad = TestUtil.inputDevice(context, 5, "Test Pad");
		GamePadDevice device = new GamePadDevice(context);
		device.setName("Pad");
		device.setDeviceName("Test Pad");
		device.getButtons().get(13).keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL; // ScreenShot
		device.getButtons().get(16).keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR; // FastForward
		device.savePreferences(context);
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		waitFrames(5);
		long now = SystemClock.uptimeMillis();
		game.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 0, pad.getId(), 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String shot = ShadowToast.getTextOfLatestToast();
		// The toast text is the path of the saved screenshot, which must sit under Pictures, be
		// named after the ROM and be non-empty.
		assertTrue(shot, shot.contains("/Pictures/Game_") && new File(shot).length() > 0);

		game.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBR, 0, 0, pad.getId(), 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Field frameSkip = EmuActivity.class.getDeclaredField("mFrameSkip");
		frameSkip.setAccessible(true);
		// The private FrameSkipHelper is read by reflection; fast forward must set its speed to
		// exactly 2.0.
		assertEquals(2.0f, ((FrameSkipHelper) frameSkip.get(game.get())).getSpeed(), 0);

		shadowOf(game.get()).clickMenuItem(R.id.menu_emu_reset);
		// Checked without idling the looper, so the reset has to take effect within the click and
		// bring the count back below 5.
		assertTrue((Integer) engineField("sFrameCount") < 5);
		game.pause();
	}
}
