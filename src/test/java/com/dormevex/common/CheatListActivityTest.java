/*
 * Robolectric tests of the cheat list screen and of the EmuCheat rules it uses, run against a ROM
 * file in a temporary folder. setUp turns the save-file redirect off so the .cht file is written
 * next to the ROM, and tearDown turns it back on. Dialogs are driven through menu clicks and the
 * shadow's latest dialog, and context menu actions through TestUtil.contextItem.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private String romPath;

	@Before
	public void setUp() throws Exception {
		// Creates a 100-byte Game.gba; the cheat file is expected at the same path with a .cht
		// extension.
		romPath = TestUtil.makeFile(tmp.newFolder("roms"), "Game.gba", 100).getPath();
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), true);
	}

	private ActivityController<CheatListActivity> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheatListActivity.class);
		intent.putExtra(CheatListActivity.INTENT_ROMPATH, romPath);
		return Robolectric.buildActivity(CheatListActivity.class, intent).setup();
	}

	/** Types a name and code into the add dialog and presses OK; returns the dialog. */
	static AlertDialog addCheat(CheatListActivity activity, String name, String code) {
		// Static and not private, so other test classes in the package can reuse it with a screen
		// opened the same way.
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText) dialog.findViewById(net.lingala.zip4j.R.id.title)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static ListView list(CheatListActivity activity) {
		return activity.findViewById(R.id.listView_cheat);
	}

	@Test
	public void addEditToggleDeleteAreSavedBesideTheRom() throws Exception {
		ActivityController<CheatListActivity> controller = open();
		CheatListActivity activity = controller.get();
		// Whitespace, blank lines and lower case in the code are normalised: the expected text is
		// the name followed by one upper-case line per group.
		AlertDialog dialog = addCheat(activity, "Money", " 0123abcd  4567\r\n\r\nEF01 ");
		assertFalse(dialog.isShowing());
		assertEquals("Money\n0123ABCD\n4567\nEF01", list(activity).getAdapter().getItem(0).toString());
		assertTrue(list(activity).isItemChecked(0));

		// Five digits are rejected: the dialog stays open and a toast shows the invalid-code
		// message.
		dialog = addCheat(activity, "Bad", "12345");
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		dialog.dismiss();
		addCheat(activity, "Lives", "99999999");

		// The rows are now Money at 0 and Lives at 1, and editing row 1 prefills its code.
		activity.onContextItemSelected(TestUtil.contextItem(R.id.menu_cheatlist_edit, list(activity), 1));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("99999999", ((TextView) dialog.findViewById(net.lingala.zip4j.R.id.title)).getText().toString());
		((EditText) dialog.findViewById(R.id.editTextCheatName)).setText("More lives");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tapping the row switches the cheat off, which the disabled attribute in the saved file
		// then confirms.
		shadowOf(list(activity)).performItemClick(1); // switched off
		activity.onContextItemSelected(TestUtil.contextItem(R.id.menu_cheatlist_delete, list(activity), 0));
		// The file is read only after pause, which is where the screen writes it.
		controller.pause();

		String xml = new String(Files.readAllBytes(new File(romPath.replace(".gba", ".cht")).toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<item disabled=\"true\" code=\"99999999\" name=\"More lives\" />"));
		assertFalse(xml.contains("Money"));
		// A fresh screen reads the file back and shows one cheat, unchecked.
		CheatListActivity reopened = open().get();
		assertEquals(1, list(reopened).getAdapter().getCount());
		assertFalse(list(reopened).isItemChecked(0));
	}

	@Test
	public void helpShowsTheCheatHelp() {
		CheatListActivity activity = open().get();
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_help);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_cheat_help), ((TextView) dialog.findViewById(R.id.textView_help)).getText().toString());
	}

	@Test
	public void backWithACheatOnAsksFirst() {
		CheatListActivity activity = open().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = open().get();
		addCheat(activity, "Money", "0123abcd");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cheatFileRules() throws Exception {
		File file = new File(romPath.replace(".gba", ".cht"));
		// Four items: a bare code, an invalid one, one with disabled="false" and one with
		// disabled="TRUE". The invalid one is dropped, leaving 3, and both attribute spellings
		// load as enabled; index 3 is past the end and returns null.
		Files.write(file.toPath(), ("<cheats><item code=\"1234\"/><item code=\"xyz\" name=\"bad\"/>"
				+ "<item code=\"5678\" disabled=\"false\"/><item code=\"9abc\" disabled=\"TRUE\"/></cheats>").getBytes("UTF-8"));
		EmuCheat cheat = new EmuCheat();
		cheat.init(romPath, false);
		assertEquals(3, cheat.getCount());
		assertTrue(cheat.getCheatCode(1).enabled && cheat.getCheatCode(2).enabled);
		assertNull(cheat.getCheatCode(3));
		assertEquals("1234", cheat.getCheatCode(0).toString());
		// getStringLine splits on line breaks, CR LF included, and returns null past the last
		// line. A valid code needs whole groups, and blank lines between them are allowed.
		assertEquals("B", EmuCheat.getStringLine("A\r\nB", 1));
		assertNull(EmuCheat.getStringLine("A", 1));
		assertFalse(EmuCheat.isValidCheatCode("1234\n12"));
		assertTrue(EmuCheat.isValidCheatCode("1234\n\n12345678"));
		// Fills the list up to MAX_CHEATCODE, after which one more add returns false.
		for (int i = cheat.getCount(); i < EmuCheat.MAX_CHEATCODE; i++) assertTrue(cheat.add(null, "1234", true));
		assertFalse(cheat.add(null, "1234", true));
		// Saving an empty list leaves no file behind.
		cheat.clear(false);
		cheat.saveFile();
		assertFalse(file.exists());
	}
}
