/*
 * Builds the paths for battery saves, RTC data, cheats, save states, auto states and their images,
 * each derived from a ROM path. Each public getter passes the shared static mRedirectDir flag to a
 * matching Internal method. That method takes EmuEngine's extension-less base path and, when the
 * flag is on, keeps only the file name and moves it into one of four fixed folders under external
 * storage; when the flag is off, the files sit beside the ROM. init loads the flag from default
 * shared preferences, and setRedirectDir or setDefRedirectDir change it. Until init runs, the flag
 * keeps its true default.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * セーブファイルの保存場所/保存ファイル名を作成するクラス
 */
public class SaveFileName
{
	public static final int DIR_SAVE = 0;
	public static final int DIR_STATE = 1;
	public static final int DIR_CHEAT = 2;
	public static final int DIR_AUTO_STATE = 3;
	
	/**
	 * Maps one of the four DIR_ constants to its folder, which ends in a slash so a file name can
	 * be appended directly. Any other value returns null, which makes redirectDir return null as
	 * well.
	 */
	public static String getDir(int type) {
		String ret = null;
		switch (type) {
		case DIR_SAVE: ret = mSaveDir; break;
		case DIR_STATE: ret = mStateDir; break;
		case DIR_CHEAT: ret = mCheatDir; break;
		case DIR_AUTO_STATE: ret = mAutoStateDir; break;
		}
		return ret;
	}
	
	/**
	 * Generate save data directories.
	 */
	public static void makeDirs() {
		// make base dir
		String dir = Environment.getExternalStorageDirectory() + "/Dormevex/";
		// The string always ends in "/Dormevex/", so this check never fails.
		if (dir != null) {
			File fdir = new File(dir);
			if (fdir.exists() == false) {
				fdir.mkdirs();
			}

			// gallery no media
			File nomedia = new File(dir + ".nomedia");
			// createNewFile leaves an existing file untouched, and a thrown IOException is ignored
			// so the sub folders below are still attempted.
			try {
				nomedia.createNewFile();
			} catch (IOException e) {}
		}

		// make sub dir
		if (mSaveDir != null) {
			File fdir = new File(mSaveDir);
			if (fdir.exists() == false) {
				fdir.mkdirs();
			}
		}
		if (mStateDir != null) {
			File fdir = new File(mStateDir);
			if (fdir.exists() == false) {
				fdir.mkdirs();
			}
		}
		if (mCheatDir != null) {
			File fdir = new File(mCheatDir);
			if (fdir.exists() == false) {
				fdir.mkdirs();
			}
		}
		if (mAutoStateDir != null) {
			File fdir = new File(mAutoStateDir);
			if (fdir.exists() == false) {
				fdir.mkdirs();
			}
		}
	}
	
	// セーブファイルを保存するディレクトリ
	private static String mSaveDir = null;
	private static String mStateDir = null;
	private static String mCheatDir = null;
	private static String mAutoStateDir = null;
	static {
		// These are computed once, when the class loads. A later change of the external storage
		// root is not reflected in these paths.
		mSaveDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/save/";
		mStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/state/";
		mCheatDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/cheat/";
		mAutoStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/autostate/";
	}
	
	/// セーブファイルディレクトリを変更するかどうか
	private static boolean mRedirectDir = true;
	public static boolean isRecirectDir() {
		return mRedirectDir;
	}
	
	/**
	 * This key stores the redirect choice in default shared preferences and is used by init,
	 * setRedirectDir and setDefRedirectDir.
	 */
	private static final String PREF_REDIRECTDIR = "SaveFileName_RedirectDir";
	
	/**
	 * initialize save file name generation.
	 */
	public static void init(Context context) {
		// Use Dormevex data dir as default.
		mRedirectDir = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(PREF_REDIRECTDIR, true);
		// Folders are created only when redirection is on, because otherwise files are written
		// beside the ROM. setRedirectDir does not call makeDirs.
		if (mRedirectDir) {
			makeDirs();
		}
	}
	
	/**
	 * Set true if use "/sdcard/Dormevex/[system-name]/save/" dir for data.
	 */
	public static void setRedirectDir(Context context, boolean redirect) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_REDIRECTDIR, redirect);
		// commit blocks until the write finishes. The static flag is then updated, so every later
		// path getter uses the new folder without rereading preferences.
		editor.commit();
		mRedirectDir = redirect;
	}
	
	/**
	 * Set default value if key not written.
	 */
	public static void setDefRedirectDir(Context context, boolean redirect) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// This acts only when the key has never been stored, so it never overwrites a choice the
		// user already made. The KitKat notice is shown at this point and appears only when the
		// default written is false.
		if (pref.contains(PREF_REDIRECTDIR) == false) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(PREF_REDIRECTDIR, redirect);
			editor.commit();
			mRedirectDir = redirect;
			SaveDataManageActivity.showKitkatUpdateNoticeDlg(context);
		}
	}
	
	/** オートステートファイルパスを生成 */
	public static String getAutoSaveStatePath(String path) {
		return getAutoSaveStatePathInternal(path, mRedirectDir);
	}
	/** オートステート画像ファイルパスを生成 */
	public static String getAutoSaveBitmapPath(String path) {
		return getAutoSaveBitmapPathInternal(path, mRedirectDir);
	}
	/** 状態保存ファイルパスを生成 */
	public static String getSaveStatePath(String path, int slot) {
		return getSaveStatePathInternal(path, slot, mRedirectDir);
	}
	/** 状態保存画像ファイルパスを生成 */
	public static String getSaveStateBitmapPath(String path, int slot) {
		return getSaveStateBitmapPathInternal(path, slot, mRedirectDir);
	}
	/** バッテリーセーブファイルパスを生成 */
	public static String getSaveFilePath(String path) {
		return getSaveFilePathInternal(path, mRedirectDir);
	}
	/** RTCファイルパスを生成 */
	public static String getRtcFilePath(String path) {
		return getRtcFilePathInternal(path, mRedirectDir);
	}
	/** チートファイルパスを生成 */
	public static String getCheatFilePath(String path) {
		return getCheatFilePathInternal(path, mRedirectDir);
	}
	/** セーブデータを保存するディレクトリを取得 */
	public static String getCurrentSaveDir() {
		// Returns null when files are kept beside the ROM, because there is then no single save
		// folder.
		return (mRedirectDir == false) ? null : mSaveDir;
	}
	
	/**
	 * ROMファイルパスからセーブファイルのベースパス（拡張子なし）を生成
	 */
	private static String getROMSaveBasePath(String path, int nDirType, boolean redirectDir)
	{
		String ret = null;

		// With redirect on, only the file name of the base path is kept and placed under the
		// folder for nDirType. For example, if EmuEngine returns /x/roms/game and the type is
		// DIR_SAVE, the result is the save folder path followed by game.
		ret = EmuEngine.getROMSaveBasePath(path);
		if (redirectDir) {
			ret = redirectDir(ret, nDirType);
		}
		
		return ret;
	}
	
	/**
	 * JOHNエミュレータのファイルディレクトリに自動切替する
	 * @param path セーブファイルのフルパス
	 * @return 自動切替後のセーブファイルのフルパス
	 */
	private static String redirectDir(String path, int nDirType)
	{
		String ret = null;

		// A null path or an unknown folder type yields null, and every caller checks for null
		// before appending an extension.
		if (path != null) {
			String dir = getDir(nDirType);
			if (dir != null) {
				String filename = getName(path);
				ret = dir + filename;
			}
		}
		
		return ret;
	}
	
	/**
	 * 既存のセーブファイルをコピーする
	 * 
	 * @param romFullPath ROMファイルフルパス
	 */
	public static void importSaveFile(String romFullPath) {
		if (mRedirectDir && "".length() != 0) {
			String path1 = "" + EmuEngine.getROMSaveBasePath(romFullPath);
			String path2 = getROMSaveBasePath(romFullPath, SaveFileName.DIR_SAVE, mRedirectDir)
				+ ".sav";

			File file1 = new File(path1);
			File file2 = new File(path2);
			// The copy runs only when the source exists and the destination does not, so a save
			// already in the target is never overwritten.
			if (file1.exists() && (file2.exists() == false)) {
				DataImporter.copyFile(file1, file2);
			}
		}
	}
	
	/**
	 * セーブデータファイルリストを取得する
	 * 
	 * @return セーブデータファイルフルパスリスト
	 */
	public static ArrayList<String> createSaveFileList(String romFullPath) {
		return createSaveFileList(romFullPath, mRedirectDir);
	}

	/**
	 * セーブデータファイルリストを取得する
	 * 
	 * @param redirectDir 保存場所ディレクトリ（false: ROM書庫ファイルと同じフォルダ）
	 * @return セーブデータファイルフルパスリスト、ROMファイルパスがnullの場合はnull
	 */
	public static ArrayList<String> createSaveFileList(String romFullPath, boolean redirectDir) {
		// For a non-null ROM path the list always holds 25 entries: five fixed paths, then a state
		// file and a state image for each slot from 0 to 9. An entry can be null when no base path
		// could be built. The list is never empty, so the result is null only when the ROM path is
		// null.
		ArrayList<String> ret = null;
		
		if (romFullPath != null) {
			ArrayList<String> fileList = new ArrayList<String>();
			
			{
				String path = getAutoSaveStatePathInternal(romFullPath, redirectDir);
				fileList.add(path);
				path = getAutoSaveBitmapPathInternal(romFullPath, redirectDir);
				fileList.add(path);
				path = getCheatFilePathInternal(romFullPath, redirectDir);
				fileList.add(path);
				path = getSaveFilePathInternal(romFullPath, redirectDir);
				fileList.add(path);
				path = getRtcFilePathInternal(romFullPath, redirectDir);
				fileList.add(path);
			}
			
			for (int i = 0; i < 10; i++) {
				String path = getSaveStatePathInternal(romFullPath, i, redirectDir);
				fileList.add(path);
				path = getSaveStateBitmapPathInternal(romFullPath, i, redirectDir);
				fileList.add(path);
			}
			
			if (fileList.size() != 0) {
				ret = fileList;
			}
		}
		
		return ret;
	}

	/**
	 * オートステートファイルパスを生成
	 */
	private static String getAutoSaveStatePathInternal(String romFullPath, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_AUTO_STATE, redirectDir);
			if (base != null) {
				ret  = base + ".jga";
			}
		}
		
		return ret;
	}

	/**
	 * オートステート画像ファイルパスを生成
	 */
	private static String getAutoSaveBitmapPathInternal(String romFullPath, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_AUTO_STATE, redirectDir);
			if (base != null) {
				ret  = base + ".jsa";
			}
		}
		
		return ret;
	}

	/**
	 * 状態保存ファイルパスを生成
	 */
	private static String getSaveStatePathInternal(String romFullPath, int slot, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_STATE, redirectDir);
			if (base != null) {
				// The slot number is appended to the extension, so slot 3 gives base.jg3 and slot
				// 10 gives base.jg10.
				ret  = base + ".jg" + slot;
			}
		}
		
		return ret;
	}

	/**
	 * 状態保存画像ファイルパスを生成
	 */
	private static String getSaveStateBitmapPathInternal(String romFullPath, int slot, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_STATE, redirectDir);
			if (base != null) {
				ret  = base + ".js" + slot;
			}
		}
		
		return ret;
	}

	/**
	 * バッテリーセーブファイルパスを生成
	 */
	private static String getSaveFilePathInternal(String romFullPath, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_SAVE, redirectDir);
			if (base != null) {
				ret  = base + ".sav";
			}
		}
		
		return ret;
	}

	/**
	 * RTCセーブファイルパスを生成
	 */
	private static String getRtcFilePathInternal(String romFullPath, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			// RTC data shares the save folder with the battery save and differs from it only by
			// extension.
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_SAVE, redirectDir);
			if (base != null) {
				ret  = base + ".rtc";
			}
		}
		
		return ret;
	}

	/**
	 * チートファイルパスを生成
	 */
	private static String getCheatFilePathInternal(String romFullPath, boolean redirectDir)
	{
		String ret = null;
		
		if (romFullPath != null) {
			String base = getROMSaveBasePath(romFullPath, SaveFileName.DIR_CHEAT, redirectDir);
			if (base != null) {
				ret  = base + ".cht";
			}
		}
		
		return ret;
	}
	
	/**
	 * オートステートファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return オートステートファイルフルパスリスト
	 */
	public static ArrayList<String> getAutoSaveStateFileList(String romFullPath) {
		// Returns four paths in a fixed order: auto state, its image, battery save, then RTC, all
		// built with the current mRedirectDir. getPrevAutoSaveStateFileList keeps the same order,
		// and the two getPrev getters below read indexes 0 and 1 from it.
		ArrayList<String> fileList = new ArrayList<String>();
		{
			String path = getAutoSaveStatePath(romFullPath);
			fileList.add(path);
			path = getAutoSaveBitmapPath(romFullPath);
			fileList.add(path);
			path = getSaveFilePath(romFullPath);
			fileList.add(path);
			path = getRtcFilePath(romFullPath);
			fileList.add(path);
		}
		return fileList;
	}

	/**
	 * 前回のオートステートファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return オートステートファイルフルパスリスト
	 */
	public static ArrayList<String> getPrevAutoSaveStateFileList(String romFullPath) {
		ArrayList<String> fileList = new ArrayList<String>();
		{
			// Appending "0" names the previous copy, so base.jga becomes base.jga0. If a getter
			// returned null, string concatenation gives "null0" rather than null.
			String path = getAutoSaveStatePath(romFullPath) + "0";
			fileList.add(path);
			path = getAutoSaveBitmapPath(romFullPath) + "0";
			fileList.add(path);
			path = getSaveFilePath(romFullPath) + "0";
			fileList.add(path);
			path = getRtcFilePath(romFullPath) + "0";
			fileList.add(path);
		}
		return fileList;
	}
	
	/**
	 * 前回のオートステートファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return オートステートファイルパス
	 */
	public static String getPrevAutoSaveStatePath(String romFullPath) {
		return getPrevAutoSaveStateFileList(romFullPath).get(0);
	}
	
	/**
	 * 前回のオートステート画像ファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return オートステート画像ファイルパス
	 */
	public static String getPrevAutoSaveBitmapPath(String romFullPath) {
		return getPrevAutoSaveStateFileList(romFullPath).get(1);
	}
	
	/**
	 * 1バックステートファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return ファイルパス
	 */
	public static String getUndoSaveStatePath(Context context, String romFullPath)
	{
		String base = EmuEngine.getROMSaveBasePath(romFullPath);
		String filename = getName(base);
		// Undo files always go to the app cache folder whatever mRedirectDir says, named after the
		// ROM base name plus .undo.jga.
		String path = context.getCacheDir() + "/" + filename + ".undo.jga";
		return path;
	}
	
	/**
	 * 1バックステート画像ファイルパスを取得する
	 * 
	 * @param romFullPath ROMファイルフルパス
	 * @return ファイルパス
	 */
	public static String getUndoSaveStateBitmapPath(Context context, String romFullPath)
	{
		String base = EmuEngine.getROMSaveBasePath(romFullPath);
		String filename = getName(base);
		String path = context.getCacheDir() + "/" + filename + ".undo.jsa";
		return path;
	}
	
	/**
	 * パス名のファイル名を取得
	 */
	private static String getName(String path) {
		// Returns the text after the last slash, or the whole string when there is no slash. For
		// example, /a/b/game and game both give game. A null path throws NullPointerException.
		String ret = path;
		
		int index = path.lastIndexOf('/');
		if (index != -1) {
			int size = path.length();
			ret = path.substring(index + 1, size);
		}
		
		return ret;
	}
}
