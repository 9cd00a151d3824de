/*
 * Shows and edits the mapping from emulator buttons to physical gamepad keys for one saved gamepad
 * entry. onCreate loads a GamePadDevice by the save id and initControls fills a ListView with a
 * name and a player header row plus one row per button. Tapping a button row launches
 * GamePadKeyDetectActivity, and onActivityResult writes the captured key code back into that
 * row's Button. Rename, player choice and clearing all edit mDevice directly and then call
 * savePreferences, which persists nothing until a device name or descriptor is known.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.lingala.zip4j.R;

public class GamePadKeyMapActivity extends Activity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	/**
	 * The same key is used for the launch intent extra and the saved-instance bundle, and -1 in
	 * either means no stored gamepad entry.
	 */
	public static final String INTENT_SAVEID = "SaveID";

	private LayoutInflater mInflater;
	private ListView mListView = null;
	private GamePadDevice mDevice = null;
	private KeyMapAdapter mAdapter = null;
	private View mNameView = null;
	private View mPlayerView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_template_big_media_narrow_custom);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int saveId = getIntent().getIntExtra(INTENT_SAVEID, -1);
		// A restored bundle takes precedence over the launch intent, so a recreated activity
		// reopens the entry it was last saving to.
		if (savedInstanceState != null) {
			saveId = savedInstanceState.getInt(INTENT_SAVEID, -1);
		}

		mDevice = new GamePadDevice(this);
		// With -1 the device keeps GamePadDevice's defaults until savePreferences first stores it.
		if (saveId != -1) {
			mDevice.loadPreferences(this, saveId);
		}

		initControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the id rather than the button data means a recreated activity reloads the mapping
		// from preferences in onCreate.
		outState.putInt(INTENT_SAVEID, mDevice.getSaveId());
	}

	private void savePreferences() {
		// With neither a device name nor a descriptor there is nothing to identify the pad, so
		// edits stay in memory only.
		if (mDevice.getDeviceName().isEmpty() && mDevice.getDescriptor().isEmpty()) {
			return;
		}

		// An empty display name is filled from the hardware device name, or from the "new gamepad"
		// string if that is empty too, before the first save.
		if (mDevice.getName().isEmpty()) {
			mDevice.setName(mDevice.getDeviceName().isEmpty()?getString(com.dormevex.johngbalite.R.string.title_gamepad_name_new):mDevice.getDeviceName());
			updateNameText();
		}

		mDevice.savePreferences(this);
	}

	private void initControls() {
		mListView = findViewById(com.dormevex.johngbalite.R.id.listView_keymap);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		// The name and player rows are list headers, so they shift every button row's ListView
		// position by two but not its item id.
		mNameView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView)mNameView.findViewById(android.R.id.text1)).setText(com.dormevex.johngbalite.R.string.title_gamepad_name);
		mListView.addHeaderView(mNameView);
		mPlayerView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView)mPlayerView.findViewById(android.R.id.text1)).setText(com.dormevex.johngbalite.R.string.title_gamepad_player);
		mListView.addHeaderView(mPlayerView);
		mAdapter = new KeyMapAdapter(this);
		// The adapter holds the Button objects returned by getButtons, and onClear and
		// onActivityResult change their keyCode in place before calling savePreferences.
		for (int i = 0; i < mDevice.getButtons().size(); i ++) {
			mAdapter.add(mDevice.getButtons().get(i));
		}
		mListView.setAdapter(mAdapter);

		updateNameText();
		updatePlayerText();
	}

	private void updateNameText() {
		TextView textView = mNameView.findViewById(android.R.id.text2);
		String name = mDevice.getName().isEmpty()?getString(com.dormevex.johngbalite.R.string.title_gamepad_name_new):mDevice.getName();
		if (!mDevice.getDeviceName().isEmpty()) {
			name += " (" + mDevice.getDeviceName() + ")";
		}
		textView.setText(name);
	}

	private void updatePlayerText() {
		if (mPlayerView != null) {
			TextView textView = mPlayerView.findViewById(android.R.id.text2);
			textView.setText(mDevice.getPlayerName());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;
		// Header rows get no context menu, so clear and edit only ever see button rows.
		if (info.targetView != mNameView && info.targetView != mPlayerView) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(com.dormevex.johngbalite.R.menu.gamepad_keymap_ctx, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case com.dormevex.johngbalite.R.id.menu_gamepad_keymap_clear:
				// info.id is used instead of the list position because the headers add two to
				// every position, while the id is the index into mAdapter.
				onClear((int)info.id);
				break;
			case com.dormevex.johngbalite.R.id.menu_gamepad_keymap_edit:
				onEdit((int)info.id);
				break;
		}
		return super.onContextItemSelected(item);
	}

	private void onEdit(int position) {
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		// The device identity goes out with the request so the detect screen can work with it, and
		// the position is sent back unchanged in the result to show which row to update.
		intent.putExtra("Position", position);
		intent.putExtra("DeviceName", mDevice.getDeviceName());
		intent.putExtra("Moga", mDevice.getMoga());
		intent.putExtra("Descriptor", mDevice.getDescriptor());
		startActivityForResult(intent, 0);
	}

	private void onClear(int position) {
		GamePadDevice.Button b = mAdapter.getItem(position);
		// KEYCODE_UNKNOWN marks an unassigned button, and KeyName shows it with the localized "none"
		// string.
		b.keyCode = KeyEvent.KEYCODE_UNKNOWN;
		mAdapter.notifyDataSetChanged();
		savePreferences();
	}

	private void onEditName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(com.dormevex.johngbalite.R.string.title_gamepad_name));
		final EditText editText = new EditText(this);
		editText.setText(mDevice.getName());
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.status_bar_notification_info_overflow, null);
		builder.setPositiveButton(com.dormevex.johngbalite.R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		// The positive button's listener is replaced after show() so the dialog stays open on
		// invalid input, since the default listener would dismiss it on every click.
		Button button = dlg.getButton(
				DialogInterface.BUTTON_POSITIVE
		);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = editText.getText().toString();
				// An empty name is ignored without a message and the dialog stays open.
				if (name.length() == 0) {
					return;
				}
				// Any of these characters rejects the whole name with a toast, for example "Pad:1"
				// fails on ':'.
				char INVALIDCHAR[] = {'.', '*', '/', '\\', '\"', ':', '?', '<', '>', '|'};
				for (int i = 0; i < INVALIDCHAR.length; i++) {
					if (name.contains("" + INVALIDCHAR[i])) {
						Toast.makeText(GamePadKeyMapActivity.this, com.dormevex.johngbalite.R.string.msg_gamepad_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				mDevice.setName(name);
				savePreferences();
				updateNameText();

				dlg.dismiss();
			}
		});
	}

	private void onEditPlayer() {
		String items[] = new String[] {
				getString(com.dormevex.johngbalite.R.string.title_gamepad_player_auto),
				getString(com.dormevex.johngbalite.R.string.title_gamepad_player1),
				getString(com.dormevex.johngbalite.R.string.title_gamepad_player2),
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(com.dormevex.johngbalite.R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.status_bar_notification_info_overflow, null);
		// The checked row is the stored player index, and the tapped index (0 auto, 1 player 1, 2
		// player 2) is stored as it is.
		builder.setSingleChoiceItems(items, mDevice.getPlayer(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDevice.setPlayer(which);
				savePreferences();
				updatePlayerText();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header rows are told apart from button rows by view identity, not by position.
		if (view == mNameView) {
			onEditName();
		}
		else if (view == mPlayerView) {
			onEditPlayer();
		}
		else {
			// The id skips the headers, so the first button row has position 2 but id 0.
			onEdit((int) id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled detection or a missing result leaves the mapping unchanged.
		if (data == null || resultCode != RESULT_OK) {
			return;
		}

		int position = data.getIntExtra("Position", -1);
		String deviceName = data.getStringExtra("DeviceName");
		boolean moga = data.getBooleanExtra("Moga", mDevice.getMoga());
		int keyCode = data.getIntExtra("KeyCode", KeyEvent.KEYCODE_UNKNOWN);
		String deviceDescriptor = data.getStringExtra("Descriptor");
		// A result without a row, without any device identity, or with an unknown key code is
		// dropped, because it could neither be stored nor shown.
		if (position == -1 || (deviceName.isEmpty() && deviceDescriptor.isEmpty()) || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			return;
		}

		// Identity fields are only filled while empty, so the first captured key sets the device
		// name and descriptor and later keys cannot change them.
		if (mDevice.getDeviceName().isEmpty()) {
			mDevice.setDeviceName(deviceName);
			updateNameText();
		}
		if (mDevice.getDescriptor().isEmpty()) {
			mDevice.setDescriptor(deviceDescriptor);
		}
		if (mDevice.getName().isEmpty()) {
			mDevice.setName(deviceName);
			updateNameText();
		}

		// One physical key may drive only one button: every row already holding the same code is
		// cleared before it is assigned. For example, with X on row 2, assigning X to row 5 resets
		// row 2 to KEYCODE_UNKNOWN.
		for (int i = 0; i < mAdapter.getCount(); i ++) {
			GamePadDevice.Button b = mAdapter.getItem(i);
			if (b.keyCode == keyCode) {
				b.keyCode = KeyEvent.KEYCODE_UNKNOWN;
			}
		}

		// This is set after the clearing loop, otherwise the loop would wipe the row it just
		// assigned.
		GamePadDevice.Button b = mAdapter.getItem(position);
		b.keyCode = keyCode;

		mDevice.setMoga(moga);

		savePreferences();

		// The list is refreshed after the save so both the cleared rows and the new row show their
		// current key names.
		mAdapter.notifyDataSetChanged();
	}

	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button> {
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and both text views are rewritten below, so no stale label
			// remains.
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			}

			GamePadDevice.Button b = getItem(position);

			TextView textView = convertView.findViewById(android.R.id.text1);
			textView.setText(getString(b.resId));

			textView = convertView.findViewById(android.R.id.text2);
			textView.setText(KeyName.getKeyName(GamePadKeyMapActivity.this, b.keyCode));

			return convertView;
		}
	}
}
