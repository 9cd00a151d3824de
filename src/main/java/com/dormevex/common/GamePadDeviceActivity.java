/*
 * Shows each gamepad returned by GamePadDevice.loadPreferences as a two-line row with its name and
 * its on/off state, and sends edits to GamePadKeyMapActivity with a save id extra. loadDevices
 * builds mDevices and the list rows together, so a row's position indexes the same device in
 * mDevices. Every change re-runs loadDevices, and onResume re-runs it after the key map screen
 * closes.
 */
package com.dormevex.common;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the saved gamepads by name. A tap edits one in GamePadKeyMapActivity, the options menu adds
 * one, and the context menu switches one on or off or deletes it.
 */
public class GamePadDeviceActivity extends ListActivity {
	/**
	 * loadDevices fills this in the same order as the adapter rows, and the tap and context-menu
	 * handlers index it by row position.
	 */
	private GamePadDevice[] mDevices = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up whatever was stored while GamePadKeyMapActivity was
		// in front.
		loadDevices();
	}

	private void loadDevices() {
		mDevices = GamePadDevice.loadPreferences(this);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (GamePadDevice device : mDevices) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", device.getName());
			row.put("state", getString(device.getEnable() ? R.string.title_gamepad_enabled : R.string.title_gamepad_disabled));
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "state"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	private void editDevice(int saveId) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		intent.putExtra(GamePadKeyMapActivity.INTENT_SAVEID, saveId);
		startActivity(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		editDevice(mDevices[position].getSaveId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_gamepad_add) {
			// The add item passes -1 as the save id instead of an existing device's id.
			editDevice(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row position is used as an index into mDevices, which holds only while
		// both come from the same loadDevices call.
		GamePadDevice device = mDevices[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position];
		switch (item.getItemId()) {
		case R.id.menu_gamepad_enable:
			device.setEnable(!device.getEnable());
			device.savePreferences(this);
			break;
		case R.id.menu_gamepad_delete:
			device.deletePreferences(this);
			break;
		}
		// The list is rebuilt after either action so the state text and the row count match the
		// stored preferences. For any other item id nothing is stored, but the list is still
		// reloaded.
		loadDevices();
		return true;
	}
}
