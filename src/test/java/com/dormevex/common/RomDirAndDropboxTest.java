/*
 * Robolectric tests for the folder chooser, the links to a separate sync app, and the background
 * service that answers that app. The chooser tests open RomDirActivity at a start path under a
 * temporary folder, drive its list and buttons, and read the chosen path from the activity result.
 * The sync tests register a package with a given version code in the shadow package manager. They
 * then check whether DbxConnect opens the app's own screens or its store page. The service test
 * stores a rom list in default preferences and waits for the service's broadcast reply.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RomDirAndDropboxTest {
	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	private RomDirActivity openDir(String start) {
		// The start folder is passed as an extra; setup runs the activity up to resumed, so the
		// list is filled before the test reads it.
		Intent intent = new Intent(context, RomDirActivity.class).putExtra(RomDirActivity.INTENT_START_PATH, start);
		return Robolectric.buildActivity(RomDirActivity.class, intent).setup().get();
	}

	@Test
	public void folderChooserGoesInAndBackAndReturnsTheFolder() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "b").mkdirs();
		new File(root, "A/inner").mkdirs();
		// Two folders and one rom file are created; the rows show only the folders.
		TestUtil.makeFile(root, "file.gba", 1);
		RomDirActivity activity = openDir(root.getPath());
		ListView list = activity.findViewById(R.id.listView_dir);
		assertEquals(Arrays.asList("A", "b"), Arrays.asList(TestUtil.rows(list).toArray()));

		// Tapping a row enters that folder and shows its path.
		shadowOf(list).performItemClick(0);
		TextView path = activity.findViewById(R.id.textView_path);
		assertEquals(root + "/A", path.getText().toString());
		assertEquals(Arrays.asList("inner"), TestUtil.rows(list));
		// Back returns to the parent folder.
		activity.findViewById(R.id.BackButton).performClick();
		assertEquals(root.getPath(), path.getText().toString());
		// Select Here finishes with RESULT_OK and the current folder as INTENT_RESULT_PATH.
		activity.findViewById(R.id.SelectHereButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(root.getPath(), shadowOf(activity).getResultIntent().getStringExtra(RomDirActivity.INTENT_RESULT_PATH));

		activity = openDir("/");
		// At the root there is no parent, so Back is disabled.
		assertFalse(activity.findViewById(R.id.BackButton).isEnabled());
		// Default Folder returns the default rom folder whatever the start path.
		activity.findViewById(R.id.DefaultFolderButton).performClick();
		assertEquals(EmuEnvironment.getDefaultRomDir(), shadowOf(activity).getResultIntent().getStringExtra(RomDirActivity.INTENT_RESULT_PATH));
	}

	private void installSyncApp(int versionCode) {
		// Registers an installed package whose version code decides which path DbxConnect takes.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dormevex.dbxsync";
		info.versionCode = versionCode;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void withoutTheSyncAppSettingsAndManageOpenTheStore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without the app, showPreferences returns false and opens the app's store page instead.
		assertFalse(DbxConnect.showPreferences(activity, DbxConnect.REQ_CODE_DBXSYNC_PREF));
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());
		installSyncApp(1000);
		// With version 1000 installed, the manage request still goes to the store page.
		DbxConnect.showManageDropboxDialog(activity, "/roms/a.gba");
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void withTheSyncAppItsScreensGetTheSaveFiles() {
		installSyncApp(2000);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With version 2000, showPreferences returns true and starts the app's settings screen for
		// a result.
		assertTrue(DbxConnect.showPreferences(activity, DbxConnect.REQ_CODE_DBXSYNC_PREF));
		Intent pref = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.dormevex.dbxsync.DbxSyncPrefActivity", pref.getComponent().getClassName());

		String[] actions = {"SYNCHRONIZEDATA", "DELETEDATA", "UPLOADGAME"};
		// The three dialog items map, in order, to the three actions sent to the app's transfer
		// screen.
		for (int i = 0; i < actions.length; i++) {
			DbxConnect.showManageDropboxDialog(activity, "/roms/a.gba");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// OK starts disabled until an item is chosen.
			assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			shadowOf(dialog).clickOnItem(i);
			// The row is also marked checked by hand, in addition to the click.
			dialog.getListView().setItemChecked(i, true);
			assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The main looper is run so that any start posted by the click is recorded before it
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.dormevex.dbxsync.DbxDlUlService." + actions[i], intent.getAction());
			assertEquals("com.dormevex.dbxsync.DbxDlUlActivity", intent.getComponent().getClassName());
			assertEquals("/roms/a.gba", intent.getStringExtra(DbxConnect.INTENT_ROMPATH));
			// The intent carries the rom path and the save-file list that SaveFileName builds for
			// it.
			assertEquals(SaveFileName.createSaveFileList("/roms/a.gba"), intent.getStringArrayListExtra(DbxConnect.INTENT_PATHLIST));
		}
	}

	@Test
	public void serviceAnswersTheRomList() throws Exception {
		// Rom paths are stored under numbered RomList_Path keys.
		prefs.edit().putString("RomList_Path0", "/roms/a.gba").putString("RomList_Path1", "/roms/b.gba").commit();
		Robolectric.buildService(DbxConnectService.class,
				new Intent(DbxConnectService.class.getName() + ".QUERY_ROMLIST")).create().startCommand(0, 1);
		// The test waits until a broadcast is recorded before reading the reply.
		TestUtil.idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent list = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.dormevex.dbxsync.ROMLIST", list.getAction());
		// The reply is addressed only to the sync app's package and lists the stored paths in key
		// order.
		assertEquals("com.dormevex.dbxsync", list.getPackage());
		assertEquals(Arrays.asList("/roms/a.gba", "/roms/b.gba"), list.getStringArrayListExtra(DbxConnect.INTENT_PATHLIST));
	}
}
