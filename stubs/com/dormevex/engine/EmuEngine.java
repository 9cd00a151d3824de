/*
 * Stand-in for the native GBA emulator core, which is not rebuilt here. It checks and opens ROM
 * files, keeps the cheat list, and runs a frame by drawing a plain picture that follows the frame
 * count and the key bits, with silence for the sound. A state file holds the frame count.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EmuEngine {
	private static final int WIDTH = 240;
	private static final int HEIGHT = 160;
	private static final float FRAME_RATE = 59.7275f;
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 2;

	private static boolean sOpened = false;
	private static String sPath = null;
	private static String sName = null;
	private static boolean sSoundEnabled = false;
	private static int sLastWrittenSize = 0;
	private static int sFrameCount = 0;
	private static final List<String> sCheats = new ArrayList<String>();

	public static int getBitmapWidth(int id) { return WIDTH; }
	public static int getBitmapHeight(int id) { return HEIGHT; }
	public static float getFrameRate() { return FRAME_RATE; }
	public static int getSoundChannels() { return CHANNELS; }
	public static int getSoundSampleRate() { return SAMPLE_RATE; }
	/** Samples that one frame's sound buffer holds. */
	public static int getSoundBufferLength() { return 1024; }
	/** Bytes of sound the last frame wrote. */
	public static int getSoundLastWrittenSize() { return sLastWrittenSize; }
	public static void setSoundEnabled(boolean enabled) { sSoundEnabled = enabled; }

	public static boolean isROM(String path) {
		String lower = path.toLowerCase();
		return lower.endsWith(".gba") || lower.endsWith(".zip");
	}

	public static synchronized boolean openROM(Context ctx, String path, String title) {
		File file = new File(path);
		if (!file.isFile() || file.length() == 0) return false;
		try {
			if (path.toLowerCase().endsWith(".zip")) {
				ZipFile zip = new ZipFile(file);
				boolean found = false;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					found |= e.nextElement().getName().toLowerCase().endsWith(".gba");
				}
				zip.close();
				if (!found) return false;
			}
			else {
				FileInputStream in = new FileInputStream(file);
				boolean read = in.read() != -1;
				in.close();
				if (!read) return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		sPath = path;
		sName = title;
		sOpened = true;
		sFrameCount = 0;
		sCheats.clear();
		return true;
	}

	public static synchronized void closeROM() {
		sOpened = false;
		sPath = null;
		sName = null;
	}

	public static boolean isOpened() { return sOpened; }
	public static String getROMName() { return sName; }
	public static String getROMFullPath() { return sPath; }

	/** The ROM path without its extension: "/roms/game.gba" gives "/roms/game". */
	public static String getROMSaveBasePath(String path) {
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/')) ? path.substring(0, dot) : path;
	}

	public static synchronized void clearCheatCode() { sCheats.clear(); }
	public static synchronized void addCheatCode(String code) { sCheats.add(code); }

	/** One line of 4, 8, 12 or 16 hexadecimal digits. */
	public static boolean isValidCheatCode(String code) {
		return code.matches("([0-9A-Fa-f]{4}){1,4}");
	}

	/** Copies the RGB565 frame buffer into the bitmap. */
	public static void convertTexBufToBitmap(ByteBuffer texBuf, Bitmap bitmap) {
		int[] pixels = new int[WIDTH * HEIGHT];
		texBuf.order(ByteOrder.nativeOrder());
		for (int i = 0; i < pixels.length; i++) {
			int c = texBuf.getShort(i * 2) & 0xffff;
			pixels[i] = 0xff000000 | ((c >> 11) << 19) | (((c >> 5) & 0x3f) << 10) | ((c & 0x1f) << 3);
		}
		bitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
	}

	/**
	 * Runs one frame with the given key bits. The picture is drawn into texBuf when it is not
	 * null: a checkerboard that scrolls with the frame count and one lit square per held key. The
	 * sound is silence in whichever buffer is given. Bit 0 of the result tells that it drew.
	 */
	public static synchronized int runFrame(int keys, ByteBuffer texBuf, byte[] sound, ByteBuffer nativeSound) {
		sFrameCount++;
		int samples = (int) (SAMPLE_RATE / FRAME_RATE);
		sLastWrittenSize = sSoundEnabled ? samples * CHANNELS * 2 : 0;
		if (sound != null) java.util.Arrays.fill(sound, 0, Math.min(sound.length, sLastWrittenSize), (byte) 0);
		if (nativeSound != null) {
			for (int i = 0; i < Math.min(nativeSound.capacity(), sLastWrittenSize); i++) nativeSound.put(i, (byte) 0);
		}
		if (texBuf == null) return 0;
		texBuf.order(ByteOrder.nativeOrder());
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				boolean dark = (((x + sFrameCount) / 16 + y / 16) & 1) == 0;
				int key = (y >= 136 && y < 152 && x >= 8 && (x - 8) % 23 < 16) ? (x - 8) / 23 : -1;
				short color = (short) (dark ? 0x2108 : 0x4a69);
				if (key >= 0 && key < 10 && (keys & (1 << key)) != 0) color = (short) 0xffff;
				texBuf.putShort((y * WIDTH + x) * 2, color);
			}
		}
		return 1;
	}

	public static synchronized boolean saveState(String path) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
			out.writeInt(sFrameCount);
			out.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static synchronized boolean loadState(String path) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			sFrameCount = in.readInt();
			in.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static synchronized void reset() {
		sFrameCount = 0;
	}
}
