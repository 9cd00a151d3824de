/*
 * updateLayout copies the enabled item rects from the shared EmuLayout and places the menu button
 * there. On every event, onTouchEvent matches each pointer to the first rect that contains it and
 * rebuilds the held key bits from scratch. onPress fires once, when a pointer arrives on an item.
 * getKeyState is read once per frame and adds the latched L/R bits and the blinking turbo bits.
 * initTex, drawTex and uninitTex take the GL context, and drawTex shows an item's pressed texture
 * while it is held, latched or, for fast forward, active.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The game's on-screen controls. Touches on the items that the layout enables give GBA key bits;
 * the function buttons send their handler message once per press. The menu button is a real view
 * on the parent frame; the other items are drawn with OpenGL ES textures over the game.
 */
public class EmuVirtualPad {
	private static final int PREF_VIBRATE_LENGTH = R.string.pref_key_input_vpad_vibrate_length;
	private static final int PREF_ANIMATION = R.string.pref_key_input_vpad_animation;
	private static final int DEF_VIBRATE_LENGTH = 0;
	private static final boolean DEF_ANIMATION = true;

	/** The items the pad reads, in the order a touch is matched: A and B before the A+B area. */
	private static final int[] ITEMS = {
		DefaultLayout.INDEX_BUTTON_DPAD, DefaultLayout.INDEX_BUTTON_A, DefaultLayout.INDEX_BUTTON_B,
		DefaultLayout.INDEX_BUTTON_AB, DefaultLayout.INDEX_BUTTON_START, DefaultLayout.INDEX_BUTTON_SELECT,
		DefaultLayout.INDEX_BUTTON_L, DefaultLayout.INDEX_BUTTON_R, DefaultLayout.INDEX_QUICK_SAVE,
		DefaultLayout.INDEX_QUICK_LOAD, DefaultLayout.INDEX_FAST_FORWARD,
	};
	/**
	 * IMAGES and IMAGES_PRESSED run parallel to ITEMS: each index picks one item's normal and
	 * pressed drawables.
	 */
	private static final int[] IMAGES = {
		R.drawable.vpad_dpad, R.drawable.vpad_a, R.drawable.vpad_b, R.drawable.vpad_ab, R.drawable.vpad_start,
		R.drawable.vpad_select, R.drawable.vpad_l, R.drawable.vpad_r, R.drawable.vpad_quicksave,
		R.drawable.vpad_quickload, R.drawable.vpad_fastforward,
	};
	private static final int[] IMAGES_PRESSED = {
		R.drawable.vpad_dpad_pressed, R.drawable.vpad_a_pressed, R.drawable.vpad_b_pressed,
		R.drawable.vpad_ab_pressed, R.drawable.vpad_start_pressed, R.drawable.vpad_select_pressed,
		R.drawable.vpad_l_pressed, R.drawable.vpad_r_pressed, R.drawable.vpad_quicksave_pressed,
		R.drawable.vpad_quickload_pressed, R.drawable.vpad_fastforward_pressed,
	};
	/** Direction bits for the eight 45 degree sectors, counter-clockwise from the right. */
	private static final int[] DPAD_BITS = {
		EmuDef.KEY_RIGHT, EmuDef.KEY_RIGHT | EmuDef.KEY_UP, EmuDef.KEY_UP, EmuDef.KEY_UP | EmuDef.KEY_LEFT,
		EmuDef.KEY_LEFT, EmuDef.KEY_LEFT | EmuDef.KEY_DOWN, EmuDef.KEY_DOWN, EmuDef.KEY_DOWN | EmuDef.KEY_RIGHT,
	};

	private Context mContext;
	private Handler mHandler;
	private FrameLayout mParentFrame;
	private EmuLayout mLayout;
	private ImageButton mMenuButton;
	private Vibrator mVibrator;

	private final Rect[] mRects = new Rect[ITEMS.length];
	/**
	 * Maps each pointer id to its index in ITEMS, for the pointers that were on an item at the
	 * last touch event; the whole map is replaced on each event.
	 */
	private SparseIntArray mPointerItems = new SparseIntArray();
	private volatile int mKeyState = 0;
	/**
	 * L and R bits toggled by presses in toggle mode; they stay held across touches until pressed
	 * again or reset.
	 */
	private volatile int mLatchedLR = 0;
	private volatile int mTurbo = 0;
	/**
	 * Flips on every getKeyState call, which makes the turbo bits blink.
	 */
	private boolean mTurboFlag = false;
	private boolean mEnabled = true;
	private boolean mToggleLR = false;
	private float mSpeed = 1.0f;
	private int mVibrateLength = DEF_VIBRATE_LENGTH;
	private boolean mAnimation = DEF_ANIMATION;

	private int[] mTextures = null;
	private int[] mTextureSizes = null;

	public EmuVirtualPad(Context context, Handler handler, FrameLayout parent, EmuLayout layout) {
		mContext = context;
		mHandler = handler;
		mParentFrame = parent;
		mLayout = layout;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mMenuButton = new ImageButton(context);
		mMenuButton.setImageResource(R.drawable.vpad_menu);
		mMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mMenuButton.setBackgroundColor(Color.TRANSPARENT);
		mMenuButton.setPadding(0, 0, 0, 0);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_SHOWMENU);
			}
		});
		// Has zero size until updateLayout gives it the menu rect's size and position.
		mParentFrame.addView(mMenuButton, new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP));
	}

	public void init(Context context) {
		mVibrateLength = EmuPreferences.getInt(context, PREF_VIBRATE_LENGTH, DEF_VIBRATE_LENGTH);
		mAnimation = EmuPreferences.getBoolean(context, PREF_ANIMATION, DEF_ANIMATION);
		reset();
	}

	public void uninit() {
		reset();
	}

	/**
	 * Drops all held and latched bits; init, uninit, setEnabled and updateLayout call it so that
	 * no key stays stuck.
	 */
	public synchronized void reset() {
		mPointerItems.clear();
		mKeyState = 0;
		mLatchedLR = 0;
		mTurboFlag = false;
	}

	/** The held bits; the turbo bits among them are on every other call. */
	public int getKeyState() {
		// With turbo on KEY_A and A held, successive calls return A, then no A, then A again; at
		// one call per frame, A toggles each frame.
		int ret = mKeyState | mLatchedLR;
		if (mTurboFlag) ret &= ~mTurbo;
		mTurboFlag = !mTurboFlag;
		return ret;
	}

	public synchronized void updateLayout() {
		for (int i = 0; i < ITEMS.length; i++) {
			Rect rect = mLayout.getItemRect(ITEMS[i]);
			// A copy, so the pad keeps these rects until the next updateLayout even if the
			// layout's rects are edited; hidden items become null and never match a touch.
			mRects[i] = (mLayout.isItemEnabled(ITEMS[i]) && rect != null && !rect.isEmpty()) ? new Rect(rect) : null;
		}
		Rect menu = mLayout.getItemRect(DefaultLayout.INDEX_BUTTON_MENU);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(menu.width(), menu.height(), Gravity.LEFT | Gravity.TOP);
		params.leftMargin = menu.left;
		params.topMargin = menu.top;
		mMenuButton.setLayoutParams(params);
		// The pointer map refers to the old rects, so the held keys are cleared.
		reset();
	}

	public void setTurbo(int turbo) { mTurbo = turbo; }

	/** The GBA has one player, so there is no second pad to switch. */
	public void setPad2Enabled(boolean enabled) {
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		reset();
	}

	/**
	 * Needs both this pad's own switch and the layout's vpad flag.
	 */
	public boolean isVirtaulPadEnabled() { return mEnabled && mLayout.isVpadEnabled(); }

	public void setEnableToggleLR(boolean enable) { mToggleLR = enable; }

	public void setSpeed(float speed) { mSpeed = speed; }

	public View getMenuButten() { return mMenuButton; }

	private int findItem(float x, float y) {
		for (int i = 0; i < ITEMS.length; i++) {
			// The first hit in ITEMS order wins, so A or B on its own takes a touch that also lies
			// inside the A+B area.
			if (mRects[i] != null && mRects[i].contains((int) x, (int) y)) return i;
		}
		return -1;
	}

	private int getDPadBits(Rect rect, float x, float y) {
		float dx = x - rect.exactCenterX();
		// Screen y grows downward, so dy is flipped to make up positive for atan2.
		float dy = rect.exactCenterY() - y;
		// Dead zone of a tenth of the shorter side: in a 200 by 160 rect, touches within 16 px of
		// the centre give no direction.
		if (Math.hypot(dx, dy) < Math.min(rect.width(), rect.height()) * 0.1f) return 0;
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		// Adding 360 makes the angle positive before it is rounded to the nearest sector. Straight
		// down is -90, and 270 / 45 = 6 gives KEY_DOWN. At 40 degrees, 400 / 45 = 8.9 rounds to 9,
		// and 9 % 8 = 1 gives RIGHT|UP.
		return DPAD_BITS[(int) Math.round((angle + 360) / 45) % 8];
	}

	private int getBits(int item, float x, float y) {
		switch (ITEMS[item]) {
		case DefaultLayout.INDEX_BUTTON_DPAD: return getDPadBits(mRects[item], x, y);
		case DefaultLayout.INDEX_BUTTON_A: return EmuDef.KEY_A;
		case DefaultLayout.INDEX_BUTTON_B: return EmuDef.KEY_B;
		case DefaultLayout.INDEX_BUTTON_AB: return EmuDef.KEY_A | EmuDef.KEY_B;
		case DefaultLayout.INDEX_BUTTON_START: return EmuDef.KEY_START;
		case DefaultLayout.INDEX_BUTTON_SELECT: return EmuDef.KEY_SELECT;
		// In toggle mode, L and R give no held bits; their state lives in mLatchedLR, which
		// onPress updates.
		case DefaultLayout.INDEX_BUTTON_L: return mToggleLR ? 0 : EmuDef.KEY_L;
		case DefaultLayout.INDEX_BUTTON_R: return mToggleLR ? 0 : EmuDef.KEY_R;
		default: return 0;
		}
	}

	/** A finger has come onto an item: vibrate, and act for the function and latched buttons. */
	private void onPress(int item) {
		// The stored length is in tens of milliseconds: a value of 3 vibrates for 30 ms, and 0
		// turns vibration off.
		if (mVibrateLength > 0 && mVibrator != null) mVibrator.vibrate(mVibrateLength * 10);
		switch (ITEMS[item]) {
		case DefaultLayout.INDEX_QUICK_SAVE: mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_QUICKSAVE); break;
		case DefaultLayout.INDEX_QUICK_LOAD: mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_QUICKLOAD); break;
		case DefaultLayout.INDEX_FAST_FORWARD: mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_FASTFORWARD); break;
		case DefaultLayout.INDEX_BUTTON_L: if (mToggleLR) mLatchedLR ^= EmuDef.KEY_L; break;
		case DefaultLayout.INDEX_BUTTON_R: if (mToggleLR) mLatchedLR ^= EmuDef.KEY_R; break;
		}
	}

	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (!mEnabled) return false;
		int action = event.getActionMasked();
		// A lifting pointer is still present in the event, so it is skipped by its index and its
		// item is released now.
		int upIndex = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		SparseIntArray items = new SparseIntArray();
		int keyState = 0;
		// ACTION_CANCEL leaves both the map and the key bits empty, which releases everything.
		if (action != MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (i == upIndex) continue;
				int id = event.getPointerId(i);
				int item = findItem(event.getX(i), event.getY(i));
				if (item < 0) continue;
				// A press fires only when a pointer newly lands on an item or slides onto a
				// different one, so a held function button sends its message once.
				if (mPointerItems.get(id, -1) != item) onPress(item);
				items.put(id, item);
				// The bits of all pointers are ORed, so fingers on A and on the pad combine; the
				// direction comes from the current position, so sliding around the pad changes it.
				keyState |= getBits(item, event.getX(i), event.getY(i));
			}
		}
		mPointerItems = items;
		mKeyState = keyState;
		return true;
	}

	private synchronized boolean isPressed(int item) {
		int index = ITEMS[item];
		// Fast forward shows as pressed while the speed is above 1, and L or R while latched,
		// whatever the fingers are doing.
		if (index == DefaultLayout.INDEX_FAST_FORWARD && mSpeed > 1.0f) return true;
		if (index == DefaultLayout.INDEX_BUTTON_L && (mLatchedLR & EmuDef.KEY_L) != 0) return true;
		if (index == DefaultLayout.INDEX_BUTTON_R && (mLatchedLR & EmuDef.KEY_R) != 0) return true;
		// item is an index into ITEMS, the same kind of value the pointer map holds.
		return mPointerItems.indexOfValue(item) >= 0;
	}

	public void initTex(GL10 gl) {
		// Two textures per item, the even one for the normal image and the odd one for the pressed
		// image; two sizes per texture, width then height.
		mTextures = new int[ITEMS.length * 2];
		mTextureSizes = new int[ITEMS.length * 4];
		gl.glGenTextures(mTextures.length, mTextures, 0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding without scaling keeps each texture at the drawable's own pixel size.
		options.inScaled = false;
		for (int i = 0; i < mTextures.length; i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					(i % 2 == 0) ? IMAGES[i / 2] : IMAGES_PRESSED[i / 2], options);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			mTextureSizes[i * 2] = bitmap.getWidth();
			mTextureSizes[i * 2 + 1] = bitmap.getHeight();
			// The pixels are in GL once texImage2D returns, so the bitmap is freed at once.
			bitmap.recycle();
		}
	}

	public void uninitTex(GL10 gl) {
		if (mTextures != null) {
			gl.glDeleteTextures(mTextures.length, mTextures, 0);
			// Setting this to null also makes drawTex do nothing until initTex runs again.
			mTextures = null;
		}
	}

	public void drawTex(GL10 gl) {
		if (mTextures == null || !mEnabled) return;
		gl.glEnable(GL10.GL_BLEND);
		// GL's origin is at the bottom-left, so each rect's bottom is measured up from the frame's
		// height.
		int height = mParentFrame.getHeight();
		for (int i = 0; i < ITEMS.length; i++) {
			Rect rect = mRects[i];
			if (rect == null) continue;
			// Without animation, the normal texture is always drawn.
			int tex = i * 2 + ((mAnimation && isPressed(i)) ? 1 : 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[tex]);
			int w = mTextureSizes[tex * 2];
			int h = mTextureSizes[tex * 2 + 1];
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, h, w, -h}, 0);
			((GL11Ext) gl).glDrawTexiOES(rect.left, height - rect.bottom, 0, rect.width(), rect.height());
		}
		gl.glDisable(GL10.GL_BLEND);
	}
}
