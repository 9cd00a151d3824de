/*
 * Paces an emulator's frame loop, deciding for each frame whether to draw it, whether to send its
 * audio and how long to sleep, using six-slot draw/skip patterns. The caller wraps each emulated
 * frame in notifyStartFrame and notifyEndFrame, and reads shouldDrawFrame and shouldWriteAudio in
 * between. notifyEndFrame measures the frame's cost, subtracts any audio wait, and stores the
 * result in ring buffers kept separately for drawn and skipped frames. In auto mode the averages
 * of those buffers choose a new pattern every six timed frames. init must run first, because it
 * sets the audio object and the per-frame budget that the rest of the code reads.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

public class FrameSkipHelper {
	public static final int PREF_FRAMESKIP = R.string.pref_key_graphics_frame_skip;
	/**
	 * Any negative setting means automatic mode, because notifyEndFrame tests mFrameSkip < 0; the
	 * value -2 limits the choice to the 30 FPS row or lower.
	 */
	public static final int FRAME_SKIP_AUTO = -1;
	public static final int DEF_FRAMESKIP = FRAME_SKIP_AUTO;
	public static final int FRAME_SKIP_AUTO_LOW = -2;
	
	private static final int PREF_AUDIO_CHECK_UNDERRUN = R.string.pref_key_audio_check_buffer_underrun;
	private static final boolean DEF_AUDIO_CHECK_UNDERRUN = true;
	
	/**
	 * Slack of 1 ms per frame, allowed when testing whether a pattern fits the time budget.
	 */
	private static final long ERROR_RANGE = 1000000;
	private static final long UNIT_NANOSEC = 1000000 * 1000; // 1000ms
	
	private static final int TABLE_INDEX_10FPS = 0;
	private static final int TABLE_INDEX_20FPS = 1;
	private static final int TABLE_INDEX_30FPS = 2;
	private static final int TABLE_INDEX_40FPS = 3;
	private static final int TABLE_INDEX_50FPS = 4;
	private static final int TABLE_INDEX_60FPS = 5;
	private static final int FRAME_SKIP_TABLE_LEN =6;
	/**
	 * Each row draws k of every six frames, where true means draw, which gives k*10 FPS for 60 Hz
	 * content; the row order matches the TABLE_INDEX constants.
	 */
	private static final boolean[][] FRAMESKIP_TABLE = {
		{true, false, false, false, false, false,},  // 10FPS
		{true, false, false, true,  false, false, }, // 20FPS
		{true, false, true,  false, true,  false, }, // 30FPS
		{true, true,  false, true,  true,  false, }, // 40FPS
		{true, true,  true,  true,  true,  false, }, // 50FPS
		{true, true,  true,  true,  true,  true,  }, // 60FPS
	};
	private EmuAudio mAudio = null;
	private long mFrameStartTime = 0; // 1 frame start Time (nanosecond)
	private long mNanosPerFrame = 0;
	private float mSpeed = 1.0f;
	/**
	 * Position within a group of (int)mSpeed frames when the speed is above 1; only the frame at
	 * which this wraps to zero is timed, drawn and sends audio.
	 */
	private int mSpeedSkipCount = 0;
	private FrameLayout mParentFrame = null;
	private TextView mFpsView = null;
    private long mFpsTime = 0;
    private int mFpsDrawCount = 0;
    private int mFpsSkipCount = 0;
    private long mTotalFpsTime = 0;
    private int mTotalFpsDrawCount = 0;

    private boolean mDebugEnabled = false;
    private String mFpsText="";
    private Handler mHandler = null;

    private int mFrameSkip = DEF_FRAMESKIP;
    
    private boolean mCheckAudioUnderrun = DEF_AUDIO_CHECK_UNDERRUN;
    /**
     * Forces the current slot to skip drawing; it is cleared at each timed end of frame, before
     * auto mode may set it again.
     */
    private boolean mAudioUnderrun = false;

    
    /**
     * Consecutive timed frames that were not drawn; the underrun check forces a skip only while
     * this stays below 3.
     */
    private int mContinuousSkipCount = 0;
	private boolean[] mCurrentFrameSkipTable = null;
    
    /**
     * Rings of the last six measured costs, one for drawn frames and one for skipped frames;
     * calcAutoFrameSkip averages them.
     */
    private long[] mTimeHistoryDraw = new long[MAX_TIMEHISTORY];
    private int mTimeCurrentDraw = 0;
    private long[] mTimeHistoryNoDraw = new long[MAX_TIMEHISTORY];
    private int mTimeCurrentNoDraw = 0;
    private int mFrameSkipIndex = 0;
    private static final int MAX_TIMEHISTORY = FRAME_SKIP_TABLE_LEN;
	
	public FrameSkipHelper(Context context, FrameLayout parentFrame) {
		mParentFrame = parentFrame;

		mFpsView = new TextView(context);
		mFpsView.setTextColor(0xffff00ff);
        // The no-argument Handler binds to the constructing thread's looper, so updateFpsView can
        // change the overlay text from another thread.
        mHandler = new Handler() {
                public void handleMessage(Message msg) {
                	mFpsView.setText(mFpsText);
                }
        };
	}
	
	private void initFpsView() {
		if (mFpsView==null || mHandler==null)
			return;
		if (!mDebugEnabled)
			return;
		
		// Removing the view first keeps repeated updateLayout calls from adding it twice, and the
		// width is taken from the parent's current size.
		mParentFrame.removeView(mFpsView);
		FrameLayout.LayoutParams fpsLayoutParams = new FrameLayout.LayoutParams(mParentFrame.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
		fpsLayoutParams.gravity = (Gravity.TOP | Gravity.LEFT);
		fpsLayoutParams.leftMargin = 0;
		fpsLayoutParams.topMargin = 0;
		mParentFrame.addView(mFpsView, fpsLayoutParams);
		
        mFpsTime = getNanoTime();
        mFpsDrawCount = 0;
        mFpsSkipCount = 0;
        mTotalFpsTime = 0;
        mTotalFpsDrawCount = 0;
	}

	private void updateFpsView(long time_per_frame) {
		if (mFpsView==null || mHandler==null)
			return;
		if (!mDebugEnabled)
			return;
		
		// The pattern index has not advanced yet at this point, so this counts the slot that was
		// just used.
		if (shouldDrawFrame())
			mFpsDrawCount++;
		else
			mFpsSkipCount++;
		
		long now = getNanoTime();
        // Refreshes at most once per second; for example, 58 frames drawn over 1.02e9 ns gives
        // about 56.9 FPS, while fpsTotal averages over the whole time since initFpsView.
        if ((mFpsTime + UNIT_NANOSEC) <= now) {
        	long diff = now - mFpsTime;
        	mTotalFpsTime += diff;
        	mTotalFpsDrawCount += mFpsDrawCount;
			float fps = 1.0f * mFpsDrawCount / (now - mFpsTime) * (float)UNIT_NANOSEC;
			float fpsTotal = 1.0f * mTotalFpsDrawCount / mTotalFpsTime * (float)UNIT_NANOSEC;
			mFpsText = "FPS: " + fps + " (" + mFpsDrawCount + " / " + ((float)diff/(float)UNIT_NANOSEC) + ") : " + mFpsSkipCount + " : " + fpsTotal;
			mFpsText +="\nAudio: " + mAudio.getBufferingSamples() + "(" + ((float)mAudio.getBufferingSamples()/(float)mAudio.getSamplesPerFrame()) + ")";
			mFpsText += "\nTime:  " + getAvgTimeHistory(mTimeHistoryDraw) + " : " + getAvgTimeHistory(mTimeHistoryNoDraw);
			mFpsView.postInvalidate();
        	mHandler.sendEmptyMessage(0);
        	mFpsDrawCount = 0;
        	mFpsSkipCount = 0;
        	mFpsTime = now; 
        }
	}
	public void updateLayout() {
        initFpsView();
	}
	/**
	 * Preferences and mNanosPerFrame must be loaded before reset, because reset picks the pattern
	 * from mFrameSkip and seeds the histories from the budget.
	 */
	public void init(Context context, EmuAudio audio) {
		loadPreferences(context);
		mAudio = audio;
		mNanosPerFrame = getNanosPerFrame();
		mDebugEnabled = EmuPreferences.isDebugEnabled(context);
		reset();
        initFpsView();
	}
	
	public void uninit() {
		if (mFpsView != null)
			mParentFrame.removeView(mFpsView);
	}
	
	public void reset() {
        // Fixed setting 0 draws every frame, 1 uses the 30 FPS row and 2 uses the 20 FPS row; 3,
        // auto and any other value start at the 10 FPS row, which auto mode raises after six timed
        // frames.
        switch (mFrameSkip) {
        	// auto
        	case FRAME_SKIP_AUTO:
        	default:
        		mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
        		break;
        		
        	case 3:
        		mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
        		break;
        		
        	case 2:
        		mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_20FPS];
        		break;
        		
        	case 1:
        		mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_30FPS];
        		break;
        		
        	case 0:
        		mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_60FPS];
        		break;
        }
        
        // initialize time histories
        mTimeCurrentDraw = 0;
        mTimeCurrentNoDraw = 0;
        for (int i=0; i<MAX_TIMEHISTORY; i++) {
        	// The seeds assume drawing costs two budgets T; on the seeds alone the 20 FPS row
        	// would cost 2*2T+4T=8T against about 6T, so no row above 10 FPS fits until real times
        	// replace them.
        	mTimeHistoryDraw[i] = mNanosPerFrame * 2;
        	mTimeHistoryNoDraw[i] = mNanosPerFrame;
        }
        mFrameSkipIndex = 0;
        mContinuousSkipCount = 0;
        mAudioUnderrun = false;
	}
	public void setSpeed(float speed) {
		mSpeed = speed;
		mSpeedSkipCount = 0;
		if (mAudio != null)
			mAudio.setSpeed(speed);
		// Times measured at the old speed no longer apply, so the pattern and histories restart.
		reset();
	}

	public float getSpeed() {
		return mSpeed;
	}
	
	public void notifyStartFrame() {
		// gets start frame time
		if (mSpeed > 1.0f) {
			if (mSpeedSkipCount == 0)
				mFrameStartTime = getNanoTime();
			// At speed 3 the count runs 1, 2, 0, so the third frame is drawn and its cost covers
			// all three frames from the first one's start; speeds between 1 and 2 truncate to 1,
			// so every frame is timed.
			mSpeedSkipCount = (mSpeedSkipCount + 1) % (int) mSpeed;
		} else {
			mSpeedSkipCount = 0;
			mFrameStartTime = getNanoTime();
		}
	}
	
	public boolean shouldDrawFrame() {
		return (
				mCurrentFrameSkipTable[mFrameSkipIndex] == true
				&& mSpeedSkipCount == 0
				&& mAudioUnderrun == false
				);
	}
	
	/**
	 * Audio goes out once per speed group, for example for one of every three frames at speed 3.
	 */
	public boolean shouldWriteAudio() {
		if (mSpeedSkipCount == 0)
			return true;
		else
			return false;
	}
	
	public void notifyEndFrame(int result) {
		// if speed > 1.0f, it should call only once per N frames
		if (mSpeedSkipCount == 0) {
			// calculates required time per frame
			long time_per_frame = getNanoTime() - mFrameStartTime;
			// Time spent blocked on audio already paces the loop, so it is left out of the frame's
			// cost.
			if (mAudio.isAvailable())
				time_per_frame -= mAudio.getWaitNanoTime();
	
			// bit 0 of the result: the frame was drawn
			if ((result & 1) == 1) {
				mContinuousSkipCount = 0;
				mTimeHistoryDraw[mTimeCurrentDraw] = time_per_frame;
				mTimeCurrentDraw = (mTimeCurrentDraw + 1) % MAX_TIMEHISTORY;
			} else {
				mContinuousSkipCount++;
				mTimeHistoryNoDraw[mTimeCurrentNoDraw] = time_per_frame;
				mTimeCurrentNoDraw = (mTimeCurrentNoDraw + 1) % MAX_TIMEHISTORY;
			}
			mAudioUnderrun = false;
			updateFpsView(time_per_frame);
			
			if (mFrameSkip < 0) {
				if (mAudio.isAvailable()) {
					calcAutoFrameSkipWithAudio(time_per_frame);
				} else {
					calcAutoFrameSkipNoAudio(time_per_frame);
				}
			} else {
				// sleep to reach content FPS time per frame
				if (!mAudio.isAvailable()) {
					// Without audio, sleeping pads the frame out to its budget.
					long sleep_time = calcNanosPerFrame() - time_per_frame;
					if (sleep_time>0)
						sleep(sleep_time);
				}
				mFrameSkipIndex++;
				if (mFrameSkipIndex >= FRAME_SKIP_TABLE_LEN)
					mFrameSkipIndex = 0;
			}
		}
	}
	private long calcNanosPerFrame() {
		// Speeds below 1 lengthen the budget, so 16,666,666 ns at speed 0.5 becomes 33,333,333 ns;
		// speeds of 1 and above keep the one-frame budget.
		return (mSpeed<1.0f) ? ((long)(mNanosPerFrame/mSpeed)) : mNanosPerFrame;
	}
	private long getAvgTimeHistory(long[] times) {
		long time = 0;
		for (int i=0; i<times.length; i++)
			time += times[i];
		return time / times.length;
	}
	/**
	 * Predicts the cost of one six-frame pattern by charging the average draw time for each true
	 * slot and the average skip time for each false slot.
	 */
	long getFrameSkipTime(boolean[] FrameSkipTable, long time_per_frame_draw, long time_per_frame_nodraw) {
			long time = 0;
			for (int i=0; i<FrameSkipTable.length; i++) {
				time += (FrameSkipTable[i]) ? time_per_frame_draw : time_per_frame_nodraw;
			}
			return time;
	}
	/**
	 * With T of 16.67 ms, draws costing 20 ms and skips costing 5 ms, the 60 FPS row costs 120 ms
	 * against a limit of 6*(T+1 ms), about 106 ms, and the 50 FPS row costs 105 ms, so the 50 FPS
	 * row is chosen; the 10 FPS row is the fallback.
	 */
	void calcAutoFrameSkip() {
		mFrameSkipIndex++;
		if (mFrameSkipIndex >= FRAME_SKIP_TABLE_LEN) {
			long drawTime = getAvgTimeHistory(mTimeHistoryDraw);
			long noDrawTime = getAvgTimeHistory(mTimeHistoryNoDraw);
			int start_table;
			if (mFrameSkip==FRAME_SKIP_AUTO_LOW)
				start_table = TABLE_INDEX_30FPS;
			else
				start_table = TABLE_INDEX_60FPS;
			
			mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
			for (int i = start_table; i>0; i--) {
				long time = getFrameSkipTime(FRAMESKIP_TABLE[i], drawTime, noDrawTime);
				if (time < (FRAME_SKIP_TABLE_LEN * (calcNanosPerFrame() + ERROR_RANGE))) {
					mCurrentFrameSkipTable = FRAMESKIP_TABLE[i];
					break;
				}
			}
			
			mFrameSkipIndex = 0;
		}
	}
	
	void calcAutoFrameSkipWithAudio(long time_per_frame) {
		calcAutoFrameSkip();
		// Integer division counts whole buffered frames, so 1400 samples at 800 per frame gives 1,
		// which is below 2 and forces a skip at normal speed unless three skips have already run
		// back to back.
		if (mSpeed==1.0f && mCheckAudioUnderrun && (mAudio.getBufferingSamples() / mAudio.getSamplesPerFrame()) < 2 && mContinuousSkipCount < 3) {
			// avoid too much audio buffering underrun
			mAudioUnderrun = true;
		}
		// A negative buffered count is set back through resetBufferingSamples before the next
		// check.
		if (mAudio.getBufferingSamples() < 0)
			mAudio.resetBufferingSamples();
	}

	void calcAutoFrameSkipNoAudio(long time_per_frame) {
		calcAutoFrameSkip();
		
		// sleep to reach content FPS time per frame
		long sleep_time = calcNanosPerFrame() - time_per_frame;
		if (sleep_time>0)
			sleep(sleep_time);
	}

	public int min(int x, int y) {
		if (x <= y)
			return x;
		else
			return y;
	}
	public int max(int x, int y) {
		if (x >= y)
			return x;
		else
			return y;
	}
	public void sleep(long nanoTime) {
		try {
			// Truncates to whole milliseconds, so waits shorter than 1 ms do not sleep at all, and
			// an interrupt only ends the sleep early.
			Thread.sleep(nanoTime / 1000000L);
		} catch(InterruptedException e) {
		}
	}
	/**
	 * For example, 60 frames per second gives 1e9/60, or 16,666,666 ns per frame.
	 */
	public long getNanosPerFrame() {
		// get frame / sec
		float fps = EmuEngine.getFrameRate(); 
		
		// calc nanoTime / frame
		float time_per_frame = (float)UNIT_NANOSEC / fps;
		return (long)time_per_frame;
	}
	private long getNanoTime() {
		return System.nanoTime();
	}

	public void loadPreferences(Context context) {
		// Read only when init runs, so changes take effect at the next init.
		mFrameSkip = EmuPreferences.getInt(context, PREF_FRAMESKIP, DEF_FRAMESKIP);
		mCheckAudioUnderrun = EmuPreferences.getBoolean(context, PREF_AUDIO_CHECK_UNDERRUN, DEF_AUDIO_CHECK_UNDERRUN);
	}
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_FRAMESKIP, DEF_FRAMESKIP);
		EmuPreferences.setDefBoolean(context, PREF_AUDIO_CHECK_UNDERRUN, DEF_AUDIO_CHECK_UNDERRUN);
	}
}
