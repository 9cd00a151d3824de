/*
 * Robolectric tests for the rom list screen: first-run defaults, the folder search flow, sorting,
 * opening a game, the context and options menus, and the ad strip. setUp grants storage permission
 * and builds a temporary rom tree. A search of that tree is expected to list alpha, Beta and
 * Empty; the hidden folder, the text file and the second Beta.gba in a subfolder get no rows of
 * their own. Most tests start the activity, run the folder search through TestUtil and read each
 * row back by its first field. Default preferences carry the saved list and the search flag
 * between starts within one test, and tearDown closes any rom a test opened.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.dormevex.ads.AdFrameLayout;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private SharedPreferences prefs;
	private File roms;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Storage permission is granted up front; one test denies it again to cover the request
		// path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		roms = tmp.newFolder("roms");
		// Sizes matter: the sort test orders by size (300, 100, 0), and the zero-byte Empty.gba
		// fails to open.
		TestUtil.makeFile(roms, "Beta.gba", 300);
		TestUtil.makeFile(new File(roms, "sub/deeper"), "alpha.GBA", 100);
		TestUtil.makeFile(new File(roms, "sub"), "Beta.gba", 300);
		// A rom under a dot-folder and a .txt file are both left out of the search.
		TestUtil.makeFile(new File(roms, ".hidden"), "Hidden.gba", 10);
		TestUtil.makeFile(roms, "readme.txt", 10);
		TestUtil.makeFile(roms, "Empty.gba", 0);
	}

	@After
	public void tearDown() {
		// Closes any rom a test opened, for example by tapping a row, so the next test starts with
		// none open.
		TestUtil.closeRom();
	}

	private RomListActivity start() {
		// Each call builds a new activity that reads the same shared preferences.
		return Robolectric.buildActivity(RomListActivity.class).setup().get();
	}

	private RomListActivity startAndSearch() throws Exception {
		RomListActivity activity = start();
		TestUtil.searchFolder(activity, roms.getPath());
		return activity;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.listView_rom);
	}

	private static String names(Activity activity) {
		StringBuilder sb = new StringBuilder();
		// Row fields are joined with " | ", so the first field is the name shown; a comma follows
		// each name.
		for (String row : TestUtil.rows(list(activity))) sb.append(row.split(" \\| ")[0]).append(',');
		return sb.toString();
	}

	@Test
	public void startWritesDefaultsAndShowsTheSavedList() throws Exception {
		// A saved path plus the search flag makes start show that list without asking for a
		// folder.
		prefs.edit().putString("RomList_Path0", roms + "/Beta.gba").putBoolean("RomList_SearchFlag", true).commit();
		RomListActivity activity = start();
		// The first start writes default preferences (frame skip -1, frame size -1.0, audio on,
		// save redirect on), makes the state folder and creates the Main notification channel.
		assertEquals("-1", prefs.getString(context.getString(R.string.pref_key_graphics_frame_skip), null));
		assertEquals("-1.0", prefs.getString(context.getString(R.string.pref_key_graphics_frame_size), null));
		assertTrue(prefs.getBoolean(context.getString(R.string.pref_key_audio_enable), false));
		assertTrue(prefs.getBoolean("SaveFileName_RedirectDir", false));
		assertTrue(new File(SaveFileName.getDir(SaveFileName.DIR_STATE)).isDirectory());
		assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("Main"));
		assertEquals("Beta,", names(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void firstStartSearchesTheChosenFolderAndSavesTheList() throws Exception {
		RomListActivity activity = start();
		// With no search flag, start asks RomDirActivity for a folder, opening at the default rom
		// folder.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(RomDirActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(EmuEnvironment.getDefaultRomDir(), request.getStringExtra(RomDirActivity.INTENT_START_PATH));
		TestUtil.searchFolder(activity, roms.getPath());

		// Names are ordered without regard to case, and Beta has one row although two copies
		// exist.
		assertEquals("alpha,Beta,Empty,", names(activity));
		// The saved paths follow the order shown.
		assertEquals(Arrays.asList(roms + "/sub/deeper/alpha.GBA", roms + "/Beta.gba", roms + "/Empty.gba"),
				RomListActivity.getRomPathList(prefs));
		assertTrue(prefs.getBoolean("RomList_SearchFlag", false));
		// The last dialog shown during the search is closed once the search ends.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		SectionIndexer indexer = (SectionIndexer) list(activity).getAdapter();
		// Sections are the upper-cased first letters of the names; section 2, E, starts at row 2.
		assertEquals("[A, B, E]", Arrays.toString(indexer.getSections()));
		assertEquals(2, indexer.getPositionForSection(2));

		// A second start shows the saved list without asking for a folder.
		RomListActivity second = start();
		assertEquals("alpha,Beta,Empty,", names(second));
		assertNull(shadowOf(second).getNextStartedActivityForResult());

		// The sync app asks for a new search: the next start asks again, at the last folder searched.
		Robolectric.buildService(DbxConnectService.class,
				new Intent(DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG")).create().startCommand(0, 1);
		TestUtil.idleUntil(() -> !prefs.getBoolean("RomList_SearchFlag", true));
		// Once the service clears the flag, the next start asks for a folder again, opening at the
		// folder searched last.
		assertEquals(roms.getPath(), shadowOf(start()).getNextStartedActivityForResult().intent.getStringExtra(RomDirActivity.INTENT_START_PATH));
	}

	@Test
	public void storageIsAskedForBeforeTheSaveFoldersAndTheSearch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File nomedia = new File(android.os.Environment.getExternalStorageDirectory(), "Dormevex/.nomedia");
		// The .nomedia marker is deleted first, so the test can see whether the save folders get
		// made.
		nomedia.delete();
		RomListActivity activity = start();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// After a refusal the only request started is the permission one; no folder chooser
		// follows, and no save folders are made.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(nomedia.exists());

		// The next start asks again; allowed, the save folders are made and the search starts.
		activity = start();
		request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Granting makes the save folders, shown by the .nomedia file, and the search can then
		// run.
		assertTrue(nomedia.exists());
		TestUtil.searchFolder(activity, roms.getPath());
		assertEquals("alpha,Beta,Empty,", names(activity));
	}

	@Test
	public void searchFromTheMenuStartsAtTheLastFolderAndKeepsEarlierRoms() throws Exception {
		RomListActivity activity = startAndSearch();
		File more = tmp.newFolder("more");
		TestUtil.makeFile(more, "Gamma.zip", 50);
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_search);
		// The search menu item opens the chooser at the folder searched last.
		assertEquals(roms.getPath(), shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(RomDirActivity.INTENT_START_PATH));
		TestUtil.searchFolder(activity, more.getPath());
		// New results are added to the earlier ones, four paths in all, and Gamma.zip counts as a
		// rom.
		assertEquals("alpha,Beta,Empty,Gamma,", names(activity));
		assertEquals(4, RomListActivity.getRomPathList(prefs).size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsShowTheAutoSaveImageAndWhenLastPlayed() throws Exception {
		String beta = roms + "/Beta.gba";
		Bitmap image = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		// A solid red 240 by 160 image is saved as Beta's auto-save picture, and a 4-byte
		// auto-save state file is made next to it.
		image.eraseColor(0xffff0000);
		SaveFileName.init(context);
		FileOutputStream out = new FileOutputStream(SaveFileName.getAutoSaveBitmapPath(beta));
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		TestUtil.makeFile(new File(SaveFileName.getAutoSaveStatePath(beta)).getParentFile(), new File(SaveFileName.getAutoSaveStatePath(beta)).getName(), 4);

		ListView listView = list(startAndSearch());
		// A rom with an auto-save state shows its folder and a played-today note; one without a
		// state shows only its folder.
		assertEquals("Beta | " + roms + "/ | Played today", TestUtil.rows(listView).get(1));
		assertEquals("alpha | " + roms + "/sub/deeper/", TestUtil.rows(listView).get(0));
		Bitmap shown = ((BitmapDrawable) ((ImageView) listView.getAdapter().getView(1, null, listView).findViewById(R.id.imageView_thumb)).getDrawable()).getBitmap();
		Bitmap fallback = ((BitmapDrawable) ((ImageView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.imageView_thumb)).getDrawable()).getBitmap();
		// Row 1 shows the red centre pixel of the saved picture; row 0 has no picture and shows
		// some other image.
		assertEquals(0xffff0000, shown.getPixel(120, 80));
		assertNotEquals(0xffff0000, fallback.getPixel(120, 80));
	}

	@Test
	public void sortChoiceIsAppliedAndSaved() throws Exception {
		RomListActivity activity = startAndSearch();
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_sort);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(5); // size, reversed
		// Largest first gives Beta (300), alpha (100), Empty (0); a new start uses the same order,
		// so the choice was saved.
		assertEquals("Beta,alpha,Empty,", names(activity));
		assertEquals("Beta,alpha,Empty,", names(start()));
	}

	@Test
	public void tapOpensTheGameAndComingBackRefreshesTheRow() throws Exception {
		RomListActivity activity = startAndSearch();
		// Tapping Beta opens the rom in the engine, starts the game screen for a result and starts
		// EmuService.
		shadowOf(list(activity)).performItemClick(1);
		assertEquals(EmuActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(EmuService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Beta", com.dormevex.engine.EmuEngine.getROMName());

		String state = SaveFileName.getAutoSaveStatePath(roms + "/Beta.gba");
		TestUtil.makeFile(new File(state).getParentFile(), new File(state).getName(), 4);
		// Returning RESULT_OK from the game screen reloads the row, which now finds the auto-save
		// state made above.
		shadowOf(activity).receiveResult(new Intent(activity, EmuActivity.class), Activity.RESULT_OK, null);
		assertTrue(TestUtil.rows(list(activity)).get(1).endsWith("Played today"));
	}

	@Test
	public void aRomThatFailsToOpenGivesAToast() throws Exception {
		RomListActivity activity = startAndSearch();
		shadowOf(list(activity)).performItemClick(2); // Empty.gba
		// The rom that fails to open shows an error toast, starts nothing and stays in the list.
		assertEquals(context.getString(R.string.msg_error_open_rom), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(3, list(activity).getAdapter().getCount());
	}

	@Test
	public void contextMenuOpensCheatsAndDropboxAndRemoves() throws Exception {
		RomListActivity activity = startAndSearch();
		ListView listView = list(activity);
		// Context items are built for a row position; Cheats opens CheatListActivity with that
		// row's rom path.
		activity.onContextItemSelected(TestUtil.contextItem(R.id.menu_romlistctx_cheat, listView, 1));
		Intent cheats = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheatListActivity.class.getName(), cheats.getComponent().getClassName());
		assertEquals(roms + "/Beta.gba", cheats.getStringExtra(CheatListActivity.INTENT_ROMPATH));

		activity.onContextItemSelected(TestUtil.contextItem(R.id.menu_romlistctx_manage_dropbox, listView, 1));
		// With no sync app installed, the Dropbox item opens the store page.
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());

		// Removing row 0 drops alpha from the view and from the saved list, and the last numbered
		// key, no longer used, is deleted.
		activity.onContextItemSelected(TestUtil.contextItem(R.id.menu_romlistctx_remove, listView, 0));
		assertEquals("Beta,Empty,", names(activity));
		assertEquals(2, RomListActivity.getRomPathList(prefs).size());
		assertFalse(prefs.contains("RomList_Path2"));
	}

	@Test
	public void optionsMenuOpensSettingsSaveDataAndDropbox() throws Exception {
		RomListActivity activity = startAndSearch();
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_settings);
		// Settings and Save Data open their screens; Dropbox, with no sync app installed, opens
		// the store page.
		assertEquals(EmuPrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_save_data);
		assertEquals(SaveDataManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_dropbox);
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void adStripShowsNativeAdsInTurnAndFallsBackToABanner() throws Exception {
		// A touchscreen is reported and a saved list is set up, so start goes straight to the
		// list.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		prefs.edit().putString("RomList_Path0", roms + "/Beta.gba").putBoolean("RomList_SearchFlag", true).commit();
		ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class).setup();
		AdFrameLayout strip = controller.get().findViewById(R.id.adFrame);
		// Ads arrive after start, so the test waits for the strip's first child.
		TestUtil.idleUntil(() -> strip.getChildCount() > 0);
		// On the default screen the strip is 50 dp high and shows an app-install native ad first.
		assertEquals(50, strip.getHeightDp());
		assertEquals(R.id.adFrame, strip.getId());
		assertTrue(TestUtil.texts(strip).startsWith("Test Ad: app install"));
		// A pause and resume brings the next native ad, a content one.
		controller.pause().resume();
		TestUtil.idleUntil(() -> TestUtil.texts(strip).startsWith("Test Ad: content"));

		// With no active network the strip falls back to a banner AdView with no text, and the
		// list still opens games.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		controller.pause().resume();
		TestUtil.idleUntil(() -> strip.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("", TestUtil.texts(strip));
		shadowOf(list(controller.get())).performItemClick(0);
		assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void onATallScreenTheStripTakesTheTallAdLayouts() throws Exception {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		prefs.edit().putBoolean("RomList_SearchFlag", true).commit();
		ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class).setup();
		AdFrameLayout strip = controller.get().findViewById(R.id.adFrame);
		TestUtil.idleUntil(() -> strip.getChildCount() > 0);
		// A 480 by 800 dp screen gives a 90 dp strip that uses the tall ad layouts.
		assertEquals(90, strip.getHeightDp());
		assertNotNull(strip.findViewById(net.lingala.zip4j.R.id.end_padder));
		controller.pause().resume();
		// After a resume the tall content layout shows its headline, advertiser and action texts.
		TestUtil.idleUntil(() -> strip.findViewById(net.lingala.zip4j.R.id.right_side) != null);
		assertEquals("Test Ad: content | Test advertiser | Open", TestUtil.texts(strip));
	}
}
