/*
 * Robolectric tests that open the layout editor the way the settings screen does and compare what
 * it saves with the layout the game screen builds when the ROM is tapped in the list. The config
 * sets a 640x360dp landscape screen, and setUp reports a touchscreen, puts one ROM in a temporary
 * folder and starts the list on it. tearDown closes the ROM. Edits are made with synthetic touch
 * events on the editor view and with menu clicks, and the game's layout is read from EmuActivity's
 * private mLayout by reflection.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The editor opened from Settings, checked against the game opened from the ROM list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class EditLayoutActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private RomListActivity list;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		File roms = tmp.newFolder("roms");
		TestUtil.makeFile(roms, "Game.gba", 512);
		list = TestUtil.startList(roms);
	}

	@After
	public void tearDown() {
		TestUtil.closeRom();
	}

	/** Settings -> "Edit layout" (landscape or portrait entry). */
	private ActivityController<EditLayoutActivity> open(int key) {
		EmuPrefActivity settings = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		// The key is a string resource, so it is resolved before the lookup. The click starts the
		// editor, and the started Intent is then used to build it.
		Preference pref = settings.findPreference(settings.getString(key));
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return Robolectric.buildActivity(EditLayoutActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
	}

	private ActivityController<EditLayoutActivity> open() {
		return open(R.string.pref_key_input_edit_layout_landscape);
	}

	/** Taps the ROM in the list and returns the layout that the game screen then uses. */
	private EmuLayout game() throws Exception {
		ActivityController<EmuActivity> game = TestUtil.openGame(list);
		// mLayout is private, so it is read by reflection, and the game is shut down before the
		// layout is returned.
		Field field = EmuActivity.class.getDeclaredField("mLayout");
		field.setAccessible(true);
		EmuLayout layout = (EmuLayout) field.get(game.get());
		game.pause().stop().destroy();
		return layout;
	}

	private static void assertSameRects(EmuLayout expected, EmuLayout actual) {
		// Item names are the assertion message, so a failure names the button.
		for (int i = 0; i < DefaultLayout.MAX_RECT; i++) {
			assertEquals(DefaultLayout.ITEM_NAME[i], expected.getItemRect(i), actual.getItemRect(i));
		}
	}

	/** The layout the game screen gets for a frame of this size. */
	private EmuLayout gameLayout(int width, int height) {
		// A fresh layout on each call shows what is stored at that moment, which the save and
		// cancel checks rely on.
		EmuLayout layout = new EmuLayout(context, DefaultLayout.LAYOUT_ENABLE_LR);
		layout.init(context.getResources().getDisplayMetrics().density);
		layout.updateLayout(context, width, height);
		return layout;
	}

	private static View editView(EditLayoutActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void drag(View view, Rect from, int dx, int dy) {
		// Down at the centre, one move by the offset, then up: a single drag. With dx and dy both
		// 0 it is a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, from.centerX() + dx, from.centerY() + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, from.centerX() + dx, from.centerY() + dy, 0));
	}

	private static void chooseSize(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
	}

	@Test
	public void whatTheEditorSavesIsWhereTheGameShowsIt() throws Exception {
		EmuLayout before = game();
		ActivityController<EditLayoutActivity> editor = open();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor.get().getRequestedOrientation());
		// Saving without changes must give the same rects as before.
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);
		assertTrue(editor.get().isFinishing());
		assertSameRects(before, game());

		editor = open();
		View view = editView(editor.get());
		Rect a = new Rect(before.getItemRect(DefaultLayout.INDEX_BUTTON_A));
		int unit = before.getLayoutUnit();
		// Offsets are whole layout units. Example: with a unit of 8, the A button moves 40 left
		// and 24 up.
		drag(view, a, -5 * unit, -3 * unit);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_size);
		chooseSize(4);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);

		Rect expected = new Rect(a);
		expected.offset(-5 * unit, -3 * unit);
		Rect largest = DefaultLayout.getItemDefaultSize(DefaultLayout.INDEX_BUTTON_A, DefaultLayout.VPAD_SIZE_LARGEST,
				before.getDensity(), DefaultLayout.LAYOUT_ENABLE_LR);
		// The saved size is the largest default size cut down to a whole number of units. Example:
		// a width of 90 with a unit of 8 gives 88.
		expected.right = expected.left + largest.width() - largest.width() % unit;
		expected.bottom = expected.top + largest.height() - largest.height() % unit;
		EmuLayout after = game();
		assertEquals(expected, after.getItemRect(DefaultLayout.INDEX_BUTTON_A));
		Rect ab = new Rect();
		// The combined A+B rect is derived from A and B and trimmed to units, so it follows the
		// moved A button.
		DefaultLayout.getCustomABYB(after.getItemRect(DefaultLayout.INDEX_BUTTON_A), after.getItemRect(DefaultLayout.INDEX_BUTTON_B), ab);
		DefaultLayout.trim(ab, unit, DefaultLayout.INDEX_BUTTON_AB);
		assertEquals(ab, after.getItemRect(DefaultLayout.INDEX_BUTTON_AB));

		int w = view.getWidth(), h = view.getHeight();
		// With width and height swapped to a portrait shape, A still sits at its default, so the
		// landscape save left the portrait layout untouched.
		assertEquals(gameLayoutDefault(h, w).getItemRect(DefaultLayout.INDEX_BUTTON_A), gameLayout(h, w).getItemRect(DefaultLayout.INDEX_BUTTON_A));
	}

	private EmuLayout gameLayoutDefault(int width, int height) {
		EmuLayout layout = gameLayout(width, height);
		layout.restoreDefault(context, DefaultLayout.VPAD_SIZE_NORMAL);
		return layout;
	}

	@Test
	public void leavingWithoutSavingKeepsTheOldLayout() {
		ActivityController<EditLayoutActivity> editor = open();
		View view = editView(editor.get());
		Rect b = new Rect(gameLayout(view.getWidth(), view.getHeight()).getItemRect(DefaultLayout.INDEX_BUTTON_B));
		// B is dragged 64 pixels up and left, then the edit is cancelled, and the stored position
		// must be unchanged.
		drag(view, b, -64, -64);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_cancel);
		assertTrue(editor.get().isFinishing());
		assertEquals(b, gameLayout(view.getWidth(), view.getHeight()).getItemRect(DefaultLayout.INDEX_BUTTON_B));
	}

	@Test
	public void restoreDefaultAndSaveGivesTheGamesDefaultLayout() throws Exception {
		EmuLayout defaults = game();
		ActivityController<EditLayoutActivity> editor = open();
		drag(editView(editor.get()), defaults.getItemRect(DefaultLayout.INDEX_BUTTON_DPAD), 48, -32);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);
		// The moved D-pad must first reach the game, so the restore below has a change to undo.
		assertNotEquals(defaults.getItemRect(DefaultLayout.INDEX_BUTTON_DPAD), game().getItemRect(DefaultLayout.INDEX_BUTTON_DPAD));

		editor = open();
		// Restore with size row 2, toggle quick save, then save: quick save is off, quick load
		// stays on, and every rect equals the defaults read at the start.
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_restore);
		chooseSize(2);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_quicksave);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);
		EmuLayout game = game();
		assertFalse(game.isItemEnabled(DefaultLayout.INDEX_QUICK_SAVE));
		assertTrue(game.isItemEnabled(DefaultLayout.INDEX_QUICK_LOAD));
		assertSameRects(defaults, game);
	}

	@Test
	public void aTapOnTheMenuItemOpensTheOptionsMenu() throws Exception {
		Rect menu = game().getItemRect(DefaultLayout.INDEX_BUTTON_MENU);
		EditLayoutActivity editor = open().get();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		List<String> before = Arrays.asList(windows.getViewRootNames());
		// A zero-length drag on the menu item acts as a tap.
		drag(editView(editor), menu, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		String opened = "";
		// Windows opened by the tap are the roots that were not present before, and their texts
		// must include the save item.
		for (String name : windows.getViewRootNames()) {
			if (!before.contains(name)) opened += TestUtil.texts(windows.getRootView(name));
		}
		assertTrue(opened, opened.contains(editor.getString(R.string.menu_layout_save)));
	}
}
