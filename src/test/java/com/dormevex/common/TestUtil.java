package com.dormevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers the screen tests share: ROM files, waiting for worker threads, reading list rows. */
class TestUtil {
	static File makeFile(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Answers the folder request that the ROM list made and waits for the search to end. */
	static void searchFolder(final Activity list, String dir) throws Exception {
		ShadowActivity shadow = shadowOf(list);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(RomDirActivity.INTENT_RESULT_PATH, dir));
		idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(list).getBoolean("RomList_SearchFlag", false));
	}

	/** Starts the ROM list as a user who allows storage, and searches this folder. */
	static RomListActivity startList(File roms) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).setup().get();
		searchFolder(list, roms.getPath());
		return list;
	}

	/** Taps the first ROM in the list and starts the game screen that the tap asked for. */
	static ActivityController<EmuActivity> openGame(RomListActivity list) {
		shadowOf((ListView) list.findViewById(R.id.listView_rom)).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EmuActivity.class, intent).setup();
	}

	/** The texts of every TextView in each row that the list's adapter makes. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = texts(group.getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}

	/** A context menu item as a long press on a list row gives it. */
	static MenuItem contextItem(int id, View row, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** A gamepad with this id and name, known to the input manager. */
	static InputDevice inputDevice(Context context, int id, String name) throws Exception {
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
		Field field = InputDevice.class.getDeclaredField("mId");
		field.setAccessible(true);
		field.setInt(device, id);
		shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
		return device;
	}

	static void closeRom() {
		if (EmuEngine.isOpened()) EmuEngine.closeROM();
	}
}
