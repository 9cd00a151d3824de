/*
 * Lists the cheat codes of one ROM as a multiple-choice list and lets the user add, edit, delete
 * and toggle them. The ROM path arrives through the INTENT_ROMPATH extra and loads mCheat. The
 * adapter holds the same CheatCode objects as mCheat, in the same order. Because of that, list
 * positions double as mCheat indexes, and in-place edits show after notifyDataSetChanged. Changes
 * reach storage only through mCheat.saveFile in onPause. Leaving with any cheat enabled asks for
 * confirmation first.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.lingala.zip4j.R;

public class CheatListActivity extends Activity
		implements AdapterView.OnItemClickListener {
	public static final String INTENT_ROMPATH = "path";

	/**
	 * Created with the activity, initialised in onCreate, released and set to null in onDestroy.
	 */
	protected EmuCheat mCheat = new EmuCheat();
	protected ArrayAdapter<EmuCheat.CheatCode> mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_media_cancel_action);
		
		Button button = findViewById(R.id.info);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCheatCodeDialog(null);
			}
		});
		
		button = findViewById(R.id.line3);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		
		// The on-screen add and help buttons are hidden only when the device is Honeycomb or later
		// and has a touch screen. Add and help stay reachable through the options menu.
		boolean hideButton = EmuEnvironment.isHoneycombOrLater();
		if(EmuEnvironment.isExistTouchScreen(this) == false) {
			hideButton = false;
		}
		if(hideButton) {
			button = findViewById(R.id.info);
			button.setVisibility(View.GONE);
			button = findViewById(R.id.line3);
			button.setVisibility(View.GONE);
		}
		
		final String path = getIntent().getStringExtra(INTENT_ROMPATH);
		mCheat.init(path, false);
		
		initCheatList();
	}
	
	@Override
	public void onPause() {
		// Saving on every pause stores toggles and edits even if the activity is killed later.
		mCheat.saveFile();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		mCheat.uninit(false);
		mCheat = null;
		
		super.onDestroy();
	}
	
	/**
	 * Items are added in mCheat order, so adapter position i is mCheat index i. The later handlers
	 * rely on this alignment. Check marks are applied only after setAdapter, because
	 * setItemChecked works on the list's current positions.
	 */
	private void initCheatList() {
		mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(
				this,
				android.R.layout.simple_list_item_multiple_choice);

		ListView listView = findViewById(com.dormevex.johngbalite.R.id.listView_cheat);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);

		int count = mCheat.getCount();
		for(int i=0; i<count; i++) {
			final EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(i);
			mAdapter.add(cheatCode);
		}
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		setCheckMarks(listView);
	}

	/** Sets each position's check mark from the cheat at the same mCheat index. */
	private void setCheckMarks(ListView listView) {
		listView.clearChoices();
		for(int i=0; i<mCheat.getCount(); i++) {
			final EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(i);
			listView.setItemChecked(i, cheatCode.enabled);
		}
	}

	protected void showHelpDialog() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.notification_template_custom_big, null);
		
		final TextView textView  = layout.findViewById(com.dormevex.johngbalite.R.id.textView_help);
		textView.setText(com.dormevex.johngbalite.R.string.msg_cheat_help);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(com.dormevex.johngbalite.R.string.menu_help);
		builder.setPositiveButton(com.dormevex.johngbalite.R.string.button_ok, null);

		builder.show();		
	}

	/**
	 * Normalises user input before validation: upper-cases it and drops carriage returns. Spaces
	 * become line breaks, so each word is its own line. Empty lines are skipped and each line is
	 * trimmed. For example "ab12 cd\r\n\r\nef" becomes "AB12\nCD\nEF". The loop ends only when
	 * getStringLine returns null.
	 */
	protected String formatCode(String code) {
		String newCode = "";

		code = code.toUpperCase();
		code = code.replace("\r", "");
		code = code.replace(" ", "\n");
		for(int i=0; ; i++) {
			final String line = EmuCheat.getStringLine(code, i);
			if(line == null) {
				break;
			}else if(line.length() != 0) {
				if(newCode.length() != 0) {
					newCode += "\n";
				}
				newCode += line.trim();
			}
		}
		
		return newCode;
	}
	
	/**
	 * A null cheatCode means adding a new entry; otherwise the given entry is edited in place.
	 */
	protected void showCheatCodeDialog(final EmuCheat.CheatCode cheatCode) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.notification_action_tombstone, null);
		
		final EditText editTextName = layout.findViewById(com.dormevex.johngbalite.R.id.editTextCheatName);
		final EditText editTextCode = layout.findViewById(R.id.title);
		
		editTextName.setText(com.dormevex.johngbalite.R.string.title_new_cheat_code);
		if(cheatCode != null) {
			if(cheatCode.name != null) {
				editTextName.setText(cheatCode.name);
			}
			if(cheatCode.code != null) {
				editTextCode.setText(cheatCode.code);
			}
		}
		// The name field starts with a default title and is fully selected, so typing replaces it.
		editTextName.selectAll();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(cheatCode == null ? com.dormevex.johngbalite.R.string.menu_add
				: com.dormevex.johngbalite.R.string.menu_edit);
		builder.setPositiveButton(com.dormevex.johngbalite.R.string.button_ok, null);
		builder.setNeutralButton(com.dormevex.johngbalite.R.string.menu_help, null);
		builder.setNegativeButton(R.string.status_bar_notification_info_overflow, null);
		final AlertDialog dlg = builder.show();
		
		// The OK listener is installed after show() to replace the builder's auto-dismiss. Because
		// of this, an invalid code or a failed add leaves the dialog open with a toast. The dialog
		// is dismissed only on success.
		Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editTextName.getText().toString();
				String code = editTextCode.getText().toString();
				// The stored code is the formatted text, not what was typed.
				code = formatCode(code);
				if(EmuCheat.isValidCheatCode(code) == false) {
					Toast.makeText(CheatListActivity.this,
							com.dormevex.johngbalite.R.string.msg_error_invalid_cheat_code,
							Toast.LENGTH_SHORT).show();
				}else{
					if(cheatCode == null) {
						if(mCheat.add(name, code, true) == false) {
							Toast.makeText(CheatListActivity.this,
									com.dormevex.johngbalite.R.string.msg_error_add_cheat,
									Toast.LENGTH_SHORT).show();
							return;
						}else{
							// The new code is taken to be the last one in mCheat, matching the
							// position it gets when appended to the adapter.
							int newPosition = mCheat.getCount()-1;
							final EmuCheat.CheatCode newCheatCode = mCheat.getCheatCode(newPosition);
							mAdapter.add(newCheatCode);
							mAdapter.notifyDataSetChanged();
							if(newCheatCode.enabled) {
								ListView listView = findViewById(com.dormevex.johngbalite.R.id.listView_cheat);
								listView.setItemChecked(newPosition, true);
							}
						}
					}else{
						// Updates the shared object that the adapter also holds, so only a redraw
						// is needed.
						cheatCode.name = name;
						cheatCode.code = code;
						mAdapter.notifyDataSetChanged();
					}
					dlg.dismiss();
				}
			}
		});
		
		// Help opens a second dialog on top and leaves the edit dialog open.
		button = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.dormevex.johngbalite.R.menu.cheatlist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case com.dormevex.johngbalite.R.id.menu_cheatlist_add:
			showCheatCodeDialog(null);
			break;
		case com.dormevex.johngbalite.R.id.menu_cheatlist_help:
			showHelpDialog();
			break;
		}
		// Returns true for every item, including unknown ids.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView)parent;
		final EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(position);
		cheatCode.enabled = listView.isItemChecked(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(com.dormevex.johngbalite.R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(info.position);
		switch(item.getItemId()) {
		case com.dormevex.johngbalite.R.id.menu_cheatlist_edit:
			showCheatCodeDialog(cheatCode);
			break;
		case com.dormevex.johngbalite.R.id.menu_cheatlist_delete:
			// Removes from both the adapter and mCheat so positions and indexes stay aligned; the
			// list keeps its check marks by position, so they are set again.
			mAdapter.remove(cheatCode);
			mCheat.remove(info.position);
			setCheckMarks((ListView)findViewById(com.dormevex.johngbalite.R.id.listView_cheat));
			break;
		}
		
		return super.onContextItemSelected(item);
	}

	private boolean isEnableCheat(){
		for(int i = 0; i < mCheat.getCount(); i++) {
			final EmuCheat.CheatCode code = mCheat.getCheatCode(i);
			if(code.enabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no enabled cheat, back behaves normally. Otherwise a confirmation dialog appears; only
	 * OK finishes, and the negative button just closes the dialog.
	 */
	@Override
	public void onBackPressed(){
		if(!isEnableCheat()) {
			super.onBackPressed();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.dormevex.johngbalite.R.string.title_cheat);
			builder.setMessage(com.dormevex.johngbalite.R.string.msg_cheat_confirm);
			builder.setNegativeButton(R.string.status_bar_notification_info_overflow, null);
			builder.setPositiveButton(com.dormevex.johngbalite.R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheatListActivity.this.finish();
				}
			});
			builder.show();
		}
	}
}
