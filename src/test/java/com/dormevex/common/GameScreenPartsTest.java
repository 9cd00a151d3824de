/*
 * Robolectric tests for the parts that run a game screen: frame skipping, the two audio output
 * paths, the emulation thread and the clock-and-battery overlay. Each part is built against one
 * plain activity, and the two setPref helpers write that activity's default preferences, which
 * each part then reads at its next init. Frame-skip tests drive a helper through runFrames, which
 * fakes zero-time frames and reports a draw pattern. The thread test polls shared atomic counters
 * from the test thread. The overlay test sends battery broadcasts and drains the main looper
 * before it checks the text.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameScreenPartsTest {
	/**
	 * A single set-up activity serves as the Context for preferences, audio, views and broadcasts;
	 * JUnit makes a new test instance, and so a new activity, for each test method.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void setPref(int key, String value) {
		// The key is resolved from a string resource id, and commit() writes at once, so the value
		// is in place before the next init reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(key), value).commit();
	}

	private void setPref(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(key), value).commit();
	}

	/** Runs frames that take no time and returns which of the last six were drawn. */
	private static String runFrames(FrameSkipHelper helper, int frames) {
		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < frames; i++) {
			// Start and end are reported with nothing run between them, so the helper sees each
			// frame as taking no time.
			helper.notifyStartFrame();
			boolean draw = helper.shouldDrawFrame();
			drawn.append(draw ? 'D' : '-');
			// Passes 1 for a drawn frame and 0 for a skipped one.
			helper.notifyEndFrame(draw ? 1 : 0);
		}
		// Only the last six marks are kept, so frames must be at least 6 or substring throws; with
		// 30 or 36 frames the earlier ones let an adaptive skip settle before the pattern is read.
		return drawn.substring(frames - 6);
	}

	private FrameSkipHelper frameSkip(String skip) {
		setPref(R.string.pref_key_graphics_frame_skip, skip);
		// Audio is switched off, so the helper is paired with an EmuAudio that has no output; the
		// skip setting is stored as a string.
		setPref(R.string.pref_key_audio_enable, false);
		EmuAudio audio = new EmuAudio(activity);
		audio.init(activity);
		FrameSkipHelper helper = new FrameSkipHelper(activity, new FrameLayout(activity));
		// The audio object is initialised before it is handed to the helper's init.
		helper.init(activity, audio);
		return helper;
	}

	@Test
	public void fixedFrameSkipFollowsItsRow() {
		// Each fixed setting gives its own draw pattern over six frames; setting 3 draws only the
		// first of the six.
		assertEquals("DDDDDD", runFrames(frameSkip("0"), 6));
		assertEquals("D-D-D-", runFrames(frameSkip("1"), 6));
		assertEquals("D--D--", runFrames(frameSkip("2"), 6));
		assertEquals("D-----", runFrames(frameSkip("3"), 6));
	}

	@Test
	public void autoFrameSkipRisesWhenFramesAreFastAndLowStopsAtThirty() {
		FrameSkipHelper auto = frameSkip("-1");
		// Auto mode begins by drawing one frame in six.
		assertEquals("D-----", runFrames(auto, 6));
		// After thirty more zero-time frames every frame is drawn, so fast frames bring the skip
		// down.
		assertEquals("DDDDDD", runFrames(auto, 30));
		// The -2 setting, after 36 frames, still skips every other frame, so it does not come down
		// as far as -1 does.
		assertEquals("D-D-D-", runFrames(frameSkip("-2"), 36));
		assertEquals(2, auto.min(2, 5));
		assertEquals(5, auto.max(2, 5));
	}

	@Test
	public void audioHasANativeAndAnAudioTrackPath() {
		EmuEngine.setSoundEnabled(true);
		// Low latency selects the native path: the engine writes into getNativeBuffer and
		// getBuffer stays null.
		setPref(R.string.pref_key_audio_low_latency, true);
		EmuAudio audio = new EmuAudio(activity);
		audio.init(activity);
		assertTrue(audio.isAvailable());
		assertNull(audio.getBuffer());
		EmuEngine.runFrame(0, null, null, audio.getNativeBuffer());
		audio.write();
		audio.write();
		// Two writes of one frame each leave two buffers queued in the audio engine and about two
		// frames of samples buffered, within a tolerance of two samples.
		assertEquals(2, AudioEngine.getBufferingCount());
		assertEquals(2 * audio.getSamplesPerFrame(), audio.getBufferingSamples(), 2);
		// uninit makes isAvailable false, and the same object is then initialised again with new
		// preferences.
		audio.uninit();
		assertFalse(audio.isAvailable());

		// Without low latency the AudioTrack path is used: the engine fills the Java buffer and
		// the native buffer is null.
		setPref(R.string.pref_key_audio_low_latency, false);
		audio.init(activity);
		assertNull(audio.getNativeBuffer());
		assertTrue(audio.isAvailable());
		EmuEngine.runFrame(0, null, audio.getBuffer(), null);
		audio.write();
		audio.uninit();
		assertFalse(audio.isAvailable());

		// With audio disabled by preference, init leaves nothing available, and a frame run with
		// no buffers writes zero samples.
		setPref(R.string.pref_key_audio_enable, false);
		audio.init(activity);
		assertFalse(audio.isAvailable());
		EmuEngine.runFrame(0, null, null, null);
		assertEquals(0, EmuEngine.getSoundLastWrittenSize());
	}

	@Test
	public void threadRunsFramesUntilStoppedOrTheFrameSaysNo() throws Exception {
		// The counters are atomic because the emulation thread updates them while the test thread
		// polls them.
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger exits = new AtomicInteger();
		// A one-element array lets the callback see the limit when the test changes it later.
		final int[] limit = {Integer.MAX_VALUE};
		EmuThread thread = new EmuThread(new EmuThread.Callback() {
			public void onEmuThreadStart() {
			}

			public void onEmuThreadExit() {
				exits.incrementAndGet();
			}

			public boolean emulateFrame() {
				// Returning false once the count reaches the limit ends the loop from inside a
				// frame.
				return frames.incrementAndGet() < limit[0];
			}
		});
		thread.start();
		// The test later expects one exit, so a second start while the thread is running must not
		// start a second loop.
		thread.start();
		while (frames.get() < 10) Thread.sleep(1);
		thread.stop();
		int count = frames.get();
		// No frames may be added in the 20 ms after stop returns, so stop only returns once the
		// loop has ended.
		Thread.sleep(20);
		assertEquals(count, frames.get());
		assertEquals(1, exits.get());
		// isStarted clears after stop, so the same object can be started again.
		assertFalse(thread.isStarted());

		// The callback returns false on the frame that reaches count + 3, so exactly three more
		// frames run.
		limit[0] = count + 3;
		thread.start();
		while (thread.isAlive()) Thread.sleep(1);
		assertEquals(count + 3, frames.get());
		assertEquals(2, exits.get());
		thread.stop();
	}

	private void sendBattery(boolean present, int status, int level, int scale) {
		// Sends a battery-changed broadcast and then runs the main looper, so the receiver handles
		// it before the caller checks anything.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, present)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoViewsShowTheClockAndTheBatteryPercent() {
		FrameLayout frame = new FrameLayout(activity);
		InfoViews views = new InfoViews(activity, 1, frame);
		views.onCreate(activity);
		// The overlay adds the clock as the first child of the given frame and the battery text as
		// the second.
		TextView clock = (TextView) frame.getChildAt(0);
		TextView battery = (TextView) frame.getChildAt(1);
		assertFalse(clock.getText().toString().isEmpty());
		sendBattery(true, BatteryManager.BATTERY_STATUS_CHARGING, 45, 50);
		// A level of 45 on a scale of 50 shows 90%, so the text is the level times 100 divided by
		// the scale.
		assertEquals("90%", battery.getText().toString());
		sendBattery(false, BatteryManager.BATTERY_STATUS_CHARGING, 10, 100);
		// A battery reported as not present, and one with unknown status, both leave the last text
		// in place.
		sendBattery(true, BatteryManager.BATTERY_STATUS_UNKNOWN, 10, 100);
		assertEquals("90%", battery.getText().toString());
		// After onDestroy the battery text stops updating, and the clock stops ticking: a cleared
		// clock is still empty after five seconds of looper time.
		views.onDestroy(activity);
		sendBattery(true, BatteryManager.BATTERY_STATUS_CHARGING, 10, 100);
		assertEquals("90%", battery.getText().toString());
		clock.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals("", clock.getText().toString());
	}
}
