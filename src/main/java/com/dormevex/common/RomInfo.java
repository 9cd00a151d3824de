/*
 * Holds the list of ROM files shown to the user, built from a list of paths, and sorts it by name,
 * folder, size or last play time. Each Item reads its display name, first letter, folder and size
 * from its file, and its last play time from the modification time of its auto save state.
 * sortItems picks a BaseIndexer subclass that is both comparator and SectionIndexer, sorts with
 * it, then builds its sections. Only the name indexer produces sections, one per first letter.
 * createItemList can drop copies that share a name and size.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class RomInfo {
	public static final long INVALID_TIME = -1;
	
	public static final int SORT_TYPE_NAME			= 0;
	public static final int SORT_TYPE_DIR				= 1;
	public static final int SORT_TYPE_SIZE				= 2;
	public static final int SORT_TYPE_LASTPLAYED	= 3;
	
	/**
	 * Indexer of the last sortItems call, null until then; getIndexer and buildSectionIndex use
	 * it.
	 */
	private BaseIndexer mIndexer = null;
	private ArrayList<Item> mItems = new ArrayList<Item>();
	
	public int getItemCount() {
		return mItems.size();
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public Item getItem(int index) {
		Item item = null;
		try {
			item = mItems.get(index);
		} catch(Exception e) {
		}
		return item;
	}
	
	public BaseIndexer getIndexer() {
		return mIndexer;
	}

	/**
	 * New items are appended to any already held, so clear must be called first to rebuild the
	 * list.
	 */
	public void createItemList(ArrayList<String> paths, boolean bDelDuple) {
		
		Iterator<String> it = paths.iterator();
		while ( it.hasNext() ) {
			Item item = new Item( it.next() );
			mItems.add(item);
		}

		// The name sort must come first, because deleteDuplicateFiles only compares the run of one
		// name.
		Collections.sort( mItems, new NameIndexer(false) );
		
		if ( bDelDuple )
			deleteDuplicateFiles();
	}
	
	public void removeItem(Item item) {
		mItems.remove(item);
	}

	/**
	 * Item does not override equals, so this finds the same object, not an item with an equal
	 * path.
	 */
	public int findItem(Item item) {
		return mItems.indexOf(item);
	}
	
	public void updateItemFromPath(String path) {
		
		Item item;
		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);
			// Only the first item with this exact path is refreshed.
			if ( item.path.equals(path) ) {
				item.update();
				break;
			}
		}
	}
	
	public void clear() {
		mItems.clear();
	}

	public void sortItems(int type, boolean bReverse) {

		// create indexer 
		switch( type ) {
		case SORT_TYPE_NAME:
			mIndexer = new NameIndexer(bReverse);
			break;
		case SORT_TYPE_DIR:
			mIndexer = new DirIndexer(bReverse);
			break;
		case SORT_TYPE_SIZE:
			mIndexer = new SizeIndexer(bReverse);
			break;
		case SORT_TYPE_LASTPLAYED:
			mIndexer = new LastPlayedIndexer(bReverse);
			break;
		}
		
		Collections.sort(mItems, mIndexer);
		
		// Sections are built after the sort because each records the position where its letter
		// first appears.
		mIndexer.buildSectionIndex();
	}
	
	/**
	 * Rebuilds the current indexer's sections from the list as it now stands; positions are right
	 * only while the list is still in that indexer's order.
	 */
	public void buildSectionIndex() {
		mIndexer.buildSectionIndex();
	}
	
	private void deleteDuplicateFiles() {
		Item item1, item2;

		for (int i = 0; i < mItems.size(); i++) {
			item1 = mItems.get(i);
			
			for (int j = i + 1; j < mItems.size(); j++) {
				item2 = mItems.get(j);
				// Same name and same size count as one file. The later copy is removed, and j
				// steps back so the item that moves into slot j is still checked. Example: Zelda
				// at 100 bytes, Zelda at 100 and Zelda at 200 keep the first and the 200-byte
				// file. Names must match exactly, case included.
				if( item1.name.equals(item2.name) && item1.size == item2.size) {
					mItems.remove(j);
					j--;
				} else if (!item1.name.equals(item2.name)) {
					// Stops at the first other name, so only the run of item1's name after it is
					// searched.
					break;
				}
			}
		}
	}
	
	private class NameIndexer extends BaseIndexer {
		private NameIndex[] mNameIndex;
		
		NameIndexer(boolean bReverse) {
			super(bReverse);
		}
		
		@Override
		public int compare(Item i1, Item i2) {
			if (mReverse)
				return (i2.name.compareToIgnoreCase(i1.name));
			else
				return (i1.name.compareToIgnoreCase(i2.name));
		}
		
		@Override
		public Object[] getSections() {
			return mNameIndex;
		}
		
		public int getPositionForSection(int section) {
			int sel = 0;
			try {
			// An out-of-range section falls back to position 0 through the caught exception.
			sel = this.mNameIndex[section].position;
			} catch( Exception e) {
			}
			return sel;
		}
		
		public int getSectionForPosition(int position) {
			int sel = 0;
			
			// Linear search for the section holding this item's first letter, or 0 when none
			// matches.
			String letter = getItem(position).letter;
			for (int i = 0; i < mNameIndex.length; i++) {
				if ( letter.equals(mNameIndex[i].item.letter) ) {
					sel = i;
					break;
				}
			}
			return sel;
		}
		
		/**
		 * Each letter's section points at the first position where it appears. Example: Alpha,
		 * apple, Beta have letters A, A, B and give sections A at 0 and B at 2.
		 */
		public void buildSectionIndex() {
			boolean exists;
			Item item;
			ArrayList<NameIndex> nameIndex = new ArrayList<NameIndex>();
			
			for (int i = 0; i < getItemCount(); i++) {
				exists = false;
				item = getItem(i);
				
				for (int j = 0; j < nameIndex.size(); j++) {
					if( item.letter.equals(nameIndex.get(j).item.letter) ) {
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					NameIndex index = new NameIndex(item, i);
					nameIndex.add(index);
				}
			}
			
			mNameIndex = new NameIndex[nameIndex.size()];
			nameIndex.toArray(mNameIndex);
		}
		
		private class NameIndex {
			Item item;
			int position;
			
			NameIndex(Item item, int pos) {
				this.item = item;
				this.position = pos;
			}

			/**
			 * Section labels come from this text, the item's first letter.
			 */
			public String toString() {
				return item.letter;
			}
		};
	}
	
	public class DirIndexer extends BaseIndexer {
		DirIndexer(boolean bReverse) {
			super(bReverse);
		}
		
		@Override
		public int compare(Item i1, Item i2) {
			// Folder paths are compared with case.
			if (mReverse)
				return (i2.dir.compareTo(i1.dir));
			else
				return (i1.dir.compareTo(i2.dir));
		}
	}

	private class SizeIndexer extends BaseIndexer {
		SizeIndexer(boolean bReverse) {
			super(bReverse);
		}

		@Override
		public int compare(Item i1, Item i2) {
			// Missing files have size -1 and so come first in ascending order.
			if (mReverse)
				return (Long.valueOf(i2.size).compareTo(i1.size));
			else
				return (Long.valueOf(i1.size).compareTo(i2.size));
		}
	}
	
	private class LastPlayedIndexer extends BaseIndexer {
		LastPlayedIndexer(boolean bReverse) {
			super(bReverse);
		}

		@Override
		public int compare(Item i1, Item i2) {
			// The normal order puts the most recently played first. Items with no auto save keep
			// -1 and go last, as in 1000, 500, -1.
			if (mReverse)
				return (Long.valueOf(i1.lastPlayed).compareTo(i2.lastPlayed));
			else
				return (Long.valueOf(i2.lastPlayed).compareTo(i1.lastPlayed));
		}
	}

	public class Item {
		String path;
		String name;
		String letter;
		String dir;
		String nameExt;
		long size;
		/**
		 * INVALID_TIME and -1 days mean no auto save state was found.
		 */
		long lastPlayed = INVALID_TIME;
		int lastPlayedDay = -1;
		
		Item(String path) {
			this.path = path;
			update();
		}
		
		public void update(String path) {
			this.path = path;
			update();
		}
		
		public void update() {
			
			try {
				File f = new File(path);

				name = getDisplayName(path);
				nameExt = getFileName(path);
				// An empty name makes substring throw; the catch then leaves letter and all later
				// fields as they were.
				letter = name.substring(0, 1).toUpperCase();
				dir = getParentDir(path);
				// -1 marks a file that no longer exists.
				size = (f.exists()) ? f.length() : -1;
			
				String autoname = SaveFileName.getAutoSaveStatePath(path);
				File f2 = new File(autoname);
				if ( f2.exists() ) {
					lastPlayed = f2.lastModified();

					// get calendar for calcuration
					lastPlayedDay = getElapsedDayCount(lastPlayed);
				}
			} catch(Exception e) {
			}
		}
		
		private String getDisplayName(String path) {
			File aFile;
			int pos;
			String text;
			
			aFile = new File(path);
			text = aFile.getName();
			
			// 拡張子部分を削除
			pos = text.lastIndexOf(".");
			// Only a dot after the second character counts as an extension, so a.gba keeps its
			// full name while ab.gba becomes ab. A leading dot is kept too.
			if (pos > 1) {
				text = text.substring(0, pos);
			}

			return text;
		}
		
		private String getFileName(String path) {
			File aFile;
			String text;
			
			aFile = new File(path);
			text = aFile.getName();
			
			return text;
		}
		
		private String getParentDir(String path) {
			File aFile;
			aFile = new File(path);
			// Keeps the trailing separator: /roms/a.gba gives /roms/.
			return path.substring(0, path.length() - aFile.getName().length());
		}
		
		private int getElapsedDayCount(long time) {

			// now
			Calendar now_w = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			now.clear();
			// Both times are cut to midnight of their local day, so the count is of calendar days,
			// not 24-hour spans.
			now.set(now_w.get(Calendar.YEAR), now_w.get(Calendar.MONTH), now_w.get(Calendar.DATE),0,0,0 );

			// lastplayed
			Calendar lastplayed_w = Calendar.getInstance() ;
			lastplayed_w.setTimeInMillis(time);
			Calendar lastplayed = Calendar.getInstance() ;
			lastplayed.clear();
			lastplayed.set( lastplayed_w.get(Calendar.YEAR), lastplayed_w.get(Calendar.MONTH), lastplayed_w.get(Calendar.DATE),0,0,0 );
			
			// get elapsed day
			long count = Math.round((now.getTimeInMillis() - lastplayed.getTimeInMillis() ) / (24 * 60 * 60 * 1000.0));
			return (int) count;			
		}

	}
	
	/**
	 * Default indexer: compare returns 0, there are no sections and every position is 0.
	 * Subclasses that override only compare keep this empty section behaviour.
	 */
	public class BaseIndexer implements Comparator<Item>, SectionIndexer {
		protected boolean mReverse;
		
		BaseIndexer(boolean bReverse) {
			mReverse = bReverse;
		}
		
		@Override
		public int compare(Item i1, Item i2) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return new Object[0];
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
		
		public void buildSectionIndex() {
		}
	}
	
}
