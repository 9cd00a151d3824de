/*
 * Lets the user browse folders and pick one, returning its path to the caller. Browsing starts at
 * the StartPath extra, or at external storage when that extra is missing or empty. It lists only
 * the subdirectories of the current folder, sorted without regard to case. Tapping an entry
 * descends into it, the back button climbs to the parent, and each move rebuilds the shared
 * mFileArray through searchDir for the adapter to read. Select Here returns the shown path and the
 * default button returns the default ROM folder, both as RESULT_OK with the ResultPath extra.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomDirActivity extends Activity implements OnItemClickListener, OnClickListener {
	
	public static final String INTENT_START_PATH	= "StartPath";
	public static final String INTENT_RESULT_PATH	= "ResultPath";
	
	private TextView mTextPath;
	private Button mButtonDefault;
	private Button mButtonSelectHere;
	private ImageButton mButtonBack;
	private ListView mListView;
	/**
	 * Names of the subfolders of mCurrentPath, filled by searchDir and read by RomDirAdapter. It
	 * must be refilled before notifyDataSetChanged so the list and its count agree.
	 */
	ArrayList<String> mFileArray = null;
	private RomDirAdapter mAdapter;
	private FileNameComparator mComparator;
	private File mCurrentPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layout
		setContentView(R.layout.romdir);

		// リストの作成
		mFileArray = new ArrayList<String>();

		mAdapter = new RomDirAdapter(this);
		mComparator = new FileNameComparator();

		// 引数取得
		final String sPath = getIntent().getStringExtra(INTENT_START_PATH);
		if ( (sPath == null) || (sPath.length() == 0) )
			mCurrentPath = Environment.getExternalStorageDirectory();
		else
			mCurrentPath = new File(sPath);
		
		// UIパーツの関連付け
		mButtonBack = findViewById(R.id.BackButton);
		mButtonSelectHere = findViewById(R.id.SelectHereButton);
		mButtonDefault = findViewById(R.id.DefaultFolderButton);
		mTextPath = findViewById(R.id.textView_path);
		mListView = findViewById(R.id.listView_dir);
		
		// イベントリスナの関連付け
		mButtonBack.setOnClickListener(this);
		mButtonSelectHere.setOnClickListener(this);
		mButtonDefault.setOnClickListener(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		searchDir();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.BackButton:
			selectParentDir();
			break;
		case R.id.SelectHereButton:
			// The shown text matches mCurrentPath, because each change of folder goes through
			// searchDir, which sets it.
			selectFinish( mTextPath.getText().toString() );
			break;
		case R.id.DefaultFolderButton:
			selectFinish( EmuEnvironment.getDefaultRomDir() );
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		String sel = (String) listView.getItemAtPosition(position);
		// The tapped name is joined to the current path with the platform separator, so picking
		// games inside /sdcard gives /sdcard/games.
		mCurrentPath = new File(mCurrentPath.getPath() + File.separator + sel);
		searchDir();
	}

	private void searchDir() {

		mFileArray.clear();

		try {
			// A null listing, as for an unreadable folder, is thrown so the list stays empty. The
			// path label and back button below still update.
			File[] file = EmuEnvironment.listFiles(mCurrentPath, null);

			if (file == null)
				throw new Exception();

			// ディレクトリだけをListに格納
			for (int i = 0; i < file.length; i++) {
				String name = file[i].getName();
				if (file[i].isDirectory()) {
					mFileArray.add(name);
				}
			}
			Collections.sort(mFileArray, mComparator);
		} catch (Exception e) {
		}


		mTextPath.setText(mCurrentPath.getPath());
		// Back is disabled at the file system root, where there is no parent to climb to.
		mButtonBack.setEnabled(mCurrentPath.getParent() != null);
		
		mAdapter.notifyDataSetChanged();
		// Scrolls to the top so a new folder never opens at the old scroll position.
		mListView.setSelection(0);
	}

	private void selectParentDir() {
		File parent = mCurrentPath.getParentFile();
		if (parent != null) {
			mCurrentPath = parent;
			searchDir();
		}
	}

	private void selectFinish(String path) {
		final Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_PATH, path);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private class RomDirAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private RomDirAdapter(Context context) {
			mInflater = (LayoutInflater) context .getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mFileArray.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mFileArray.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				// A recycled row is reused as it is, and only its text is replaced.
				v = mInflater.inflate(R.layout.romdir_item, null);
			}
			
			TextView textView = v.findViewById(R.id.textView_dir_name);
			textView.setText( mFileArray.get(position) );

			return v;
		}
	}
	
	private class FileNameComparator implements Comparator<String> {
		@Override
		public int compare(String str1, String str2) {
			return str1.compareToIgnoreCase(str2);
		}
	}


}
