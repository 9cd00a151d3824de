/*
 * Builds the ROM list from paths stored as numbered preferences and shows each ROM with its
 * auto-save thumbnail, name, folder and days since last played. The list is refreshed when the
 * play, search and sync screens return. A search hands a copy of the current paths to
 * SearchRomRunnable on a worker thread, which reports through mSearchHandler. When it finishes,
 * the list is rebuilt from that path list, written back to preferences and sorted, and the search
 * flag is set. onCreate first sets the default preferences of the emulator parts and asks for
 * storage permission; both save-folder setup and the first search wait until it is granted. The ad
 * frame holds native ads and switches to a banner once a native ad fails to load.
 */
package com.dormevex.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.ads.AdFrameLayout;
import com.dormevex.ads.BannerAdUnit;
import com.dormevex.ads.NativeAdUnit;
import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * The app's start: the list of ROMs found on the device. Search asks RomDirActivity for a folder
 * and runs SearchRomRunnable on it; a tap opens the ROM in the game screen.
 */
public class RomListActivity extends Activity
		implements AdapterView.OnItemClickListener, NativeAdUnit.Callback, BannerAdUnit.Callback {
	/**
	 * Paths are stored under this prefix plus an index counting up from 0, written without gaps.
	 */
	private static final String PREF_ROMLIST_PATH = "RomList_Path";
	private static final String PREF_SEARCH_FLAG = "RomList_SearchFlag";
	private static final String PREF_SEARCH_DIR = "RomList_SearchDir";
	private static final String PREF_SORT_TYPE = "RomList_SortType";
	private static final String PREF_SORT_REVERSE = "RomList_SortReverse";
	/**
	 * onActivityResult and onRequestPermissionsResult tell requests apart by these codes, and
	 * DbxConnect's own request codes share the same switch.
	 */
	private static final int REQ_ROMDIR = 1;
	private static final int REQ_PLAY = 2;
	private static final int REQ_STORAGE = 3;

	/**
	 * The single item list that the adapter, the context menu and the save code all index by
	 * position.
	 */
	private RomInfo mRomInfo = new RomInfo();
	private BitmapCache mBitmapCache = new BitmapCache();
	private Bitmap mDefaultBitmap = null;
	private RomAdapter mAdapter = null;
	private ListView mListView = null;
	private SearchRomRunnable mSearch = null;
	private ProgressDialog mSearchDialog = null;
	/**
	 * Shared with the search thread, which adds the paths it finds. Entries before mSearchStart
	 * are the paths that were already listed.
	 */
	private ArrayList<String> mSearchPaths = null;
	private int mSearchStart = 0;
	/**
	 * Path of the ROM handed to the game screen, kept so its entry and thumbnail can be refreshed
	 * when that screen returns.
	 */
	private String mPlayingPath = null;
	private AdFrameLayout mAdFrame = null;
	private NativeAdUnit mNativeAd = null;
	private BannerAdUnit mBannerAd = null;
	/**
	 * Flips on each resume, so native ad loads alternate between app-install and content ads.
	 */
	private boolean mLoadContentAd = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);

		EmuAudio.setDefaultPreferences(this);
		EmuView.setDefaultPreferences(this);
		EmuLayout.setDefaultPreferences(this);
		FrameSkipHelper.setDefaultPreferences(this);
		SaveFileName.setDefRedirectDir(this, true);
		// Before Android 6.0 this permission is granted at install, so only later versions are
		// checked at run time.
		boolean granted = !EmuEnvironment.isMarshmallowOrLater()
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (granted) {
			SaveFileName.init(this);
		} else {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_STORAGE);
		}
		EmuService.createNotificationChannel(this);

		mDefaultBitmap = BitmapUtil.createDefaultBitmap(getResources(), R.drawable.icon);
		mAdapter = new RomAdapter();
		mListView = findViewById(R.id.listView_rom);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		// Stored paths are shown straight away, before any search.
		mRomInfo.createItemList(getRomPathList(getPrefs()), false);
		sortList();

		if (EmuEnvironment.isAdSupportedPlatform(this)) {
			mAdFrame = findViewById(R.id.adFrame);
			mAdFrame.setVisibility(View.VISIBLE);
			mNativeAd = new NativeAdUnit(EmuDef.AD_UNIT_ID_NATIVE_APPINST, EmuDef.AD_UNIT_ID_NATIVE_CONTENT, mAdFrame, this, this);
		}

		// Without permission, the search waits for onRequestPermissionsResult, which runs the same
		// flag check.
		if (granted) searchIfFlagClear();
	}

	/** A clear search flag (none stored yet, or cleared by DbxConnectService) asks for a folder to search. */
	private void searchIfFlagClear() {
		if (!getPrefs().getBoolean(PREF_SEARCH_FLAG, false)) {
			startSearch();
		}
	}

	/** Storage allowed: the save folders are made and the start goes on; refused, the next start asks again. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read because a single permission was requested. A refusal does
		// nothing here, so the list stays as loaded.
		if (requestCode == REQ_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			SaveFileName.init(this);
			searchIfFlagClear();
		}
	}

	/** Native ads take turns, an app-install ad first; once they fail, a banner stands in. */
	@Override
	protected void onResume() {
		super.onResume();
		if (mBannerAd != null) {
			mBannerAd.resume();
		} else if (mNativeAd != null) {
			// Example: the first resume loads an app-install ad and sets the flag, the second
			// loads a content ad, and the third loads an app-install ad again.
			if (mLoadContentAd) mNativeAd.loadContentAd();
			else mNativeAd.loadAppInstallAd();
			mLoadContentAd = !mLoadContentAd;
		}
	}

	@Override
	protected void onPause() {
		if (mBannerAd != null) mBannerAd.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mBannerAd != null) mBannerAd.destroy();
		mBitmapCache.clear();
		super.onDestroy();
	}

	@Override
	public String[] getTestDevices() {
		return EmuDef.AD_TEST_DEVICES;
	}

	@Override
	public void onAdLoaded(NativeAdUnit adUnit) {
	}

	@Override
	public void onAdFailedToLoad(NativeAdUnit adUnit, int errorCode) {
		// The banner is built in code, put in place of the native ad views and kept in mBannerAd,
		// which from then on receives the resume, pause and destroy calls.
		AdView adView = new AdView(this);
		adView.setAdUnitId(EmuDef.AD_UNIT_ID_BANNER);
		mAdFrame.removeAllViews();
		mAdFrame.addView(adView);
		mBannerAd = new BannerAdUnit(adView, this);
		mBannerAd.loadAd();
	}

	@Override
	public void onAdLoaded(BannerAdUnit adUnit) {
	}

	@Override
	public void onAdFailedToLoad(BannerAdUnit adUnit, int errorCode) {
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/** The saved ROM paths, read from RomList_Path0, RomList_Path1, ... up to the first empty one. */
	public static ArrayList<String> getRomPathList(SharedPreferences prefs) {
		ArrayList<String> list = new ArrayList<String>();
		// Stops at the first index whose stored value is empty or absent, so a gap hides every
		// later path.
		for (int i = 0; ; i++) {
			String path = prefs.getString(PREF_ROMLIST_PATH + i, "");
			if (path.length() == 0) break;
			list.add(path);
		}
		return list;
	}

	public static void setSearchFlag(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SEARCH_FLAG, flag).commit();
	}

	/**
	 * Writes items 0 to n-1, then removes keys from index n upward while they exist, so a shorter
	 * list leaves no stale tail. Example: with 5 paths stored and 3 items now, Path0 to Path2 are
	 * rewritten and Path3 and Path4 are removed.
	 */
	private void saveRomList() {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		int i;
		for (i = 0; i < mRomInfo.getItemCount(); i++) {
			editor.putString(PREF_ROMLIST_PATH + i, mRomInfo.getItem(i).path);
		}
		for (; prefs.contains(PREF_ROMLIST_PATH + i); i++) {
			editor.remove(PREF_ROMLIST_PATH + i);
		}
		editor.commit();
	}

	private void sortList() {
		// With nothing stored, the list is sorted by name in ascending order.
		mRomInfo.sortItems(getPrefs().getInt(PREF_SORT_TYPE, RomInfo.SORT_TYPE_NAME), getPrefs().getBoolean(PREF_SORT_REVERSE, false));
		mAdapter.notifyDataSetChanged();
	}

	private void startSearch() {
		Intent intent = new Intent(this, RomDirActivity.class);
		// Starts at the last searched folder, or at the environment's default ROM folder the first
		// time.
		intent.putExtra(RomDirActivity.INTENT_START_PATH, getPrefs().getString(PREF_SEARCH_DIR, EmuEnvironment.getDefaultRomDir()));
		startActivityForResult(intent, REQ_ROMDIR);
	}

	private final Handler mSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive when no search is running are ignored, including any that come
			// after finishSearch has cleared mSearch.
			if (mSearch == null) return;
			switch (msg.what) {
			// What 1 does: it ends the search. What 2 and 3 do: they only refresh the progress
			// text with the folder being scanned and the number of paths found so far.
			case 1:
				finishSearch();
				break;
			case 2:
			case 3:
				mSearchDialog.setMessage(getString(R.string.msg_search_found, mSearch.mSearchPath, getFoundCount()));
				break;
			}
		}
	};

	private int getFoundCount() {
		// Counts new finds only, since paths listed before the search are excluded. Example: 10
		// paths listed, and 13 in the list now, gives 3.
		return mSearchPaths.size() - mSearchStart;
	}

	private void runSearch(String dir) {
		// The chosen folder is stored first, so the next search starts there even if this one is
		// cancelled.
		getPrefs().edit().putString(PREF_SEARCH_DIR, dir).commit();
		mSearchPaths = new ArrayList<String>();
		for (int i = 0; i < mRomInfo.getItemCount(); i++) {
			mSearchPaths.add(mRomInfo.getItem(i).path);
		}
		mSearchStart = mSearchPaths.size();
		mSearch = new SearchRomRunnable(dir, mSearchHandler, mSearchPaths);
		mSearchDialog = new ProgressDialog(this);
		mSearchDialog.setTitle(R.string.title_search);
		mSearchDialog.setMessage(dir);
		mSearchDialog.setCancelable(true);
		mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only sets the runnable's flag; the dialog and the list are left for
				// finishSearch to handle.
				mSearch.mCancel = true;
			}
		});
		mSearchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(net.lingala.zip4j.R.string.status_bar_notification_info_overflow),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mSearchDialog.show();
		// The thread starts after the dialog shows, and it shares mSearchPaths with this activity
		// until finishSearch runs.
		new Thread(mSearch).start();
	}

	private void finishSearch() {
		mSearchDialog.dismiss();
		mSearchDialog = null;
		// With mSearch null, mSearchHandler drops any later messages.
		mSearch = null;
		mRomInfo.clear();
		// The full path list, old entries followed by new finds, replaces the items. It is then
		// stored and sorted, and the flag is set so the next start skips the automatic search.
		mRomInfo.createItemList(mSearchPaths, true);
		saveRomList();
		sortList();
		setSearchFlag(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_ROMDIR:
			if (resultCode == RESULT_OK && data != null) {
				runSearch(data.getStringExtra(RomDirActivity.INTENT_RESULT_PATH));
			}
			break;
		case REQ_PLAY:
			// Refreshes only the played entry and drops its cached thumbnail, so the next getView
			// reads the new auto-save image.
			if (mPlayingPath != null) {
				mRomInfo.updateItemFromPath(mPlayingPath);
				mBitmapCache.remove(SaveFileName.getAutoSaveBitmapPath(mPlayingPath));
				mPlayingPath = null;
				mAdapter.notifyDataSetChanged();
			}
			break;
		case DbxConnect.REQ_CODE_DBXSYNC_PREF:
		case DbxConnect.REQ_CODE_DBXSYNC_DL:
		case DbxConnect.REQ_CODE_DBXSYNC_UL:
		case DbxConnect.REQ_CODE_DBXSYNC_SYNC:
			// After any DbxConnect screen returns, every item is re-read and the whole thumbnail
			// cache is dropped before resorting.
			refreshList();
			break;
		}
	}

	private void refreshList() {
		for (int i = 0; i < mRomInfo.getItemCount(); i++) {
			mRomInfo.getItem(i).update();
		}
		mBitmapCache.clear();
		sortList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RomInfo.Item item = mRomInfo.getItem(position);
		// EmuService opens the ROM before the game screen starts. On failure a toast is shown and
		// no screen is started.
		if (!EmuService.openROM(this, item.path, item.name)) {
			Toast.makeText(this, R.string.msg_error_open_rom, Toast.LENGTH_SHORT).show();
			return;
		}
		mPlayingPath = item.path;
		startActivityForResult(new Intent(this, EmuActivity.class), REQ_PLAY);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_romlist_search:
			startSearch();
			return true;
		case R.id.menu_romlist_sort:
			showSortDialog();
			return true;
		case R.id.menu_romlist_settings:
			startActivity(new Intent(this, EmuPrefActivity.class));
			return true;
		case R.id.menu_romlist_save_data:
			startActivity(new Intent(this, SaveDataManageActivity.class));
			return true;
		case R.id.menu_romlist_dropbox:
			DbxConnect.showPreferences(this, DbxConnect.REQ_CODE_DBXSYNC_PREF);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Eight rows: each sort type, then the same reversed. */
	private void showSortDialog() {
		// The row index is the sort type times 2, plus 1 if reversed. Example: type 2 reversed
		// gives row 5, and choosing row 5 stores type 5/2 = 2 and reverse true, since 5%2 = 1.
		int checked = getPrefs().getInt(PREF_SORT_TYPE, RomInfo.SORT_TYPE_NAME) * 2 + (getPrefs().getBoolean(PREF_SORT_REVERSE, false) ? 1 : 0);
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_sort)
				.setSingleChoiceItems(R.array.sort_types, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getPrefs().edit().putInt(PREF_SORT_TYPE, which / 2).putBoolean(PREF_SORT_REVERSE, which % 2 == 1).commit();
						sortList();
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.romlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		RomInfo.Item rom = mRomInfo.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case R.id.menu_romlistctx_cheat:
			Intent intent = new Intent(this, CheatListActivity.class);
			intent.putExtra(CheatListActivity.INTENT_ROMPATH, rom.path);
			startActivity(intent);
			return true;
		case R.id.menu_romlistctx_manage_dropbox:
			DbxConnect.showManageDropboxDialog(this, rom.path);
			return true;
		case R.id.menu_romlistctx_remove:
			// The item is removed from the list and from preferences without resorting, so the
			// section index is rebuilt here before the adapter refreshes.
			mRomInfo.removeItem(rom);
			saveRomList();
			mRomInfo.buildSectionIndex();
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reads mRomInfo live, so every change to it must be followed by notifyDataSetChanged, as
	 * sortList does.
	 */
	private class RomAdapter extends BaseAdapter implements SectionIndexer {
		@Override
		public int getCount() { return mRomInfo.getItemCount(); }

		@Override
		public Object getItem(int position) { return mRomInfo.getItem(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only new rows are inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.romlist_item, parent, false);
			}
			RomInfo.Item item = mRomInfo.getItem(position);
			// The thumbnail is the ROM's auto-save image from the cache, with the app icon as a
			// fallback when there is none.
			Bitmap bitmap = mBitmapCache.getBitmap(SaveFileName.getAutoSaveBitmapPath(item.path));
			((ImageView) convertView.findViewById(R.id.imageView_thumb)).setImageBitmap(bitmap != null ? bitmap : mDefaultBitmap);
			((TextView) convertView.findViewById(R.id.textView_name)).setText(item.name);
			((TextView) convertView.findViewById(R.id.textView_dir)).setText(item.dir);
			String played = "";
			// A value of 0 shows the "today" text, a positive value shows the number of days ago,
			// and a negative value leaves the text empty.
			if (item.lastPlayedDay == 0) {
				played = getString(R.string.msg_played_today);
			} else if (item.lastPlayedDay > 0) {
				played = getString(R.string.msg_played_days_ago, item.lastPlayedDay);
			}
			((TextView) convertView.findViewById(R.id.textView_played)).setText(played);
			return convertView;
		}

		/**
		 * Section calls go to RomInfo's indexer, which buildSectionIndex refreshes.
		 */
		@Override
		public Object[] getSections() { return mRomInfo.getIndexer().getSections(); }

		@Override
		public int getPositionForSection(int section) { return mRomInfo.getIndexer().getPositionForSection(section); }

		@Override
		public int getSectionForPosition(int position) { return mRomInfo.getIndexer().getSectionForPosition(position); }
	}
}
