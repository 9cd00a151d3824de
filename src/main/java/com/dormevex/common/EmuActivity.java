/*
 * onCreate builds the game screen: a FrameLayout holding the EmuView, the frame-skip views and the
 * optional clock and battery views, plus the key pad, the audio and an EmuThread, and it then
 * restores the auto-save state. onResume sets these parts up from the preferences, lays them out
 * and starts the thread. The thread calls emulateFrame to run one engine frame with the combined
 * key state and the buffers that the frame skip allows. onPause stops the thread before it saves
 * the auto state and releases the parts. mHandler carries the commands from the pads and the
 * options menu (quick save and load, fast forward, screenshot, menu) onto the thread that created
 * the activity.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dormevex.ads.InterstitialAdUnit;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The game screen for the ROM that EmuService.openROM opened: the engine runs a frame at a time on
 * an EmuThread, with the on-screen pad, the gamepads, the sound and the frame skip joined to it.
 */
public class EmuActivity extends Activity implements EmuThread.Callback, InterstitialAdUnit.Callback {
	private FrameLayout mFrame;
	private EmuLayout mLayout;
	private EmuView mView;
	private EmuKeyPad mKeyPad;
	private EmuAudio mAudio;
	private FrameSkipHelper mFrameSkip;
	private InfoViews mInfoViews = null;
	private EmuThread mThread;
	private EmuCheat mCheat = new EmuCheat();
	private String mRomPath;
	private InterstitialAdUnit mInterstitialAd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpWindow(this);
		// Read once; every save path below is derived from this ROM path.
		mRomPath = EmuEngine.getROMFullPath();
		mFrame = new FrameLayout(this);
		setContentView(mFrame);

		float density = getResources().getDisplayMetrics().density;
		mLayout = new EmuLayout(this, DefaultLayout.LAYOUT_ENABLE_LR);
		mLayout.init(density);
		mView = new EmuView(this, mFrame, mHandler, mLayout, false);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mAudio = new EmuAudio(this);
		mFrameSkip = new FrameSkipHelper(this, mFrame);
		if (EmuPreferences.getBoolean(this, R.string.pref_key_other_clock_battery, false)) {
			mInfoViews = new InfoViews(this, density, mFrame);
			mInfoViews.onCreate(this);
		}
		mThread = new EmuThread(this);
		// Passes frame size changes to updateLayout, but only when the layout reports a change.
		mFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if (mLayout.isLayoutChanged(mFrame)) updateLayout();
			}
		});

		if (EmuEnvironment.isAdSupportedPlatform(this)) {
			mInterstitialAd = new InterstitialAdUnit(EmuDef.AD_UNIT_ID_INTERSTITIAL, this, this);
			mInterstitialAd.loadAd();
		}

		// A state left by onPause resumes the game where it stopped; when none exists the ROM
		// starts fresh.
		String autoState = SaveFileName.getAutoSaveStatePath(mRomPath);
		if (new File(autoState).exists()) {
			EmuEngine.loadState(autoState);
		}
	}

	/**
	 * The game screen's window, which the layout editor shares so that it edits the same area: no
	 * title bar, full screen and the navigation bar hidden as the preferences say.
	 */
	static void setUpWindow(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen is on by default, and the navigation bar is hidden only inside full screen;
		// immersive sticky lets the bar return briefly on a swipe.
		if (EmuPreferences.getBoolean(activity, R.string.pref_key_other_fullscreen, true)) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (EmuPreferences.getBoolean(activity, R.string.pref_key_other_hide_navbar, false)) {
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}
	}

	private void updateLayout() {
		// Skipped before the first layout pass, while the frame still has zero size.
		if (mFrame.getWidth() == 0 || mFrame.getHeight() == 0) return;
		mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
		mView.updateLayout();
		mFrameSkip.updateLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The parts are set up from the current preferences on each resume, since settings may
		// have changed in EmuPrefActivity; the thread starts last, so its first frame finds them
		// ready.
		mView.init(this);
		mKeyPad.init(this);
		mAudio.init(this);
		mFrameSkip.init(this, mAudio);
		mCheat.init(mRomPath, true);
		mKeyPad.onResume();
		mView.onResume();
		updateLayout();
		mThread.start();
	}

	@Override
	protected void onPause() {
		// The thread stops first, so no frame runs while the state is saved and the audio and view
		// are torn down.
		mThread.stop();
		mView.onPause();
		saveState(SaveFileName.getAutoSaveStatePath(mRomPath), SaveFileName.getAutoSaveBitmapPath(mRomPath));
		mCheat.uninit(false);
		mAudio.uninit();
		mFrameSkip.uninit();
		mView.uninit();
		mKeyPad.onPause();
		// Sent only after the auto save has been written.
		sendBroadcast(new Intent(EmuService.ACTION_SYNC));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mKeyPad.onDestroy();
		if (mInfoViews != null) mInfoViews.onDestroy(this);
		// The ROM is closed only when the activity is finishing, not when it is destroyed to be
		// recreated.
		if (isFinishing()) EmuService.closeROM(this);
		super.onDestroy();
	}

	@Override
	public String[] getTestDevices() {
		return EmuDef.AD_TEST_DEVICES;
	}

	@Override
	public void onAdLoaded(InterstitialAdUnit adUnit) {
	}

	@Override
	public void onAdFailedToLoad(InterstitialAdUnit adUnit, int errorCode) {
	}

	@Override
	public void onAdShown(InterstitialAdUnit adUnit) {
	}

	@Override
	public void onEmuThreadStart() {
	}

	@Override
	public void onEmuThreadExit() {
	}

	@Override
	public boolean emulateFrame() {
		// On a skipped frame, null buffers are passed so the engine neither renders nor mixes
		// sound. Key bits from the view's pad and from the hardware keypad are ORed, so either one
		// can hold a key. The engine's result goes back to the frame skip.
		mFrameSkip.notifyStartFrame();
		boolean draw = mFrameSkip.shouldDrawFrame();
		boolean sound = mFrameSkip.shouldWriteAudio() && mAudio.isAvailable();
		int result = EmuEngine.runFrame(mView.getKeyState() | mKeyPad.getKeyState(), draw ? mView.getTexBuf() : null,
				sound ? mAudio.getBuffer() : null, sound ? mAudio.getNativeBuffer() : null);
		if (draw) mView.requestDrawFrame();
		if (sound) mAudio.write();
		mFrameSkip.notifyEndFrame(result);
		return true;
	}

	private static boolean writePng(Bitmap bitmap, String path) {
		if (bitmap == null) return false;
		try {
			FileOutputStream out = new FileOutputStream(path);
			// PNG ignores the quality value; any failure to open or write the file returns false.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void saveState(String statePath, String bitmapPath) {
		// The thumbnail is written only when the state itself was saved.
		if (EmuEngine.saveState(statePath)) writePng(mView.createScreenBitmap(), bitmapPath);
	}

	private void takeScreenshot() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The millisecond time keeps the names of repeated shots of one ROM apart.
		String path = new File(dir, EmuEngine.getROMName() + "_" + System.currentTimeMillis() + ".png").getPath();
		if (writePng(mView.createScreenBitmap(), path)) {
			Toast.makeText(this, path, Toast.LENGTH_SHORT).show();
		}
	}

	private void switchSpeed() {
		// Any speed above 1 goes back to 1, otherwise the speed doubles to 2; the view is given
		// the same value.
		float speed = mFrameSkip.getSpeed() > 1.0f ? 1.0f : 2.0f;
		mFrameSkip.setSpeed(speed);
		mView.setSpeed(speed);
	}

	private void reset() {
		EmuEngine.reset();
		mView.reset();
		mKeyPad.reset();
		mAudio.reset();
		mFrameSkip.reset();
	}

	/**
	 * Created on the main thread, so every message here runs on the UI thread, whichever pad sent
	 * it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				updateLayout();
				break;
			case EmuKeyPad.HANDLER_ID_QUICKSAVE:
				// Quick save and quick load share slot 0.
				saveState(SaveFileName.getSaveStatePath(mRomPath, 0), SaveFileName.getSaveStateBitmapPath(mRomPath, 0));
				break;
			case EmuKeyPad.HANDLER_ID_QUICKLOAD:
				EmuEngine.loadState(SaveFileName.getSaveStatePath(mRomPath, 0));
				break;
			case EmuKeyPad.HANDLER_ID_FASTFORWARD:
				switchSpeed();
				break;
			case EmuKeyPad.HANDLER_ID_SCREENSHOT:
				takeScreenshot();
				break;
			case EmuKeyPad.HANDLER_ID_SHOWMENU:
				new MenuKeyEventSender().execute();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the keypad does not take fall through to the default handling, such as back.
		return mKeyPad.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mKeyPad.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		closeGame();
	}

	private void closeGame() {
		// The interstitial is shown only where the platform supports ads; the result is OK either
		// way.
		if (mInterstitialAd != null) mInterstitialAd.showAd();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.emu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_emu_save_state:
			mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_QUICKSAVE);
			return true;
		case R.id.menu_emu_load_state:
			mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_QUICKLOAD);
			return true;
		case R.id.menu_emu_cheat:
			Intent intent = new Intent(this, CheatListActivity.class);
			intent.putExtra(CheatListActivity.INTENT_ROMPATH, mRomPath);
			startActivity(intent);
			return true;
		case R.id.menu_emu_settings:
			startActivity(new Intent(this, EmuPrefActivity.class));
			return true;
		case R.id.menu_emu_reset:
			reset();
			return true;
		case R.id.menu_emu_close:
			closeGame();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
