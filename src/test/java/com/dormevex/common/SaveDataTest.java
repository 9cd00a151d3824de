/*
 * Drives SaveDataManageActivity and SaveFileName to check where save, state, cheat, RTC and bitmap
 * files go, with and without the redirect to the data folder, and what the copy dialog does. setUp
 * makes two ROM files, stores three RomList_Path entries and initialises SaveFileName. tearDown
 * turns the redirect back on, so every test starts with redirect on unless it switches it off
 * itself. Each copy shows a progress dialog, and the copy helper keeps idling the main looper
 * until that dialog closes.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dormevex.johngbalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private SharedPreferences prefs;
	private File roms;
	private String rom1, rom2;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		roms = tmp.newFolder("roms");
		rom1 = TestUtil.makeFile(roms, "One.gba", 10).getPath();
		rom2 = TestUtil.makeFile(roms, "Two.gba", 10).getPath();
		// commit writes the entries at once, before SaveFileName.init and any activity that opens
		// later.
		prefs.edit().putString("RomList_Path0", rom1).putString("RomList_Path1", "/").putString("RomList_Path2", rom2).commit();
		SaveFileName.init(context);
	}

	@After
	public void tearDown() {
		// Restores the redirect that switchingFolders and the other tests may have turned off.
		SaveFileName.setRedirectDir(context, true);
	}

	private static void write(String path, String text) throws Exception {
		// Redirected and ROM-folder paths may point into folders that do not exist yet.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private SaveDataManageActivity open() {
		return Robolectric.buildActivity(SaveDataManageActivity.class).setup().get();
	}

	/** Ticks the copy dialog's boxes, presses OK and waits for the copy to end. */
	private void copy(boolean overwrite, boolean delete) throws Exception {
		// The first box sets overwrite and the second sets delete-after-copy. OK starts the copy,
		// and idling lets the progress dialog appear before it is fetched.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(net.lingala.zip4j.R.id.right_icon)).setChecked(overwrite);
		((CheckBox) dialog.findViewById(net.lingala.zip4j.R.id.notification_main_column_container)).setChecked(delete);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Polls for at most ten seconds before failing with "timed out".
		TestUtil.idleUntil(() -> !progress.isShowing());
	}

	@Test
	public void copyingIntoTheDataFolderKeepsOrOverwritesAndMoves() throws Exception {
		// With the redirect off, the two writes below land next to the ROMs.
		SaveFileName.setRedirectDir(context, false);
		write(SaveFileName.getSaveFilePath(rom1), "rom folder save");
		write(SaveFileName.getSaveStatePath(rom2, 3), "rom folder state");
		// Index 3 of rom1's redirected list is its .sav, and index 11 of rom2's is the slot 3
		// state, as the two asserts below confirm.
		String redirected1 = SaveFileName.createSaveFileList(rom1, true).get(3);
		String redirected2 = SaveFileName.createSaveFileList(rom2, true).get(11);
		write(redirected1, "data folder save");
		assertEquals(SaveFileName.getDir(SaveFileName.DIR_SAVE) + "One.sav", redirected1);
		assertEquals(SaveFileName.getDir(SaveFileName.DIR_STATE) + "Two.jg3", redirected2);

		SaveDataManageActivity activity = open();
		// Row 1 opens the copy dialog; row 0 is the folder switch used in the next test.
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(1);
		// Without overwrite, the data folder's existing save is kept while the missing state is
		// still copied. Without delete, the source stays.
		copy(false, false);
		assertEquals("data folder save", read(redirected1));
		assertEquals("rom folder state", read(redirected2));
		assertTrue(new File(SaveFileName.getSaveStatePath(rom2, 3)).exists());

		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(1);
		// Overwrite plus delete replaces the data folder's save and removes both ROM-folder files.
		copy(true, true);
		assertEquals("rom folder save", read(redirected1));
		assertFalse(new File(SaveFileName.getSaveFilePath(rom1)).exists());
		assertFalse(new File(SaveFileName.getSaveStatePath(rom2, 3)).exists());
		// A copy that succeeds shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		// Moving without overwrite keeps the destination and still deletes the source.
		write(SaveFileName.getSaveFilePath(rom1), "newer rom folder save");
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(1);
		copy(false, true);
		assertEquals("rom folder save", read(redirected1));
		assertFalse(new File(SaveFileName.getSaveFilePath(rom1)).exists());
	}

	@Test
	public void switchingFoldersOffersTheCopyOrShowsTheNotice() throws Exception {
		SaveDataManageActivity activity = open();
		// Row 0 offers the folder choice. Item 1 turns the redirect off, so the auto state moves
		// next to the ROM, and the notice dialog is shown.
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(SaveFileName.isRecirectDir());
		assertEquals(roms + "/One.jga", SaveFileName.getAutoSaveStatePath(rom1));
		assertEquals(activity.getString(R.string.msg_kitkat_notice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The cheat file is written while the redirect is off, so it sits next to the ROM until
		// the copy below.
		write(SaveFileName.getCheatFilePath(rom1), "cheats");
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(0);
		// Item 0 turns the redirect back on, stores it in SaveFileName_RedirectDir, and opens the
		// copy-to-data-folder dialog. A default copy then puts the cheat file at the redirected
		// path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(SaveFileName.isRecirectDir());
		assertTrue(prefs.getBoolean("SaveFileName_RedirectDir", false));
		assertEquals(activity.getString(R.string.msg_copy_data_to_john_dir), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		copy(false, false);
		assertEquals("cheats", read(SaveFileName.getCheatFilePath(rom1)));
	}

	@Test
	public void aFailedCopyGivesTheErrorToast() throws Exception {
		SaveFileName.setRedirectDir(context, false);
		write(SaveFileName.getSaveFilePath(rom1), "save");
		File saveDir = new File(SaveFileName.getDir(SaveFileName.DIR_SAVE));
		deleteTree(saveDir);
		saveDir.getParentFile().mkdirs();
		// A plain file where the save folder should be makes the copy into it fail, and the test
		// expects the error toast.
		Files.write(saveDir.toPath(), new byte[1]); // a file where the folder should be

		SaveDataManageActivity activity = open();
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(1);
		copy(true, false);
		assertEquals(activity.getString(R.string.msg_error_copyfile), ShadowToast.getTextOfLatestToast());
		saveDir.delete();
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, so recursion ends there.
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	@Test
	public void pathsInBothLocations() {
		SaveFileName.setRedirectDir(context, false);
		// With the redirect off, each kind keeps the ROM's base name next to the ROM with its own
		// extension, for example .js9 for slot 9's bitmap. The previous auto state adds a 0, the
		// undo state always goes to the cache folder, and the list holds 25 paths.
		assertEquals(roms + "/One.jsa", SaveFileName.getAutoSaveBitmapPath(rom1));
		assertEquals(roms + "/One.js9", SaveFileName.getSaveStateBitmapPath(rom1, 9));
		assertEquals(roms + "/One.rtc", SaveFileName.getRtcFilePath(rom1));
		assertNull(SaveFileName.getCurrentSaveDir());
		assertEquals(25, SaveFileName.createSaveFileList(rom1).size());
		assertEquals(roms + "/One.jga0", SaveFileName.getPrevAutoSaveStatePath(rom1));
		assertEquals(context.getCacheDir() + "/One.undo.jga", SaveFileName.getUndoSaveStatePath(context, rom1));

		SaveFileName.setRedirectDir(context, true);
		// With the redirect on, save, autostate and cheat are sibling folders under
		// /Dormevex/GBA/, and getCurrentSaveDir gives the save folder.
		String base = SaveFileName.getDir(SaveFileName.DIR_SAVE);
		assertTrue(base.endsWith("/Dormevex/GBA/save/"));
		assertEquals(base, SaveFileName.getCurrentSaveDir());
		assertEquals(base.replace("/save/", "/autostate/One.jga"), SaveFileName.getAutoSaveStatePath(rom1));
		assertEquals(base.replace("/save/", "/cheat/One.cht"), SaveFileName.getCheatFilePath(rom1));
		assertNull(SaveFileName.createSaveFileList(null));
	}
}
