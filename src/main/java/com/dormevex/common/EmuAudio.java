/*
 * Streams the emulator's 16-bit PCM to Android through one of two backends chosen by the
 * low-latency preference: a native engine fed from rotating direct ByteBuffers, or a streaming
 * AudioTrack fed from a byte array. init loads preferences, sizes buffers from the engine's sound
 * settings and frame rate, then opens the backend and the time-stretch stage; uninit tears both
 * down. Each frame the caller fills the buffer from getBuffer or getNativeBuffer and calls write.
 * write stretches the data when speed is below 1 and adds the time spent blocking to
 * mWaitNanoTime. Buffer sizes, channels, speed and wait time live in the outer class and are
 * shared by both backends.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuAudio {
	public static final int PREF_AUDIO_ENABLE		 = R.string.pref_key_audio_enable;
	public static final int PREF_AUDIO_VOLUME		 = R.string.pref_key_audio_volume;
	public static final int PREF_AUDIO_LOWLATENCY	 = R.string.pref_key_audio_low_latency;
	private static final boolean AUDIO_DEF_ENABLE	 = true;
	private static final int AUDIO_DEF_VOLUME		 = 100;
	private static final boolean AUDIO_DEF_LOWLATENCY= false;
	// number of AudioBuffer for Native(low latency)
	private static final int AUDIO_DEF_BUFF_COUNT_NATIVE = 6;
	// number of AudioBuffer for AudioTrack(high latency)
	private static final int AUDIO_DEF_BUFF_COUNT_TRACK = 8;

	private boolean mEnable = AUDIO_DEF_ENABLE;
	private int mAudioVolume = AUDIO_DEF_VOLUME;
	private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT_TRACK;
	private boolean mAudioLowLatency = AUDIO_DEF_LOWLATENCY;

	/**
	 * Nanoseconds spent inside backend writes since the last getWaitNanoTime call, which returns
	 * and clears it.
	 */
	private long mWaitNanoTime = 0;

	/**
	 * Low-latency backend: mNativeBuf holds mAudioBufferCount direct buffers filled and written in
	 * turn, and mOpened gates every engine call.
	 */
	private class EmuAudioNative implements EmuAudioInterface {
		private boolean mOpened = false;
		private ByteBuffer[] mNativeBuf = null;
		private int mCurrentBuffer = 0;
		private boolean mPlaying = false;

		public EmuAudioNative() {
		}

		@Override
		public void init() {
			mWaitNanoTime = 0;
			mCurrentBuffer = 0;
			// Here the total is buffer count times mBufferSize, while the AudioTrack backend
			// multiplies the count by per-frame bytes instead.
			mTotalBufferSize = mAudioBufferCount * mBufferSize;

			mNativeBuf = new ByteBuffer[mAudioBufferCount];
			for(int i=0;i<mAudioBufferCount;i++) {
				// Native byte order makes 16-bit samples placed in the buffer match the platform's
				// layout.
				mNativeBuf[i] = ByteBuffer.allocateDirect(mBufferSize*4);
				mNativeBuf[i].order(ByteOrder.nativeOrder());
			}
			// On a failed open, uninit drops the buffers and mOpened stays false, so isAvailable
			// reports false and write does nothing.
			if(!AudioEngine.openOutput(mSampleRate,mChannels, mAudioBufferCount)) {
				uninit();
			} else {
				AudioEngine.setVolume(mAudioVolume);
				AudioEngine.play();
				mPlaying = true;
				mOpened = true;
			}
		}
		@Override
		public void uninit() {
			if(mOpened) {
				AudioEngine.stop();
				AudioEngine.closeOutput();
			}
			mNativeBuf = null;
			mOpened = false;
			mCurrentBuffer = 0;
		}
		@Override
		public void reset() {
			if(mOpened) {
				AudioEngine.flush();
			}
		}
		@Override
		public void pause() {
			if(mOpened) {
				AudioEngine.pause();
				mPlaying = false;
			}
		}
		@Override
		public void resume() {
			if(mOpened) {
				AudioEngine.play();
				mPlaying = true;
			}
		}

		@Override
		public boolean isAvailable() {
			return mOpened;
		}
		@Override
		public byte[] getBuffer() {
			return null;
		}
		@Override
		public ByteBuffer getNativeBuffer() {
			return mNativeBuf[mCurrentBuffer];
		}
		@Override
		public void write() {
			if(mOpened) {
				int size = EmuEngine.getSoundLastWrittenSize();
				if(mSpeed < 1.0f) {
					// The stretched data is written from the same buffer, using the length the
					// stretch returns.
					size = AudioEngine.audioStretchProcessDirect(mChannels,mNativeBuf[mCurrentBuffer],size);
				}
				if(getBufferingSamples() < 0) {
					// Underrun 検出
					boolean playing = mPlaying;
					// The engine is flushed, and play is called again only if it was playing
					// before.
					reset();
					if(playing) resume();
				}
				long l = System.nanoTime();
				AudioEngine.write(mNativeBuf[mCurrentBuffer], size);
				mWaitNanoTime += System.nanoTime() - l;
				// Advance with wrap-around; with 6 buffers the index runs 0..5 then back to 0, so
				// the next frame is filled into a different buffer.
				mCurrentBuffer = (mCurrentBuffer+1)%mAudioBufferCount;
			}
		}
		@Override
		public int getBufferingSamples() {
			if(!mOpened)
				return 0;
			// Queued buffer count times bytes per frame, divided by bytes per sample frame (4 for
			// stereo, 2 for mono); e.g. 3 * 2940 / 4 = 2205 samples.
			int size = AudioEngine.getBufferingCount() * mBufferSizePerFrame;
			if(mChannels == 2)
				size /= 4;
			else
				size /= 2;
			return size;
		}
		@Override
		public void resetBufferingSamples() { }
		@Override
		public void setSpeed() {
			if(mOpened) {
				// The stretch factor is 1/speed below normal speed, e.g. 0.5 gives 2.0, and 1.0
				// otherwise.
				AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
				AudioEngine.flush();
				resetBufferingSamples();
			}
		}
	}
	/**
	 * Fallback backend: mTotalWritten counts sample frames handed to the track, so its gap to the
	 * playback head is the amount still queued.
	 */
	private class EmuAudioTrack implements EmuAudioInterface {
		private int mTotalWritten = 0;
		private byte[] mAudioBuf = null;
		private AudioTrack mAudioTrack = null;

		@Override
		public void init() {
			mTotalWritten = 0;
			try {
				mAudioBuf = new byte[mBufferSize * 4];
				// Buffer count times bytes per frame, e.g. 8 * 2940 = 23520 bytes; if the
				// constructor throws, mAudioTrack stays null and the minimum-size retry below
				// runs.
				mTotalBufferSize = mAudioBufferCount * mBufferSizePerFrame;
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
						mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mTotalBufferSize, AudioTrack.MODE_STREAM);
			} catch(Exception e) {}
			try {
				if(mAudioTrack == null) {
					mTotalBufferSize = AudioTrack.getMinBufferSize(mSampleRate,mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					mAudioTrack =  new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
							mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, mTotalBufferSize, AudioTrack.MODE_STREAM);
				}
				// Maps volume 0..100 linearly onto the track's gain range, e.g. 50 gives the
				// midpoint between the minimum and maximum volume.
				float vol = (AudioTrack.getMaxVolume()-AudioTrack.getMinVolume())*mAudioVolume/100 + AudioTrack.getMinVolume();
				mAudioTrack.setStereoVolume(vol,vol);
				mTotalWritten = 0;
				mAudioTrack.play();
			} catch (Exception e) {
				// Any failure releases the track, so isAvailable reports false.
				uninit();
			}
		}
		@Override
		public void uninit() {
			if(mAudioTrack != null) {
				try {
					mAudioTrack.stop();
					mAudioTrack.release();
				} catch (Exception e) {}
				mAudioTrack = null;
			}
			mAudioBuf = null;
			mTotalWritten = 0;
		}
		@Override
		public void reset() {
			if(mAudioTrack != null) {
				// Pause then flush, as a playing track ignores a flush: pending data is discarded
				// and the track stays stopped until resume.
				mAudioTrack.pause();
				mAudioTrack.flush();
			}
		}
		@Override
		public void pause() {
			if(mAudioTrack != null) {
				mAudioTrack.pause();
			}
		}
		@Override
		public void resume() {
			if(mAudioTrack != null) {
				mAudioTrack.play();
			}
		}

		@Override
		public boolean isAvailable() {
			return mAudioTrack != null;
		}
		@Override
		public byte[] getBuffer() {
			return mAudioBuf;
		}
		@Override
		public ByteBuffer getNativeBuffer() {
			return null;
		}
		@Override
		public void write() {
			int len, size;

			if(mAudioTrack != null && mAudioBuf != null) {
				size = EmuEngine.getSoundLastWrittenSize();
				if(mSpeed < 1.0f) {
					size = AudioEngine.audioStretchProcess(mChannels,mAudioBuf,size);
				}

				long l = System.nanoTime();
				len = mAudioTrack.write(mAudioBuf,0,size);
				mWaitNanoTime += System.nanoTime() - l;
				// Bytes are converted to sample frames (4 bytes each for stereo, 2 for mono), the
				// same unit as getPlaybackHeadPosition.
				mTotalWritten += mChannels == 2 ? len / 4 : len / 2;
			}
		}
		@Override
		public int getBufferingSamples() {
			if(mAudioTrack == null)
				return 0;
			int pos = mAudioTrack.getPlaybackHeadPosition();
			// E.g. 5000 frames written with the head at 3000 leaves 2000 queued.
			return mTotalWritten - pos;
		}
		@Override
		public void resetBufferingSamples() {
			if(mAudioTrack != null) {
				// Makes getBufferingSamples read zero, as needed once a flush has discarded queued
				// data.
				mTotalWritten = mAudioTrack.getPlaybackHeadPosition();
			}
		}
		@Override
		public void setSpeed() {
			if(mAudioTrack != null) {
				AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
				// A playing track ignores a flush, so it is paused for the flush and played again.
				boolean playing = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
				mAudioTrack.pause();
				mAudioTrack.flush();
				if (playing) mAudioTrack.play();
				resetBufferingSamples();
			}
		}
	}

	public EmuAudio(Context cx) {
		mChannels = EmuEngine.getSoundChannels();
		mSampleRate = EmuEngine.getSoundSampleRate();
	}

	public boolean isAudioLowLatency() {
		return (mAudioLowLatency && mEnable);
	}

	/**
	 * Bytes of PCM per emulated frame, truncated; e.g. 44100 * 2 * (16/8) / 60 = 2940.
	 */
	private int getSoundBufferSizePerFrame(int samplerate,int channels,int bits) {
		float f = EmuEngine.getFrameRate();
		f = samplerate * channels * (bits/8)/f;
		return (int)f;
	}

	private int mTotalBufferSize = 0;
	private int mBufferSize = 0;
	private int mBufferSizePerFrame = 0;
	private int mChannels = 2;
	private int mSampleRate = 0;
	private float mSpeed = 1.0f;

	/**
	 * Null when sound is disabled, when the engine reports buffer length -1, or after uninit;
	 * every delegating method checks for this.
	 */
	private EmuAudioInterface mInterface = null;

	/**
	 * loadPreferences runs first because it picks mAudioBufferCount, which the backend's init
	 * reads. The stretch stage is opened afterwards with the current speed, so a speed set before
	 * init still applies.
	 */
	public synchronized void init(Context cx) {
		mWaitNanoTime = 0;

		loadPreferences(cx);

		if(!mEnable) {
			EmuEngine.setSoundEnabled(false);
		} else {
			EmuEngine.setSoundEnabled(true);

			mBufferSize = EmuEngine.getSoundBufferLength();
			mBufferSizePerFrame = getSoundBufferSizePerFrame(mSampleRate,mChannels,16);

			if(mBufferSize != -1) {
				mInterface = mAudioLowLatency ? new EmuAudioNative() : new EmuAudioTrack();
				mInterface.init();

				AudioEngine.audioStretchOpen(mChannels,mSampleRate);
				AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
			}
		}
	}
	/**
	 * mInterface is cleared, so later calls do nothing until init runs again.
	 */
	public synchronized void uninit() {
		AudioEngine.audioStretchClose();

		EmuEngine.setSoundEnabled(false);
		if(mInterface != null) {
			mInterface.uninit();
		}
		mInterface = null;

		mWaitNanoTime = 0;
		mTotalBufferSize = 0;
	}
	public synchronized void reset() {
		if(mInterface != null) {
			mInterface.reset();
		}
		// Resyncs the AudioTrack written count after the flush; the native backend does nothing
		// here.
		resetBufferingSamples();
	}
	public synchronized void pause() {
		if(mInterface != null) {
			mInterface.pause();
		}
	}
	public synchronized void resume() {
		if(mInterface != null) {
			mInterface.resume();
		}
	}

	public boolean isAvailable() {
		return mInterface != null && mEnable && mInterface.isAvailable();
	}
	public byte[] getBuffer() {
		return mInterface == null ? null : mInterface.getBuffer();
	}
	public ByteBuffer getNativeBuffer() {
		return mInterface == null ? null : mInterface.getNativeBuffer();
	}
	public int getBufferLen() {
		return mBufferSize;
	}

	public void loadPreferences(Context cx) {
		mEnable = EmuPreferences.getBoolean(cx,PREF_AUDIO_ENABLE,AUDIO_DEF_ENABLE);
		mAudioVolume = EmuPreferences.getInt(cx,PREF_AUDIO_VOLUME,AUDIO_DEF_VOLUME);
		mAudioLowLatency = EmuPreferences.getBoolean(cx,PREF_AUDIO_LOWLATENCY,AUDIO_DEF_LOWLATENCY);
		// The new buffer count takes effect at the next init.
		mAudioBufferCount = mAudioLowLatency ? AUDIO_DEF_BUFF_COUNT_NATIVE : AUDIO_DEF_BUFF_COUNT_TRACK;
	}
	public static void setDefaultPreferences(Context cx) {
		EmuPreferences.setDefBoolean(cx,PREF_AUDIO_ENABLE,AUDIO_DEF_ENABLE);
		EmuPreferences.setDefInt(cx,PREF_AUDIO_VOLUME,AUDIO_DEF_VOLUME);
		EmuPreferences.setDefBoolean(cx,PREF_AUDIO_LOWLATENCY,AUDIO_DEF_LOWLATENCY);
	}

	public synchronized void write() {
		if(mInterface != null) {
			mInterface.write();
		}
	}

	public int getBufferingSamples() {
		return mInterface == null ? 0 : mInterface.getBufferingSamples();
	}
	public void resetBufferingSamples() {
		if(mInterface != null) {
			mInterface.resetBufferingSamples();
		}
	}
	public long getSamplesPerFrame() {
		// Truncated, e.g. 44100 / 60 = 735 samples.
		return (long)(mSampleRate / EmuEngine.getFrameRate());
	}
	public long getWaitNanoTime() {
		long l = mWaitNanoTime;
		mWaitNanoTime = 0;
		return l;
	}

	/**
	 * The speed is also kept for the next init; a live backend updates its stretch factor and
	 * flushes queued audio.
	 */
	public void setSpeed(float speed) {
		mSpeed = speed;
		if(mInterface != null) {
			mInterface.setSpeed();
		}
	}

	/**
	 * Both backends implement this and EmuAudio forwards to it; only the AudioTrack backend
	 * returns a byte array and only the native backend returns a ByteBuffer, the other returning
	 * null.
	 */
	interface EmuAudioInterface {
		void init();
		void uninit();
		void reset();
		void pause();
		void resume();
		boolean isAvailable();
		byte[] getBuffer();
		ByteBuffer getNativeBuffer();
		void write();
		int getBufferingSamples();
		void resetBufferingSamples();
		void setSpeed();
	}
}
