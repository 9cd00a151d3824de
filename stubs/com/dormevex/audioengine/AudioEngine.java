/*
 * Stand-in for the native sound output and time stretcher, which are not rebuilt here. It keeps
 * the output's state (open or closed, playing, paused or stopped) and a count of queued buffers;
 * the stretch calls hand back the size they are given.
 */
package com.dormevex.audioengine;

import java.nio.ByteBuffer;

public class AudioEngine {
	private static boolean sOpened = false;
	private static boolean sPlaying = false;
	private static int sBufferCount = 0;
	private static int sQueued = 0;

	public static synchronized boolean openOutput(int sampleRate, int channels, int bufferCount) {
		sOpened = true;
		sPlaying = false;
		sBufferCount = bufferCount;
		sQueued = 0;
		return true;
	}

	public static synchronized void closeOutput() {
		sOpened = false;
		sPlaying = false;
		sQueued = 0;
	}

	public static void setVolume(int volume) {
	}

	public static synchronized void play() { sPlaying = sOpened; }
	public static synchronized void pause() { sPlaying = false; }
	public static synchronized void stop() { sPlaying = false; sQueued = 0; }
	public static synchronized void flush() { sQueued = 0; }

	/** Queues one buffer; a playing output has played the oldest one once the queue is full. */
	public static synchronized void write(ByteBuffer buffer, int size) {
		if (!sOpened) return;
		if (sQueued < sBufferCount) sQueued++;
		if (sPlaying && sQueued == sBufferCount) sQueued--;
	}

	public static synchronized int getBufferingCount() { return sQueued; }

	public static void audioStretchOpen(int channels, int sampleRate) {
	}

	public static void audioStretchClose() {
	}

	public static void audioStretchSetStretch(float stretch) {
	}

	public static int audioStretchProcess(int channels, byte[] buffer, int size) { return size; }

	public static int audioStretchProcessDirect(int channels, ByteBuffer buffer, int size) { return size; }
}
