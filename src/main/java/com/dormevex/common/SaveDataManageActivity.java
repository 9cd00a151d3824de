/*
 * Shows a two-entry settings list for where save data lives and for copying it into the john
 * folder. Tapping the first entry opens a single-choice dialog whose preselected item comes from
 * SaveFileName.isRecirectDir(). Picking an item stores the choice with
 * SaveFileName.setRedirectDir. Switching into the redirected folder then offers a copy through
 * DataImporter, and switching to the ROM folder on KitKat or later shows a warning. The second
 * entry starts the copy dialog directly, and DataImporter reports back through mHandler.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveDataManageActivity extends Activity
	implements AdapterView.OnItemClickListener
{
	private static final String MAP_ELEM_TITLE = "Title";
	/**
	 * onItemClick maps list positions 0 and 1 to these entries in this order, so adding or
	 * reordering items needs a matching change to its switch.
	 */
	private static final int LIST_ITEMS[] = {
		R.string.title_save_data_dir,
		R.string.title_save_data_copy_to_john_dir,
	};
	
	private SimpleAdapter mAdapter = null;
	private List<Map<String, String>> mListInfo = null;
	private DataImporter mDataImporter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_data_manage);
		
		// import save data
		mDataImporter = new DataImporter(this, mHandler);
		
		// adapter
		mListInfo = new ArrayList<Map<String, String>>();
		for (int i = 0; i < LIST_ITEMS.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(MAP_ELEM_TITLE, getString(LIST_ITEMS[i]));
			mListInfo.add(map);
		}
		mAdapter = new SimpleAdapter(
			this,
			mListInfo,
			android.R.layout.simple_list_item_1,
			new String[]{MAP_ELEM_TITLE},
			new int[]{android.R.id.text1}
		);
		
		// list view
		ListView list = findViewById(R.id.listView_save_data);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
		int position, long id)
	{
		switch (position) {
		case 0: // 全般-セーブデータ保存先
			onShowSaveDirDlg();
			break;
		case 1: // 全般-johnエミュレータ保存フォルダへコピー
			onStartCopySaveData(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * セーブデータ保存先変更処理
	 */
	private void onSaveDirChanged(boolean redirectDir) {
		// This is read before setRedirectDir overwrites it, so the copy prompt appears only on a
		// false-to-true change. Picking the folder that is already active copies nothing.
		boolean prev = SaveFileName.isRecirectDir();
		
		// 保存先を変更
		SaveFileName.setRedirectDir(this, redirectDir);
		
		// セーブデータ、セーブステート等のデータをコピーするか聞く
		if (redirectDir && prev == false) {
			onStartCopySaveData(redirectDir);
		}
		
		// KitKat以降でROMフォルダを保存先にした場合は注意を表示
		if (redirectDir == false && EmuEnvironment.isKitkatOrLater()) {
			showCommonDlg(this,
				getString(R.string.title_notice),
				getString(R.string.msg_kitkat_notice));
		}
	}
	
	/**
	 * セーブデータ場所選択ダイアログを表示
	 */
	private void onShowSaveDirDlg() {
		String[] titles = {
			getString(R.string.title_save_data_john_dir),
			getString(R.string.title_save_data_rom_dir),
		};
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.title_save_data_dir);
		// Item 0 is the redirected folder and item 1 the ROM folder. The preselection here and the
		// which == 0 test in the listener both depend on this order.
		dlg.setSingleChoiceItems(
			titles,
			SaveFileName.isRecirectDir() ? 0 : 1,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onSaveDirChanged(which == 0);
				}
			});
		dlg.setNegativeButton(net.lingala.zip4j.R.string.status_bar_notification_info_overflow, null);
		dlg.show();
	}
	
	/**
	 * Only the copy error message is handled; any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DataImporter.HANDLER_ID_FINISH_ERROR: // コピーエラー
				Toast.makeText(SaveDataManageActivity.this,
					getString(R.string.msg_error_copyfile), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * セーブデータのコピーダイアログを表示し、コピーを開始する。
	 */
	private void onStartCopySaveData(boolean copyToJohnDir) {
		mDataImporter.showImportDlg(copyToJohnDir);
	}
	
	/**
	 * 共通ダイアログ（1ボタン）を表示
	 */
	private static void showCommonDlg(Context context, String title, String msg)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setPositiveButton(R.string.button_ok, null);
		dlg.show();
	}
	
	/**
	 * Shows the notice only when the platform is KitKat or later and save data is kept beside the
	 * ROM, meaning redirect is off. Otherwise it does nothing. SaveFileName.setDefRedirectDir
	 * calls this right after it first writes a default.
	 */
	public static void showKitkatUpdateNoticeDlg(Context context) {
		if (EmuEnvironment.isKitkatOrLater()) {
			if (SaveFileName.isRecirectDir() == false) {
				showCommonDlg(context,
					context.getString(R.string.title_notice),
					context.getString(R.string.msg_kitkat_update_notice));
			}
		}
	}
}
