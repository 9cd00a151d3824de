/*
 * Bridges this app to a separate companion sync package. It checks whether that package is
 * installed, and whether its version code is at least 2000. It then starts the package's
 * preference activity, its download/upload activity or service, or broadcasts it the ROM path
 * list. The activity, service and broadcast intents carry the emulator index (always EMU_GBA), the
 * ROM path, the save-file path list and the redirect-dir flag. When the package is missing, the
 * preference and dialog entry points open its store page instead. Launch failures are swallowed
 * and reported as a false return rather than thrown.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;

public class DbxConnect {
	private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
	private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
	private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";
	private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";
	public static final String INTENT_EMUINDEX = "EmuIndex";
	public static final String INTENT_ROMPATH = "RomPath";
	public static final String INTENT_PATHLIST = "PathList";
	public static final String INTENT_UPLOAD = "Upload";
	public static final String INTENT_REDIRECTDIR = "RedirectDir";
	private static final String DBXSYNC_ACTION_SYNCRONIZE_DATA = "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA";
	private static final String DBXSYNC_ACTION_DELETE_DATA = "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA";
	private static final String DBXSYNC_ACTION_UPLOAD_GAME = "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME";
	private static final String DBXSYNC_ACTION_ROMLIST = "com.dormevex.dbxsync.ROMLIST";
	public static final int EMU_NES = 0;
	public static final int EMU_GBC = 1;
	public static final int EMU_GBA = 2;
	public static final int EMU_SNES = 3;
	public static final int EMU_UNKNOWN = -1;
	public static final int REQ_CODE_DBXSYNC_PREF = 1000;
	public static final int REQ_CODE_DBXSYNC_DL = 1001;
	public static final int REQ_CODE_DBXSYNC_UL = 1002;
	public static final int REQ_CODE_DBXSYNC_SYNC = 1003;

	/**
	 * Returns true only when the package manager resolves the companion package; an absent package
	 * makes getApplicationInfo throw NameNotFoundException, which the catch turns into false.
	 */
	public static boolean isDbxSyncInstalled(Context context) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
			if (ai != null) {
				result = true;
			}
		} catch (Exception e) {
		}
		return (result);
	}

	/**
	 * Version code 2000 or higher counts as version 2, e.g. 1999 gives false and 2000 gives true;
	 * a missing package throws and also gives false.
	 */
	public static boolean isDbxSyncV2Installed(Context context) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(DBXSYNC_PACKAGE_NAME, 0);
			if (pi.versionCode >= 2000) {
				result = true;
			}
		} catch (Exception e) {
		}
		return (result);
	}

	/**
	 * The return value only tells whether the package was installed and the preference launch was
	 * attempted; false means the store page was opened instead.
	 */
	public static boolean showPreferences(Activity activity, int requestCode) {
		boolean result = false;
		if (isDbxSyncInstalled(activity)) {
			showPreferencesInternal(activity, requestCode);
			result = true;
		} else {
			showMarketInternal(activity);
		}
		return (result);
	}

	/**
	 * Targets the preference activity by explicit class name; its result comes back to the
	 * caller's onActivityResult under requestCode.
	 */
	private static boolean showPreferencesInternal(Activity activity,
			int requestCode) {
		boolean result = false;
		try {
			Intent intent = new Intent();
			intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME
					+ DBXSYNC_PREF_ACTIVITY);
			intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRecirectDir());
			activity.startActivityForResult(intent, requestCode);
			result = true;
		} catch (Exception e) {
		}
		return (result);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; if no app handles the
	 * market URI, the exception is ignored.
	 */
	private static void showMarketInternal(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Public overload with no action: it delegates with a null action, so only the explicit class
	 * name routes the intent.
	 */
	public static boolean startDlUlActivity(Activity activity, String filePath,
			int requestCode, boolean upload) {
		return (startDlUlActivity(activity, null, filePath, requestCode, upload));
	}

	public static boolean startDlUlService(Activity activity, String filePath,
			boolean upload) {
		return (startDlUlService(activity, null, filePath, upload));
	}

	/**
	 * The save-file list for filePath is built first; if it comes back null, nothing is launched
	 * and false is returned.
	 */
	private static boolean startDlUlActivity(Activity activity,
			String dbxAction, String filePath, int requestCode, boolean upload) {
		boolean result = false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName
					.createSaveFileList(filePath);
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName(DBXSYNC_PACKAGE_NAME,
							DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY);
					intent.putExtra(INTENT_EMUINDEX, EMU_GBA);
					intent.putExtra(INTENT_ROMPATH, filePath);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, upload);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName
							.isRecirectDir());
					intent.setAction(dbxAction);
					// a request code of 0 means no result is expected
					if (requestCode == 0) {
						activity.startActivity(intent);
					} else {
						activity.startActivityForResult(intent, requestCode);
					}
					result = true;
				} catch (Exception e) {
				}
			}
		}
		return (result);
	}

	/**
	 * Carries the same extras as the activity variant but is delivered to the companion's service,
	 * so no result flows back to the caller.
	 */
	private static boolean startDlUlService(Activity activity,
			String dbxAction, String filePath, boolean upload) {
		boolean result = false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName
					.createSaveFileList(filePath);
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName(DBXSYNC_PACKAGE_NAME,
							DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE);
					intent.putExtra(INTENT_EMUINDEX, EMU_GBA);
					intent.putExtra(INTENT_ROMPATH, filePath);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, upload);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName
							.isRecirectDir());
					intent.setAction(dbxAction);
					activity.startService(intent);
					result = true;
				} catch (Exception e) {
				}
			}
		}
		return (result);
	}

	/**
	 * setPackage limits delivery to the companion package; the list is read from the default
	 * shared preferences.
	 */
	public static void sendRomListIntent(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		ArrayList<String> list = RomListActivity.getRomPathList(prefs);
		Intent intent = new Intent();
		intent.setAction(DBXSYNC_ACTION_ROMLIST);
		intent.setPackage(DBXSYNC_PACKAGE_NAME);
		intent.putExtra(INTENT_EMUINDEX, EMU_GBA);
		intent.putStringArrayListExtra(INTENT_PATHLIST, list);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Needs the version-2 companion, otherwise the store page opens. The dialog opens with nothing
	 * selected and OK disabled, and choosing a row enables OK.
	 */
	public static void showManageDropboxDialog(final Activity activity, final String romPath){
		if(!isDbxSyncV2Installed(activity)){
			showMarketInternal(activity);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
		builder.setNegativeButton(net.lingala.zip4j.R.string.status_bar_notification_info_overflow, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				AlertDialog ad = (AlertDialog) dialog;
				ListView lv = ad.getListView();
				// The checked row picks the action. Row 0 syncs and waits for a result under
				// REQ_CODE_DBXSYNC_SYNC. Rows 1 (delete) and 2 (upload game) use request code 0,
				// so no result is expected. Any other position does nothing.
				int pos = lv.getCheckedItemPosition();
				switch(pos){
					case 0:
						DbxConnect.startDlUlActivity(activity, DBXSYNC_ACTION_SYNCRONIZE_DATA, romPath, DbxConnect.REQ_CODE_DBXSYNC_SYNC, true);
						break;
					case 1:
						DbxConnect.startDlUlActivity(activity, DBXSYNC_ACTION_DELETE_DATA, romPath, 0, true);
						break;
					case 2:
						DbxConnect.startDlUlActivity(activity, DBXSYNC_ACTION_UPLOAD_GAME, romPath, 0, true);
						break;
				}
			}});
		// A checked index of -1 means no row is preselected.
		builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						AlertDialog ad = (AlertDialog) dialog;
						Button b = ad.getButton(DialogInterface.BUTTON_POSITIVE);
						if(item == ListView.INVALID_POSITION){
							b.setEnabled(false);
						} else {
							b.setEnabled(true);
						}
					}
				});
		AlertDialog ad = builder.show();
		// Runs after show(), because the dialog's buttons exist only once the dialog has been
		// created.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
}
