package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dormevex.johngbalite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		TestUtil.closeRom();
	}

	private EmuView findView(EmuActivity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		return (EmuView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void openingARomRunsFrames() throws Exception {
		File roms = tmp.newFolder("roms");
		TestUtil.makeFile(roms, "Game.gba", 512);
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).setup().get();
		TestUtil.searchFolder(list, roms.getPath());
		ListView listView = list.findViewById(R.id.listView_rom);
		shadowOf(listView).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(EmuActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<EmuActivity> c = Robolectric.buildActivity(EmuActivity.class, intent).setup();
		EmuView view = findView(c.get());
		Thread.sleep(1500);
		Bitmap first = view.createScreenBitmap();
		Thread.sleep(1500);
		Bitmap second = view.createScreenBitmap();
		assertFalse(first.sameAs(second));
		c.pause();
	}
}
