/*
 * Walks a directory tree on a worker thread and appends the canonical path of each ROM not already
 * in the shared list. It reports progress to a Handler with bare message codes. run resolves the
 * root, recurses through searchRomFiles to a depth of 16 folders, and sends code 1 when finished.
 * searchRomFiles sends code 2 before listing each folder and code 3 after each ROM it adds.
 * Setting mCancel from another thread makes the filter reject every entry and ends the child
 * loops, so the walk unwinds early.
 */
package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * roms内のromファイルを検索するスレッド実行クラス
 */
class SearchRomRunnable implements Runnable
{
	/** スレッド停止フラグ */
	public volatile boolean mCancel = false;
	/** 現在検索中のパス */
	public String mSearchPath = "";
	/** romファイル検索のルートディレクトリパス名 */
	private String mRomRootDir = null;
	/** 検索スレッドからメイン画面にメッセージを送出するハンドラ */
	private Handler mHandler = null;
	/** romファイルリスト List&lt;String&gt; */
	private ArrayList<String> mRomPathList = null;
	
	/**
	 * コンストラクタ
	 * @param romRootDir romを検索するルートディレクトリパス名
	 * @param handler 検索スレッドからメイン画面にメッセージを送出するハンドラ
	 * @param romPathList romファイルリスト ArrayList&lt;String&gt;
	 */
	public SearchRomRunnable(String romRootDir, Handler handler, ArrayList<String> romPathList)
	{
		mRomRootDir = romRootDir;
		mHandler = handler;
		mRomPathList = romPathList;
	}
	
	/**
	 * スレッド実行処理
	 */
	public void run()
	{
		// Any exception during the walk is caught here. Both the early return and the normal end
		// send code 1 once, so the caller always learns that the search ended.
		try {
			File file = new File(mRomRootDir);
			// Canonicalising the root first keeps isSymbolicLink from rejecting it when the given
			// root path itself passes through a link.
			file = file.getCanonicalFile();
			if (file.exists() == false || file.isDirectory() == false) {
				// 検索終了を通知
				mHandler.sendEmptyMessage(1);
				return;
			}

			searchRomFiles(file, 1);
		} catch (Exception e) {
		}

		// 検索終了を通知
		mHandler.sendEmptyMessage(1);
	}
	private static final int PATH_LEVEL_LIMIT = 16;
	
	boolean isSymbolicLink(File f)
	{
		// Starts as true, so a folder whose paths cannot be resolved is treated as a link and
		// skipped. A path counts as a link when its absolute and canonical forms differ.
		boolean ret = true;

		try {
			String p1 = f.getAbsolutePath();
			String p2 = f.getCanonicalPath();
			ret = (p1.equals(p2) == false);
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	boolean isSystemDir(File f)
	{
		boolean ret = false;
		String[] systemFolders = {
			"/system",
			"/data",
			"/root",
			"/proc",
			"/dev",
			"/sys",
			"/cache",
			"/config",
			"/sbin",
			"/acct",
			"/d",
			"/etc",
			"/proc",
			"/mnt",
			"/preload",
			"/vendor",
		};

		try {
			String path = f.getAbsolutePath();
			// Only exact matches count, so /system itself is skipped, but a folder named /systemx
			// is still searched.
			for (int i = 0; i < systemFolders.length; i++) {
				if (path.equals(systemFolders[i])) {
					ret = true;
					break;
				}
			}
		} catch (Exception e) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Check if this folder is exclusive.
	 */
	boolean isExclusiveDir(File f) {
		boolean ret = false;
		String[] exclusiveFolders = {
			"/storage/emulated",
		};
		
		try {
			String path = f.getAbsolutePath();
			for (int i = 0; i < exclusiveFolders.length; i++) {
				if (path.equals(exclusiveFolders[i])) {
					ret = true;
					break;
				}
			}
		} catch (Exception e) {
			ret = true;
		}
		
		return ret;
	}
	
	boolean isHidden(File f) {
		boolean ret = false;
		String name = f.getName();
		// Only folders reach this check, so a dot-named folder is skipped along with everything
		// under it. The filter never checks ROM files for a leading dot, so they can still be
		// listed.
		ret = name.startsWith(".");
		return ret;
	}
	
	/**
	 * romファイルを再帰的に検索
	 * @param path 検索ディレクトリ
	 * @param dirLevel 検索ディレクトリレベル
	 */
	void searchRomFiles(File path, final int dirLevel)
	{
		// The root is level 1, so folders up to 16 levels deep are searched and anything deeper is
		// ignored.
		if (dirLevel > PATH_LEVEL_LIMIT) {
			return;
		}
		
		if (isSystemDir(path) || isExclusiveDir(path)) {
			return;
		}
		
		if (isSymbolicLink(path)) {
			return;
		}
		
		if (isHidden(path)) {
			return;
		}
		
		try {
			mSearchPath = path.getName();
			// 検索ディレクトリの変更を通知
			mHandler.sendEmptyMessage(2);
			File[] children = EmuEnvironment.listFiles(path,
				new FileFilter() {
					public boolean accept(File f)
					{
						boolean ret = false;
						
						// After cancellation, no entry is accepted, so neither folders nor ROMs
						// from this listing are visited.
						if (mCancel) {
							// cancel search thread
							ret = false;
						} else {
							if (f.isDirectory()) {
								// search thread target folder
								ret = true;
							} else {
								String s = f.getPath();

								if (EmuEngine.isROM(s)) {
									// skip already listed path.
									if (mRomPathList.indexOf(s) == -1) {
										ret = true;
									} 
								}
							}
						}

						return ret;
					}
				});
			
			if (children != null) {
				// mCancel is checked again before each child, so a cancel stops the loop between
				// entries.
				for (int i = 0; i < children.length && !mCancel; ++i) {
					File f = children[i];
					if (f.isDirectory()) {
						// 再帰的に検索
						// Folders go in as found, so isSymbolicLink can skip a link to a folder.
						searchRomFiles(f, dirLevel + 1);
					} else {
						// A ROM reached through a link is listed under its real path.
						f = f.getCanonicalFile();
						mRomPathList.add(f.getPath());
						// ROM追加を通知
						mHandler.sendEmptyMessage(3);
					}
				}
			}
		} catch (Exception e) {}

		return;
	}
}
