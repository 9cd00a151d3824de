/*
 * Checks three parts behind the ROM list: RomInfo's list building, sorting and section index,
 * SearchRomRunnable's folder walk, and BitmapCache's eviction. Each test builds its files in a
 * temporary folder and calls the class directly on the test thread. The search's progress messages
 * are only counted once the main looper is idled.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RomListPartsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins each item's nameExt in list order with single spaces, so a whole ordering can be
	 * compared as one string.
	 */
	private static String order(RomInfo info) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < info.getItemCount(); i++) sb.append(info.getItem(i).nameExt).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void romInfoSortsBuildsSectionsAndDropsDuplicates() throws Exception {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		// The two Alpha.gba files share name and size (10), while the two beta.gba files differ
		// (20 and 25). The expected count of four, and both betas in every ordering, show that
		// only one Alpha is dropped.
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(
				TestUtil.makeFile(b, "zeta.gba", 30).getPath(), TestUtil.makeFile(a, "Alpha.gba", 10).getPath(),
				TestUtil.makeFile(b, "Alpha.gba", 10).getPath(), TestUtil.makeFile(a, "beta.gba", 20).getPath(),
				TestUtil.makeFile(b, "beta.gba", 25).getPath()));
		// Writing zeta.gba's auto-save state marks it as played. The last-played sort below is
		// then expected to put it first, with a lastPlayedDay of 0 for a state written during the
		// test.
		File played = new File(SaveFileName.getAutoSaveStatePath(paths.get(0)));
		TestUtil.makeFile(played.getParentFile(), played.getName(), 1);

		RomInfo info = new RomInfo();
		info.createItemList(paths, true);
		assertEquals(4, info.getItemCount());
		info.sortItems(RomInfo.SORT_TYPE_NAME, false);
		assertEquals("Alpha.gba beta.gba beta.gba zeta.gba", order(info));
		// Sections are upper-cased first letters. beta at position 1 opens section 1 (B), and
		// position 3 (zeta) falls in section 2 (Z).
		assertEquals("[A, B, Z]", Arrays.toString(info.getIndexer().getSections()));
		assertEquals(1, info.getIndexer().getPositionForSection(1));
		assertEquals(2, info.getIndexer().getSectionForPosition(3));
		info.sortItems(RomInfo.SORT_TYPE_NAME, true);
		assertEquals("zeta.gba beta.gba beta.gba Alpha.gba", order(info));
		// Sizes 10, 20, 25 and 30 happen to give the same order as the names.
		info.sortItems(RomInfo.SORT_TYPE_SIZE, false);
		assertEquals("Alpha.gba beta.gba beta.gba zeta.gba", order(info));
		info.sortItems(RomInfo.SORT_TYPE_SIZE, true);
		assertEquals("zeta.gba beta.gba beta.gba Alpha.gba", order(info));
		info.sortItems(RomInfo.SORT_TYPE_LASTPLAYED, false);
		assertEquals("zeta.gba", info.getItem(0).nameExt);
		assertEquals(0, info.getItem(0).lastPlayedDay);
		// Descending folder order puts b first, and its dir keeps a trailing slash; the section
		// index is expected to be empty after this sort.
		info.sortItems(RomInfo.SORT_TYPE_DIR, true);
		assertEquals(b + "/", info.getItem(0).dir);
		assertEquals(0, info.getIndexer().getSections().length);
		// An index past the end gives null rather than throwing.
		assertNull(info.getItem(9));
	}

	private ArrayList<String> search(File root, boolean cancel) {
		ArrayList<String> found = new ArrayList<String>();
		// Runs the walk on the test thread. Setting mCancel before run is expected to make it find
		// nothing.
		SearchRomRunnable search = new SearchRomRunnable(root.getPath(), new Handler(Looper.getMainLooper()), found);
		search.mCancel = cancel;
		search.run();
		return found;
	}

	@Test
	public void searchSkipsHiddenAndSystemFoldersAndStopsAtTheDepthLimit() throws Exception {
		File root = tmp.newFolder("root");
		TestUtil.makeFile(new File(root, ".hidden"), "h.gba", 1);
		TestUtil.makeFile(root, "top.zip", 1);
		TestUtil.makeFile(root, "notes.txt", 1);
		File deep = root;
		// The root counts as level 1, so d2 to d17 make a chain 17 levels deep. The hidden folder
		// and notes.txt are not expected in the results, so 16 files are expected: top.zip plus
		// level2 to level16.
		for (int level = 2; level <= 17; level++) {
			deep = new File(deep, "d" + level);
			TestUtil.makeFile(deep, "level" + level + ".gba", 1);
		}
		ArrayList<String> found = search(root, false);
		assertEquals(16, found.size());
		assertTrue(found.contains(new File(root, "top.zip").getPath()));
		assertTrue(found.stream().anyMatch(p -> p.endsWith("level16.gba")));
		assertFalse(found.stream().anyMatch(p -> p.endsWith("level17.gba") || p.endsWith("h.gba")));
		// A link back to the root is not followed: root and d2 to d16 are each searched once.
		Files.createSymbolicLink(new File(root, "loop").toPath(), root.toPath());
		final AtomicInteger folders = new AtomicInteger();
		// Messages with what 2 are counted as folders searched. They reach this handler only when
		// the main looper is idled below.
		new SearchRomRunnable(root.getPath(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) folders.incrementAndGet();
			}
		}, new ArrayList<String>()).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, folders.get());
		assertTrue(search(root, true).isEmpty());

		// isSystemDir and isExclusiveDir are checked on paths alone; run is never called, so no
		// handler is needed.
		SearchRomRunnable search = new SearchRomRunnable("/", null, new ArrayList<String>());
		assertTrue(search.isSystemDir(new File("/proc")));
		assertFalse(search.isSystemDir(new File("/mnt/sdcard")));
		assertTrue(search.isExclusiveDir(new File("/storage/emulated")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapCacheEvictsAndRecyclesTheOldest() throws Exception {
		BitmapCache cache = new BitmapCache();
		Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		cache.put("first", first);
		// After 257 puts, the oldest entry, first, is expected to be evicted and recycled, while
		// the next oldest, b0, stays.
		for (int i = 0; i < 256; i++) cache.put("b" + i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertFalse(cache.isCached("first"));
		assertTrue(first.isRecycled());
		assertTrue(cache.isCached("b0"));
		assertNull(cache.getBitmap(new File(tmp.getRoot(), "missing.png").getPath()));
		// Both a missing file and a 10-byte file of zeros that is not an image give null.
		assertNull(cache.getBitmap(TestUtil.makeFile(tmp.getRoot(), "broken.png", 10).getPath()));
		cache.clear();
		assertFalse(cache.isCached("b0"));
	}
}
