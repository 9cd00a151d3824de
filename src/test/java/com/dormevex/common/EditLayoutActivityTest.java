package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class EditLayoutActivityTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
	}

	private ActivityController<EditLayoutActivity> open(int orientation) {
		Intent intent = new Intent(context, EditLayoutActivity.class).putExtra("Orientation", orientation);
		return Robolectric.buildActivity(EditLayoutActivity.class, intent).setup();
	}

	private static View editView(EditLayoutActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The layout the game screen gets for a frame of this size. */
	private EmuLayout gameLayout(int width, int height) {
		EmuLayout layout = new EmuLayout(context, DefaultLayout.LAYOUT_ENABLE_LR);
		layout.init(context.getResources().getDisplayMetrics().density);
		layout.updateLayout(context, width, height);
		return layout;
	}

	private static void drag(View view, Rect from, int dx, int dy) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, from.centerX() + dx, from.centerY() + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, from.centerX() + dx, from.centerY() + dy, 0));
	}

	private static void chooseSize(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
	}

	@Test
	public void aMovedAndResizedItemIsSavedForThatOrientationOnly() {
		ActivityController<EditLayoutActivity> editor = open(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor.get().getRequestedOrientation());
		View view = editView(editor.get());
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(w > h);
		EmuLayout before = gameLayout(w, h);
		Rect a = new Rect(before.getItemRect(DefaultLayout.INDEX_BUTTON_A));
		int unit = before.getLayoutUnit();

		drag(view, a, -5 * unit, -3 * unit);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_size);
		chooseSize(4);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);
		assertTrue(editor.get().isFinishing());

		Rect expected = new Rect(a);
		expected.offset(-5 * unit, -3 * unit);
		Rect largest = DefaultLayout.getItemDefaultSize(DefaultLayout.INDEX_BUTTON_A, DefaultLayout.VPAD_SIZE_LARGEST,
				before.getDensity(), DefaultLayout.LAYOUT_ENABLE_LR);
		expected.right = expected.left + largest.width() - largest.width() % unit;
		expected.bottom = expected.top + largest.height() - largest.height() % unit;
		EmuLayout after = gameLayout(w, h);
		assertEquals(expected, after.getItemRect(DefaultLayout.INDEX_BUTTON_A));
		Rect ab = new Rect();
		DefaultLayout.getCustomABYB(after.getItemRect(DefaultLayout.INDEX_BUTTON_A), after.getItemRect(DefaultLayout.INDEX_BUTTON_B), ab);
		DefaultLayout.trim(ab, unit, DefaultLayout.INDEX_BUTTON_AB);
		assertEquals(ab, after.getItemRect(DefaultLayout.INDEX_BUTTON_AB));

		assertEquals(gameLayoutDefault(h, w).getItemRect(DefaultLayout.INDEX_BUTTON_A), gameLayout(h, w).getItemRect(DefaultLayout.INDEX_BUTTON_A));
	}

	private EmuLayout gameLayoutDefault(int width, int height) {
		EmuLayout layout = gameLayout(width, height);
		layout.restoreDefault(context, DefaultLayout.VPAD_SIZE_NORMAL);
		return layout;
	}

	@Test
	public void leavingWithoutSavingKeepsTheOldLayout() {
		ActivityController<EditLayoutActivity> editor = open(0);
		View view = editView(editor.get());
		Rect b = new Rect(gameLayout(view.getWidth(), view.getHeight()).getItemRect(DefaultLayout.INDEX_BUTTON_B));
		drag(view, b, -64, -64);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_cancel);
		assertTrue(editor.get().isFinishing());
		assertEquals(b, gameLayout(view.getWidth(), view.getHeight()).getItemRect(DefaultLayout.INDEX_BUTTON_B));
	}

	@Test
	public void restoreDefaultAndSwitchingQuickSaveOff() {
		ActivityController<EditLayoutActivity> editor = open(0);
		View view = editView(editor.get());
		int w = view.getWidth(), h = view.getHeight();
		Rect dpad = new Rect(gameLayout(w, h).getItemRect(DefaultLayout.INDEX_BUTTON_DPAD));
		drag(view, dpad, 48, -32);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);

		editor = open(0);
		assertNotEquals(dpad, gameLayout(w, h).getItemRect(DefaultLayout.INDEX_BUTTON_DPAD));
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_restore);
		chooseSize(2);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_quicksave);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_layout_save);
		EmuLayout game = gameLayout(w, h);
		assertEquals(dpad, game.getItemRect(DefaultLayout.INDEX_BUTTON_DPAD));
		assertFalse(game.isItemEnabled(DefaultLayout.INDEX_QUICK_SAVE));
		assertTrue(game.isItemEnabled(DefaultLayout.INDEX_QUICK_LOAD));
	}
}
