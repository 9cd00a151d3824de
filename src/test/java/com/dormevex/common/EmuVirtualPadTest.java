/*
 * Tests EmuView's virtual pad on a bare Activity with no engine: touches at the centers of
 * EmuLayout rectangles become key bits read through getKeyState, and function buttons are checked
 * by the message codes they send to a recording Handler. setUp builds the layout with L and R
 * enabled at density 1.5, and each test must call layOut with a screen size before touching.
 * MotionEvents are assembled pointer by pointer, so multi-finger presses and slides can be
 * replayed exactly. The tests cover both orientations, two fingers, slides, disabling the pad,
 * turbo and latched L and R.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dormevex.johngbalite.EmuDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuVirtualPadTest {
	private Activity host;
	private EmuLayout layout;
	private EmuView view;
	/**
	 * Message what codes in arrival order; the Handler posts to the main looper, so tests idle it
	 * before reading this list.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		FrameLayout frame = new FrameLayout(host);
		host.setContentView(frame);
		layout = new EmuLayout(host, DefaultLayout.LAYOUT_ENABLE_LR);
		layout.init(1.5f);
		// A Handler built with no looper binds to the current thread's looper, here the main
		// looper, so messages are seen only once it is idled.
		view = new EmuView(host, frame, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		}, layout, false);
		view.init(host);
	}

	/**
	 * The layout is recomputed for the new size first, and then the view takes its geometry from
	 * it.
	 */
	private void layOut(Context context, int width, int height) {
		layout.updateLayout(context, width, height);
		view.updateLayout();
	}

	private Rect rect(int item) {
		return layout.getItemRect(item);
	}

	/** A touch event; each point is {pointer id, x, y}. */
	private boolean touch(int action, int[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = points[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][1];
			coords[i].y = points[i][2];
		}
		// Times, meta and button state, device, edge flags, source and flags are all 0 and
		// precision is 1; only the action and the pointer ids and positions vary, and
		// onTouchEvent's return value is passed back.
		return view.onTouchEvent(MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private int[] at(int id, int item) {
		return new int[]{id, rect(item).centerX(), rect(item).centerY()};
	}

	/**
	 * The state is read between down and up, and the release must clear every bit, so a key that
	 * stays set fails here.
	 */
	private int pressAndRead(int item) {
		touch(MotionEvent.ACTION_DOWN, at(0, item));
		int state = view.getKeyState();
		touch(MotionEvent.ACTION_UP, at(0, item));
		assertEquals(0, view.getKeyState());
		return state;
	}

	private void checkButtons() {
		assertEquals(EmuDef.KEY_A, pressAndRead(DefaultLayout.INDEX_BUTTON_A));
		assertEquals(EmuDef.KEY_B, pressAndRead(DefaultLayout.INDEX_BUTTON_B));
		assertEquals(EmuDef.KEY_START, pressAndRead(DefaultLayout.INDEX_BUTTON_START));
		assertEquals(EmuDef.KEY_SELECT, pressAndRead(DefaultLayout.INDEX_BUTTON_SELECT));
		assertEquals(EmuDef.KEY_L, pressAndRead(DefaultLayout.INDEX_BUTTON_L));
		assertEquals(EmuDef.KEY_R, pressAndRead(DefaultLayout.INDEX_BUTTON_R));
		// A touch at the exact center of the d-pad gives no direction.
		assertEquals(0, pressAndRead(DefaultLayout.INDEX_BUTTON_DPAD));
		Rect dpad = rect(DefaultLayout.INDEX_BUTTON_DPAD);
		// r stays 4 px inside the pad's edge, e.g. 96 for a 200 px pad; the diagonals use half of
		// it, (48, -48), and must set two bits, with negative y meaning up.
		int r = dpad.width() / 2 - 4;
		int[][] directions = {{r, 0, EmuDef.KEY_RIGHT}, {0, -r, EmuDef.KEY_UP}, {-r, 0, EmuDef.KEY_LEFT}, {0, r, EmuDef.KEY_DOWN},
				{r / 2, -r / 2, EmuDef.KEY_RIGHT | EmuDef.KEY_UP}, {-r / 2, r / 2, EmuDef.KEY_LEFT | EmuDef.KEY_DOWN}};
		for (int[] d : directions) {
			touch(MotionEvent.ACTION_DOWN, new int[]{0, dpad.centerX() + d[0], dpad.centerY() + d[1]});
			assertEquals(d[2], view.getKeyState());
			// CANCEL clears the pointer wherever it is, so each direction starts from nothing.
			touch(MotionEvent.ACTION_CANCEL, new int[]{0, 0, 0});
		}
	}

	@Test
	public void touchesGiveKeyBitsInLandscapeAndPortrait() {
		layOut(host, 1280, 720);
		assertTrue(layout.isLandscape());
		checkButtons();
		layOut(host, 720, 1280);
		assertFalse(layout.isLandscape());
		checkButtons();
		// Masked with A|B so only the two bits the combined button must set are compared.
		assertEquals(EmuDef.KEY_A | EmuDef.KEY_B, pressAndRead(DefaultLayout.INDEX_BUTTON_AB) & (EmuDef.KEY_A | EmuDef.KEY_B));
	}

	@Test
	public void twoFingersAndSlides() {
		layOut(host, 1280, 720);
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_BUTTON_A));
		// The pointer index 1 is packed into the action bits, and both pointers are listed because
		// the event carries every pointer still down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				at(0, DefaultLayout.INDEX_BUTTON_A), at(1, DefaultLayout.INDEX_BUTTON_START));
		assertEquals(EmuDef.KEY_A | EmuDef.KEY_START, view.getKeyState());
		// POINTER_UP with no index bits refers to index 0, pointer id 0 on A, so only Start stays
		// held.
		touch(MotionEvent.ACTION_POINTER_UP, at(0, DefaultLayout.INDEX_BUTTON_A), at(1, DefaultLayout.INDEX_BUTTON_START));
		assertEquals(EmuDef.KEY_START, view.getKeyState());
		// Pointer 1 slides from Start to Select without lifting, and the held bit follows it.
		touch(MotionEvent.ACTION_MOVE, at(1, DefaultLayout.INDEX_BUTTON_SELECT));
		assertEquals(EmuDef.KEY_SELECT, view.getKeyState());
		// The bottom-left point (1, 719) is expected to hit no button, so sliding there releases
		// everything.
		touch(MotionEvent.ACTION_MOVE, new int[]{1, 1, 719});
		assertEquals(0, view.getKeyState());
	}

	@Test
	public void functionButtonsSendTheirMessageOncePerPress() {
		layOut(host, 1280, 720);
		// Quick save is pressed, held with a move on the same button, then slid onto quick load;
		// the expected list has each code once, so staying on a button does not resend and sliding
		// onto another fires it.
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_QUICK_SAVE));
		touch(MotionEvent.ACTION_MOVE, at(0, DefaultLayout.INDEX_QUICK_SAVE));
		touch(MotionEvent.ACTION_MOVE, at(0, DefaultLayout.INDEX_QUICK_LOAD));
		touch(MotionEvent.ACTION_UP, at(0, DefaultLayout.INDEX_QUICK_LOAD));
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_FAST_FORWARD));
		touch(MotionEvent.ACTION_UP, at(0, DefaultLayout.INDEX_FAST_FORWARD));
		assertEquals(0, view.getKeyState());
		// The menu button is a separate view, and its click is what sends SHOWMENU.
		view.getMenuButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(EmuKeyPad.HANDLER_ID_QUICKSAVE, EmuKeyPad.HANDLER_ID_QUICKLOAD,
				EmuKeyPad.HANDLER_ID_FASTFORWARD, EmuKeyPad.HANDLER_ID_SHOWMENU), messages);
		Rect menu = rect(DefaultLayout.INDEX_BUTTON_MENU);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getMenuButton().getLayoutParams();
		// The menu button is placed with margins taken from the layout's menu rectangle.
		assertEquals(menu.left, params.leftMargin);
		assertEquals(menu.width(), params.width);
	}

	@Test
	public void aDisabledPadGivesNothing() {
		layOut(host, 1280, 720);
		view.setVPadEnabled(false);
		// Disabled at the view, the pad declines the event and sets no bits.
		assertFalse(touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_BUTTON_A)));
		assertEquals(0, view.getKeyState());
		assertFalse(view.isVirtaulPadEnabled());
		view.setVPadEnabled(true);

		// Disabling in the layout is saved and then applied by layOut: the buttons give no bits,
		// yet quick save still sends its message.
		layout.setVPadEnabled(false);
		layout.saveLayout(host);
		layOut(host, 1280, 720);
		assertFalse(view.isVirtaulPadEnabled());
		assertEquals(0, pressAndRead(DefaultLayout.INDEX_BUTTON_A));
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_QUICK_SAVE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(EmuKeyPad.HANDLER_ID_QUICKSAVE), messages);
	}

	@Test
	public void turboAndLatchedLR() {
		layOut(host, 1280, 720);
		view.setTurbo(EmuDef.KEY_A);
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_BUTTON_A));
		// Turbo flips A on each read, so two reads XOR to exactly KEY_A, e.g. KEY_A then 0.
		assertEquals(EmuDef.KEY_A, view.getKeyState() ^ view.getKeyState());
		touch(MotionEvent.ACTION_UP, at(0, DefaultLayout.INDEX_BUTTON_A));

		// With toggle L/R on, one tap latches L after release and a second tap releases it.
		view.setEnableToggleLR(true);
		pressAndReadLatched(DefaultLayout.INDEX_BUTTON_L, EmuDef.KEY_L);
		touch(MotionEvent.ACTION_DOWN, at(0, DefaultLayout.INDEX_BUTTON_L));
		touch(MotionEvent.ACTION_UP, at(0, DefaultLayout.INDEX_BUTTON_L));
		assertEquals(0, view.getKeyState() & EmuDef.KEY_L);
	}

	private void pressAndReadLatched(int item, int bit) {
		touch(MotionEvent.ACTION_DOWN, at(0, item));
		touch(MotionEvent.ACTION_UP, at(0, item));
		assertEquals(bit, view.getKeyState() & bit);
	}
}
