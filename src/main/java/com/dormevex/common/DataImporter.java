/*
 * Copies or moves the save files of every ROM remembered in shared preferences between each ROM's
 * own folder and a separate redirect folder. showImportDlg collects the overwrite and
 * delete-source options; OK builds the ROM list and starts a worker thread. The worker reports
 * progress and its result to mHandler, which runs on the thread that called startImport.
 * finishImport then joins the worker, closes the progress dialog and sends
 * HANDLER_ID_FINISH_SUCCESS or HANDLER_ID_FINISH_ERROR to the caller's handler. mCancel and
 * mCurrentCount are plain fields written on one thread and read on the other.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataImporter {
	/**
	 * Message codes for mHandler; finishImport sends the two FINISH codes on to the caller's
	 * handler.
	 */
	public static final int HANDLER_ID_FINISH_SUCCESS  = 0;
	public static final int HANDLER_ID_FINISH_ERROR  = 1;
	public static final int HANDLER_ID_UPDATEPROGRESS  = 2;
	
	private Context mContext = null;
	private Handler mParentHandler = null;
	private Handler mHandler = null;
	private Thread mThread = null;
	private ProgressDialog mProgressDlg = null;
	private ArrayList<String> mRomList = null;
	private Window mParentWindow = null;
	
	private boolean mCancel = false;
	private int mCurrentCount = 0;
	
	/**
	 * Both checkbox options start unchecked and keep their last value across calls on the same
	 * instance; the dialog's boxes show that value.
	 */
	private boolean mDeleteSrcFile = false;
	private boolean mOverWriteDstFile = false;
	private boolean mCopyToRedirectDir = true;

	public DataImporter(Activity activity, Handler handler) {
		mContext = activity;
		mParentHandler = handler;
		mParentWindow = activity.getWindow();
	}

	/**
	 * True copies from each ROM's folder into the redirect folder; false copies the other way.
	 */
	public void showImportDlg(boolean copyToRedirectDir) {
		mCopyToRedirectDir = copyToRedirectDir;
		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.save_data_copy_dlg, null);
		
		CheckBox checkBox = layout.findViewById(net.lingala.zip4j.R.id.right_icon);
		checkBox.setChecked(mOverWriteDstFile);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mOverWriteDstFile = isChecked;
			}
		});
		checkBox = layout.findViewById(net.lingala.zip4j.R.id.notification_main_column_container);
		checkBox.setChecked(mDeleteSrcFile);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDeleteSrcFile = isChecked;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.title_copy_data);
		builder.setMessage(copyToRedirectDir ? R.string.msg_copy_data_to_john_dir : R.string.msg_copy_data_from_john_dir);
		builder.setView(layout);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				makeRomList();
				startImport();
			}
		});
		builder.setNegativeButton(net.lingala.zip4j.R.string.status_bar_notification_info_overflow, null);
		builder.show();
	}

	/**
	 * Reads keys RomList_Path0, RomList_Path1 and so on until the first missing or empty value.
	 * Entries equal to "/" are skipped without ending the scan. With Path0="/a.gba", Path1="/",
	 * Path2 missing, the list is just "/a.gba".
	 */
	private void makeRomList() {
		mRomList = new ArrayList<String>();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		for(int i=0; ; i++) {
			final String path = pref.getString("RomList_Path"+i, "");
			if(path.length() == 0) {
				break;
			}else if(path.equals("/")) {
				continue;
			}else{
				mRomList.add(path);
			}
		}
	}

	private void startImport(){
		mCancel = false;
		mCurrentCount = 0;
		
		mProgressDlg = new ProgressDialog(mContext);
		// The later setCancelable(true) wins, so back or the negative button cancels the dialog
		// and sets mCancel.
		mProgressDlg.setCancelable(false);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setProgress(0);
		mProgressDlg.setMax(mRomList.size());
		mProgressDlg.setTitle(R.string.title_copy_data);
		mProgressDlg.setMessage(mContext.getString(R.string.msg_copy_data_progress));
		mProgressDlg.setCancelable(true);
		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(net.lingala.zip4j.R.string.status_bar_notification_info_overflow), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.cancel();
			}
		});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				// The worker checks this flag only between ROMs, so files of the ROM in progress
				// still finish.
				mCancel = true;
			}
		});
		mProgressDlg.setProgress(mCurrentCount);

		// Created inside startImport so messages are handled on the calling thread, where dialog
		// updates are allowed.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HANDLER_ID_FINISH_SUCCESS:
					finishImport(false);
					break;
				case HANDLER_ID_FINISH_ERROR:
					finishImport(true);
					break;
				case HANDLER_ID_UPDATEPROGRESS:
					mProgressDlg.setProgress(mCurrentCount);
					break;
				}
			}
		};
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = importData();
				mHandler.sendEmptyMessage(success ? HANDLER_ID_FINISH_SUCCESS : HANDLER_ID_FINISH_ERROR);
			}
		});
		mProgressDlg.show();
		// Keeps the screen on during the copy; finishImport clears the flag.
		mParentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mThread.start();
	}

	/**
	 * Cancellation returns true and is reported as success. Progress shows the index of the ROM
	 * being processed; with three ROMs it reads 0, 1, 2 and never reaches the maximum. The first
	 * copy failure stops the loop and reports an error.
	 */
	private boolean importData() {
		SaveFileName.makeDirs();
		
		for(int i=0; i<mRomList.size(); i++) {
			if(mCancel) {
				return true;
			}
			
			mCurrentCount = i;
			mHandler.sendEmptyMessage(HANDLER_ID_UPDATEPROGRESS);
			
			if(importData(mRomList.get(i)) == false) {
				return false;
			}
		}

		return true;
	}
	
	private void finishImport(boolean error) {
		// The worker has already sent its final message by the time this runs, so join returns
		// almost at once.
		if(mThread != null) {
			try{
				mThread.join();
			}catch(InterruptedException e){}
			mThread = null;
		}
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		mParentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mParentHandler.sendEmptyMessage(error ? HANDLER_ID_FINISH_ERROR : HANDLER_ID_FINISH_SUCCESS);
	}
	
	/**
	 * Copies with a single transferTo call and succeeds only when the transferred byte count
	 * equals the source size. Any exception or short transfer deletes the destination, so no
	 * partial file is left behind.
	 */
	public static boolean copyFile(File src, File dst) {
        boolean ret = false;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try{
            inputChannel = new FileInputStream(src).getChannel();
            outputChannel = new FileOutputStream(dst).getChannel();
            final long size = inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            if(inputChannel.size() == size){
                ret = true;
            }
        }catch(Exception e){
        }finally{
            if(inputChannel != null){
                try{inputChannel.close();}
                catch(IOException e){}
            }
            if(outputChannel != null){
                try{outputChannel.close();}
                catch(IOException e){}
            }
        }
        if(ret == false){ // copy error
            dst.delete();
        }
        return ret;
	}
	
	private boolean importData(String romPath) {
		// the save data of the currently opened ROM is left as it is
		if(EmuEngine.isOpened()) {
			final String path = EmuEngine.getROMFullPath();
			if(romPath.equals(path)) {
				return true;
			}
		}
		
		// Both lists come from the same ROM path, and index i in each is taken as the same save
		// file in the two folders.
		final ArrayList<String> fileListRomDir = SaveFileName.createSaveFileList(romPath, false);
		final ArrayList<String> fileListRedirectDir = SaveFileName.createSaveFileList(romPath, true);
		for(int i=0; i<fileListRomDir.size(); i++) {
			File fileSrc, fileDst;
			if(mCopyToRedirectDir) {
				fileSrc = new File(fileListRomDir.get(i));
				fileDst = new File(fileListRedirectDir.get(i));
			}else{
				fileSrc = new File(fileListRedirectDir.get(i));
				fileDst = new File(fileListRomDir.get(i));
			}
			if(fileSrc.exists()) {
				if(mDeleteSrcFile && (mOverWriteDstFile || (fileDst.exists() == false))) {
					// When moving onto a destination that may be replaced, a rename is tried
					// first. If it fails, the code falls back to copy plus delete.
					if(fileSrc.renameTo(fileDst)) {
						continue;
					}
				}
				// An existing destination is replaced only when overwrite is chosen. Otherwise the
				// destination is kept, and the source is still deleted if delete was chosen.
				if(mOverWriteDstFile || (fileDst.exists() == false)) {
					if(copyFile(fileSrc, fileDst)) {
						// The source's modification time is carried over so the copy keeps its
						// original timestamp.
						fileDst.setLastModified(fileSrc.lastModified());
						if(mDeleteSrcFile) {
							fileSrc.delete();
						}
					}else{
						// One failed copy aborts this ROM and, through the caller, the whole
						// import.
						return false;
					}
				}else{
					if(mDeleteSrcFile) {
						fileSrc.delete();
					}
				}
			}
		}
		return true;
	}
}
