/*
 * Draws the emulator's RGB565 frame buffer as an OpenGL ES 1.x texture and hosts the virtual pad
 * in the same parent frame. A caller fills the buffer from getTexBuf and calls requestDrawFrame,
 * which records the frame size, asks for a render and waits up to 100 ms. On the GL thread,
 * renderFrame uploads the buffer with glTexSubImage2D, draws it with glDrawTexiOES into the
 * rectangle set by updateLayout, and calls notifyAll to wake the waiter; both methods synchronize
 * on the view. The texture is created when the surface is created, with power-of-two dimensions,
 * and the smoothing preference chooses nearest or linear filtering.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EmuView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Stored smoothing values: AUTO chooses the filter from the scale factor, and OFF and ON force
	 * nearest and linear.
	 */
	private static final int SMOOTHING_AUTO = -1;
	private static final int SMOOTHING_OFF = 0;
	private static final int SMOOTHING_ON = 1;
	public static final int PREF_SMOOTHING = R.string.pref_key_graphics_smoothing2;
	private static final int DEF_SMOOTHING = SMOOTHING_AUTO;

	private FrameLayout mParentFrame = null;

	private Handler mHandler = null;

	private EmuVirtualPad mVPad = null;
	private EmuLayout mLayout = null;
	private Rect mRectDst = null;

	private int mSmoothing = DEF_SMOOTHING;

	private int mTexWidth = 0;
	private int mTexHeight = 0;
	private ByteBuffer mTexBuf = null;
	private ByteBuffer mTexInitBuf = null;

	private int mTextureId = 0;

	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;

	private int mDrawTexX = 0;
	private int mDrawTexY = 0;
	private int mDrawTexWidth = 0;
	private int mDrawTexHeight = 0;

	private boolean mFixedPitch = false;
	private int mMaxBitmapWidth = 0;
	private int mMaxBitmapHeight = 0;
	private int mRenderWidth = 0;
	private int mRenderHeight = 0;

	private boolean mUpdateSmoothing = false;

	public EmuView(Context context, FrameLayout parent, Handler updateHandler, EmuLayout layout, boolean fixedPitch) {
		super(context);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		// ピッチ固定
		mFixedPitch = fixedPitch;

		mLayout = layout;

		// The bitmap size at index 0 is taken as the largest frame size and sizes both buffers.
		mMaxBitmapWidth = EmuEngine.getBitmapWidth(0);
		mMaxBitmapHeight = EmuEngine.getBitmapHeight(0);

		mTexWidth = 2;
		// Rounds up to a power of two with a minimum of 2: for example 240 becomes 256, and 160
		// also becomes 256, since 128 is too small.
		while (mMaxBitmapWidth > mTexWidth) {
			mTexWidth *= 2;
		}
		mTexHeight = 2;
		while (mMaxBitmapHeight > mTexHeight) {
			mTexHeight *= 2;
		}

		// Two bytes per RGB565 pixel, enough for one maximum-size frame with rows packed and no
		// padding.
		mTexBuf = ByteBuffer.allocateDirect(mMaxBitmapWidth * mMaxBitmapHeight * 2);
		mTexBuf.order(ByteOrder.nativeOrder());

		// Used only to allocate texture storage in initTex; direct buffers start zeroed, so the
		// texture starts black.
		mTexInitBuf = ByteBuffer.allocateDirect(mTexWidth * mTexHeight * 2);
		mTexInitBuf.order(ByteOrder.nativeOrder());

		// 更新通知クラス
		mHandler = updateHandler;

		mParentFrame = parent;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		mParentFrame.addView(this, params);

		mVPad = new EmuVirtualPad(context, mHandler, mParentFrame, layout);
	}

	// 初期化
	public void init(Context ctx) {
		mVPad.init(ctx);
		loadPreferences(ctx);

		// While mRectDst is null, renderFrame skips the game frame until updateLayout sets it.
		mRectDst = null;
		mBitmapWidth = EmuEngine.getBitmapWidth(0);
		mBitmapHeight = EmuEngine.getBitmapHeight(0);
	}

	// 終了処理
	public void uninit() {
		mVPad.uninit();
	}

	public void reset() {
		// clear only resets position and limit; the pixel bytes are kept.
		mTexBuf.clear();
		mVPad.reset();
	}

	// フレームバッファを Bitmap に変換
	public Bitmap createScreenBitmap() {
		Bitmap bitmap;

		// Uses the size of the last rendered frame, so this returns null before any size is known.
		int width = mBitmapWidth;
		int height = mBitmapHeight;
		if ((width == 0) || (height == 0)) {
			bitmap = null;
		}
		else {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			EmuEngine.convertTexBufToBitmap(mTexBuf, bitmap);
			EmuEngine.getBitmapWidth(0);
			EmuEngine.getBitmapHeight(0);
		}

		return bitmap;
	}

	// テクスチャバッファ取得
	public ByteBuffer getTexBuf() {
		return mTexBuf;
	}

	// 描画を要求し、描画完了を最大100ms待つ
	public synchronized void requestDrawFrame() {
		// Read on the caller's thread and applied by renderFrame on the GL thread.
		mRenderWidth = EmuEngine.getBitmapWidth(0);
		mRenderHeight = EmuEngine.getBitmapHeight(0);
		requestRender();
		try {
			// wait releases the monitor so the synchronized renderFrame can run, and it returns on
			// notifyAll or after 100 ms, whichever comes first; interrupts are swallowed.
			wait(100);
		}
		catch (Exception e) {
		}
	}

	// キー情報を取得
	public int getKeyState() {
		return mVPad.getKeyState();
	}

	// レイアウトの更新
	public void updateLayout() {
		mRectDst = mLayout.getItemRect(EmuLayout.INDEX_GAME_FRAME);
		mDrawTexX = mRectDst.left;
		// Draw-texture coordinates start at the bottom left, so y is flipped: with a parent 1000
		// high and a rect at top 100 with height 300, y is 600.
		mDrawTexY = mParentFrame.getHeight() - mRectDst.top - mRectDst.height();
		mDrawTexWidth = mRectDst.width();
		mDrawTexHeight = mRectDst.height();

		// The scale may have changed, so the next frame re-evaluates filtering.
		mUpdateSmoothing = true;

		mVPad.updateLayout();
		setFocusableInTouchMode(true);
		requestFocus();
	}

	// Preference読み出し
	public void loadPreferences(Context ctx) {
		mSmoothing = EmuPreferences.getInt(ctx, PREF_SMOOTHING, DEF_SMOOTHING);
	}

	public static void setDefaultPreferences(Context ctx) {
		EmuPreferences.setDefInt(ctx, PREF_SMOOTHING, SMOOTHING_AUTO);
	}

	// ターボ設定
	public void setTurbo(int isTurbo) {
		mVPad.setTurbo(isTurbo);
	}

	// パッド2有効可否設定
	public void setPad2Enabled(boolean enabled) {
		mVPad.setPad2Enabled(enabled);
	}

	// バーチャルパッド有効可否設定
	public void setVPadEnabled(boolean enabled) {
		mVPad.setEnabled(enabled);
	}

	// タッチイベント
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mVPad.onTouchEvent(event);
	}

	// OpenGL ES のパラメータ設定
	private void setGLParam(GL10 gl) {
		// ブレンド設定
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// 品質の設定
		gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		// POINT_SMOOTH_HINTはAntiAliasing
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST);

		// 背景色
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// 非表示部分の描画を省略する機能（使用しない）
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// ブレンディング（使用しない）
		gl.glDisable(GL10.GL_BLEND);

		// ディザリング（使用しない）
		gl.glDisable(GL10.GL_DITHER);

		// ライティング機能（使用しない）
		gl.glDisable(GL10.GL_LIGHTING);

		// フォグ機能（使用しない）
		gl.glDisable(GL10.GL_FOG);

		// フラットシェーディング設定
		gl.glShadeModel(GL10.GL_FLAT);

		// 表面の向き（反時計回り）
		gl.glFrontFace(GL10.GL_CCW);
	}

	// テクスチャの初期化
	private void initTex(GL10 gl) {
		// Creates the texture only once per id; onSurfaceCreated calls uninitTex first, which
		// resets the id so a new surface gets a new texture.
		if (mTextureId == 0) {
			gl.glEnable(GL10.GL_TEXTURE_2D);

			int texId[] = new int[1];
			gl.glGenTextures(1, texId, 0);
			mTextureId = texId[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);

			// ラッピングの設定
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// 描画モード設定
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

			// テクスチャの定義
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTexWidth, mTexHeight, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mTexInitBuf);

			// レンダリング範囲の設定
			updateCropRect(gl);

			// スムージングの設定
			updateSmoothing(gl);

			// バーチャルパッドのテクスチャ初期化
			mVPad.initTex(gl);
		}
	}

	// テクスチャの終了処理
	private void uninitTex(GL10 gl) {
		mVPad.uninitTex(gl);

		if (mTextureId != 0) {
			gl.glDisable(GL10.GL_TEXTURE_2D);

			int texId[] = new int[1];
			texId[0] = mTextureId;
			gl.glDeleteTextures(1, texId, 0);
			mTextureId = 0;
		}
	}

	// レンダリング範囲の更新
	private void updateCropRect(GL10 gl) {
		// The origin at the bitmap height with a negative height flips the frame vertically: a
		// 240x160 frame gives {0, 160, 240, -160}.
		int cropRect[] = new int[4];
		cropRect[0] = 0;
		cropRect[1] = mBitmapHeight;
		cropRect[2] = mBitmapWidth;
		cropRect[3] = -mBitmapHeight;
		// The crop rect is a parameter of the OES draw-texture extension and needs the GL11
		// interface.
		GL11 gl11 = (GL11)gl;
		gl11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
	}

	// スムージング機能の更新
	private void updateSmoothing(GL10 gl) {
		// While the size is unknown, mUpdateSmoothing stays true, so the next frame tries again.
		if ((mBitmapWidth != 0) && (mBitmapHeight != 0)) {
			float param;
			switch (mSmoothing) {
			case SMOOTHING_AUTO:
				// For example, a 240x160 frame drawn at 480x320 is an exact 2x scale and gets
				// nearest filtering, while 500x320 gets linear.
				if ((mDrawTexWidth % mBitmapWidth == 0) && (mDrawTexHeight % mBitmapHeight == 0)) {
					param = GL10.GL_NEAREST;
				}
				else {
					param = GL10.GL_LINEAR;
				}
				break;
			case SMOOTHING_OFF:
				param = GL10.GL_NEAREST;
				break;
			// Unknown stored values fall through to linear filtering.
			default:
			case SMOOTHING_ON:
				param = GL10.GL_LINEAR;
				break;
			}
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, param);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, param);

			mUpdateSmoothing = false;
		}
	}

	/**
	 * Synchronized so it pairs with the wait in requestDrawFrame.
	 */
	private synchronized void renderFrame(GL10 gl) {
		// レイアウトが初期化されていない
		if ((mLayout.getWidth() == 0) || (mLayout.getHeight() == 0)) return;

		try {
			// カラーバッファをクリア
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			if (mRectDst != null) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);

				// バッファのサイズを変更する場合
				if (mBitmapWidth != mRenderWidth || mBitmapHeight != mRenderHeight) {
					mBitmapWidth = mRenderWidth;
					mBitmapHeight = mRenderHeight;
					updateCropRect(gl);
					mUpdateSmoothing = true;
				}

				if (mUpdateSmoothing) updateSmoothing(gl);

				// 画面を描画
				if (mFixedPitch) {
					// ＊最大サイズのバッファをそのまま使う
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mMaxBitmapWidth, mMaxBitmapHeight, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mTexBuf);
				}
				else {
					// Without fixed pitch, only the current frame size is uploaded, so the
					// buffer's rows must be packed at the current width; with fixed pitch the
					// whole maximum area is uploaded, with rows at the maximum width.
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mBitmapWidth, mBitmapHeight, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mTexBuf);
				}
				((GL11Ext) gl).glDrawTexiOES(mDrawTexX, mDrawTexY, 0, mDrawTexWidth, mDrawTexHeight);
			}

			mVPad.drawTex(gl);
			// Wakes requestDrawFrame; if an exception is thrown first, the waiter returns only
			// when its 100 ms timeout ends.
			notifyAll();
		}
		catch (Exception e) {
		}
	}

	public View getMenuButton() {
		return mVPad.getMenuButten();
	}
	public boolean isVirtaulPadEnabled() { return mVPad.isVirtaulPadEnabled(); }
	public void setEnableToggleLR(boolean enableToggleLR) {
		mVPad.setEnableToggleLR(enableToggleLR);
	}

	public void setSpeed(float speed) {
		mVPad.setSpeed(speed);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		setGLParam(gl);
		// A new surface means a new GL context, so the texture state is reset and rebuilt.
		uninitTex(gl);
		initTex(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		mHandler.sendEmptyMessage(2);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderFrame(gl);
	}
}
