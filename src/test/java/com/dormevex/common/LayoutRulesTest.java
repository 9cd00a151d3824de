/*
 * Robolectric tests for the rules DefaultLayout uses to place the on-screen pad, and for how
 * LayoutPreferences stores a layout for each orientation. The defaults helper builds every rect
 * for a screen with one fixed set of options that includes LAYOUT_ENABLE_LR. The first test checks
 * that the items fit on screen, snap to a grid, grow with pad size and keep the game frame's 240
 * by 160 shape. Other tests call trim, reviseRect, getCustomABYB, reviseWidth and reviseHeight
 * directly on hand-built rects with expected results. The last test saves landscape settings,
 * damages one saved entry and checks that load applies only complete entries.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {
	/**
	 * These are the pad buttons every default layout must place on screen; X, Menu and the game
	 * frame are checked separately.
	 */
	private static final int[] PAD_ITEMS = {
		DefaultLayout.INDEX_BUTTON_DPAD, DefaultLayout.INDEX_BUTTON_A, DefaultLayout.INDEX_BUTTON_B,
		DefaultLayout.INDEX_BUTTON_START, DefaultLayout.INDEX_BUTTON_SELECT, DefaultLayout.INDEX_BUTTON_L,
		DefaultLayout.INDEX_BUTTON_R,
	};

	private static Rect[] defaults(int width, int height, int padSize) {
		// The array is sized MAX_RECT and filled by getDefaultLayout, with slots indexed by the
		// INDEX_ constants.
		Rect[] rects = new Rect[DefaultLayout.MAX_RECT];
		DefaultLayout.getDefaultLayout(rects, width, height, 2.0f, DefaultLayout.FRAME_SCALE_AUTO,
				DefaultLayout.ASPECT_RATIO_DEF, padSize, DefaultLayout.LAYOUT_ENABLE_LR);
		return rects;
	}

	@Test
	public void defaultLayoutsFitTheScreenInBothOrientationsAndEverySize() {
		int[][] screens = {{1920, 1080}, {1080, 1920}};
		for (int[] screen : screens) {
			Rect bounds = new Rect(0, 0, screen[0], screen[1]);
			int previousDpad = 0;
			// Every pad size from smallest to largest is tried on both a landscape and a portrait
			// screen.
			for (int size = DefaultLayout.VPAD_SIZE_SMALLEST; size <= DefaultLayout.VPAD_SIZE_LARGEST; size++) {
				Rect[] rects = defaults(screen[0], screen[1], size);
				for (int item : PAD_ITEMS) {
					// Each pad item must be non-empty and lie fully inside the screen; the failure
					// message names the item and the size.
					assertTrue(item + " at " + size, bounds.contains(rects[item]) && !rects[item].isEmpty());
					// Left edges sit on a 16-pixel grid.
					assertEquals(0, rects[item].left % 16);
				}
				// The D-pad must get strictly wider with each larger pad size.
				assertTrue(rects[DefaultLayout.INDEX_BUTTON_DPAD].width() > previousDpad);
				previousDpad = rects[DefaultLayout.INDEX_BUTTON_DPAD].width();
				assertFalse(Rect.intersects(rects[DefaultLayout.INDEX_BUTTON_A], rects[DefaultLayout.INDEX_BUTTON_DPAD]));
				// With these options X gets an empty rect, and Menu sits flush with the right edge
				// of the screen.
				assertTrue(rects[DefaultLayout.INDEX_BUTTON_X].isEmpty());
				assertEquals(screen[0], rects[DefaultLayout.INDEX_BUTTON_MENU].right);
			}
			Rect frame = defaults(screen[0], screen[1], 0)[DefaultLayout.INDEX_GAME_FRAME];
			// Cross-multiplying checks the 240 by 160 shape without division: a frame 1080 wide
			// must be 720 high, since 240 × 720 = 160 × 1080.
			assertEquals(240 * frame.height(), 160 * frame.width());
		}
		Rect[] portrait = defaults(1080, 1920, 0);
		// In portrait the game frame fills the full width and ends above the L button.
		assertTrue(portrait[DefaultLayout.INDEX_GAME_FRAME].bottom <= portrait[DefaultLayout.INDEX_BUTTON_L].top);
		assertEquals(1080, portrait[DefaultLayout.INDEX_GAME_FRAME].width());
	}

	@Test
	public void trimSnapsAndReviseKeepsItemsOnScreen() {
		Rect rect = new Rect(20, 28, 95, 100);
		// For A the corner snaps to the nearest grid point, 20 to 16 and 28 to 32, and both the 75
		// width and the 72 height drop to 64.
		DefaultLayout.trim(rect, 16, DefaultLayout.INDEX_BUTTON_A);
		assertEquals(new Rect(16, 32, 80, 96), rect);
		rect = new Rect(20, 28, 95, 100);
		// Start is only moved, by -4 and +4, and keeps its 75 by 72 size.
		DefaultLayout.trim(rect, 16, DefaultLayout.INDEX_BUTTON_START);
		assertEquals(new Rect(16, 32, 91, 104), rect);
		rect = new Rect(20, 28, 95, 100);
		// The game frame is left as it was.
		DefaultLayout.trim(rect, 16, DefaultLayout.INDEX_GAME_FRAME);
		assertEquals(new Rect(20, 28, 95, 100), rect);

		rect = new Rect(900, -20, 1100, 80);
		// reviseRect moves a rect that crosses an edge back onto a 1000 by 500 screen without
		// resizing it: the right edge goes from 1100 to 1000 and the top from -20 to 0.
		DefaultLayout.reviseRect(1000, 500, rect);
		assertEquals(new Rect(800, 0, 1000, 100), rect);
		rect = new Rect(100, 100, 1300, 200);
		// A rect wider than the screen is pushed to left 0 and keeps its 1200 width, so its right
		// edge stays past 1000.
		DefaultLayout.reviseRect(1000, 500, rect);
		assertEquals(new Rect(0, 100, 1200, 200), rect);

		Rect ab = new Rect();
		// getCustomABYB makes one rect of the same width midway between the two: tops 100 and 200
		// give a top of 150, and the 72 height is kept.
		DefaultLayout.getCustomABYB(new Rect(100, 100, 172, 172), new Rect(100, 200, 172, 272), ab);
		assertEquals(new Rect(100, 150, 172, 222), ab);
		// An empty first rect gives an empty result.
		DefaultLayout.getCustomABYB(new Rect(), new Rect(100, 200, 172, 272), ab);
		assertTrue(ab.isEmpty());
	}

	@Test
	public void reviseWidthAndHeightMoveTheGroupForAnotherScreenSize() {
		Rect[] rects = new Rect[DefaultLayout.MAX_RECT];
		// Every slot holds an empty rect, and only the three set below are placed.
		for (int i = 0; i < rects.length; i++) rects[i] = new Rect();
		rects[DefaultLayout.INDEX_BUTTON_DPAD] = new Rect(16, 600, 216, 800);
		rects[DefaultLayout.INDEX_BUTTON_A] = new Rect(1700, 600, 1900, 800);
		rects[DefaultLayout.INDEX_BUTTON_MENU] = new Rect(1840, 0, 1920, 80);
		DefaultLayout.reviseWidth(1280, 1920, 16, rects);
		// Going from 1920 to 1280 wide moves A left by the 640-pixel difference, from 1700 to
		// 1060.
		assertEquals(new Rect(1060, 600, 1260, 800), rects[DefaultLayout.INDEX_BUTTON_A]);
		assertEquals(16, rects[DefaultLayout.INDEX_BUTTON_DPAD].left);
		// The D-pad on the left and Menu keep their left edges.
		assertEquals(1840, rects[DefaultLayout.INDEX_BUTTON_MENU].left);
		DefaultLayout.reviseHeight(720, 1080, 16, rects);
		// Going from 1080 to 720 high moves the D-pad up by the 360-pixel difference, written as
		// 80 plus 280.
		assertEquals(new Rect(16, 600 - 80 - 280, 216, 800 - 80 - 280), rects[DefaultLayout.INDEX_BUTTON_DPAD]);
	}

	@Test
	public void layoutPreferencesKeepOnlyWholeEntriesPerOrientation() {
		Context context = RuntimeEnvironment.getApplication();
		LayoutPreferences.LayoutSettings saved = new LayoutPreferences.LayoutSettings();
		saved.width = 800;
		saved.quickLoadEnabled = false;
		saved.rects = new Rect[]{new Rect(1, 2, 3, 4), new Rect(), new Rect(5, 6, 7, 8)};
		// Passing true saves the landscape settings to their own preference file, with numbered
		// keys such as type2 and bottom2.
		LayoutPreferences.save(context, true, saved);
		SharedPreferences file = context.getSharedPreferences("layout_default_landscape", Context.MODE_PRIVATE);
		// Each saved rect also records its item type, here button_b for slot 2.
		assertEquals("button_b", file.getString("type2", null));
		// Removing one coordinate leaves entry 2 incomplete.
		file.edit().remove("bottom2").commit();

		LayoutPreferences.LayoutSettings loaded = new LayoutPreferences.LayoutSettings();
		// Preset rects show which slots load overwrites; slot 3 was never saved and stays null.
		loaded.rects = new Rect[]{new Rect(0, 0, 9, 9), new Rect(0, 0, 9, 9), new Rect(0, 0, 9, 9), null};
		LayoutPreferences.load(context, true, loaded);
		assertEquals(800, loaded.width);
		assertFalse(loaded.quickLoadEnabled);
		assertEquals(new Rect(1, 2, 3, 4), loaded.rects[0]);
		// A rect saved empty does not replace the preset.
		assertEquals(new Rect(0, 0, 9, 9), loaded.rects[1]);
		// Slot 2 lost its bottom key, so the whole entry is skipped instead of being partly
		// applied.
		assertEquals(new Rect(0, 0, 9, 9), loaded.rects[2]);
		assertNull(loaded.rects[3]);

		LayoutPreferences.LayoutSettings portrait = new LayoutPreferences.LayoutSettings();
		portrait.rects = new Rect[]{new Rect(0, 0, 9, 9)};
		// Nothing was saved for portrait: width stays 0, the rect is untouched and screenScale
		// reads -1.
		LayoutPreferences.load(context, false, portrait);
		assertEquals(0, portrait.width);
		assertEquals(new Rect(0, 0, 9, 9), portrait.rects[0]);
		assertEquals(-1f, portrait.screenScale, 0);
	}
}
