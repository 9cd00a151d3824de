/*
 * Keeps a per-ROM list of cheat codes, stored as an XML file whose path comes from the ROM name.
 * init loads that file and can push the codes to the engine, and uninit clears the list. A code
 * may span several lines, and each non-empty line is validated by the engine and sent to it
 * separately. apply replaces the engine's whole cheat set with the enabled entries.
 */
package com.dormevex.common;

import android.util.Xml;

import com.dormevex.engine.EmuEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmuCheat {
	/**
	 * add refuses entries once the list holds this many, including during loadFile.
	 */
	public static final int MAX_CHEATCODE = 256;

	private static final String TAG_CHEATS = "cheats";
	private static final String TAG_ITEM = "item";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_CODE = "code";
	private static final String ATTRIBUTE_DISABLED = "disabled";
	private static final String XML_ENCODE_UTF8 = "UTF-8";

	private File mFile = null;

	public void init(String romName, boolean apply) {
		mFile = new File(SaveFileName.getCheatFilePath(romName));
		// loadFile appends to the current list without clearing it; uninit is what empties it.
		loadFile();
		if(apply) apply();
	}
	public void uninit(boolean apply) {
		clear(apply);
		mFile = null;
	}

	private List<CheatCode> mCheatCodeList = new ArrayList<CheatCode>();

	public class CheatCode {
		public String name = null;
		public String code = null;
		public boolean enabled = true;
		public String toString() {
			// E.g. name "Hp" with code "ABC" gives "Hp\nABC"; without a code the result is empty.
			return code == null ? "" : name == null ? code : name+"\n"+code;
		}
	}

	/**
	 * Validation runs on the code as given, before it is upper-cased for storage.
	 */
	public boolean add(String name, String code, boolean enabled) {
		if(code == null || !isValidCheatCode(code) || mCheatCodeList.size() >= MAX_CHEATCODE)
			return false;

		CheatCode c = new CheatCode();
		if(name != null) c.name = name;
		c.code = code.toUpperCase();
		c.enabled = enabled;
		mCheatCodeList.add(c);
		return true;
	}
	public void clear( boolean apply) {
		mCheatCodeList.clear();
		if(apply) apply();
	}
	public int getCount() {
		return mCheatCodeList.size();
	}
	public CheatCode getCheatCode(int index) {
		return index >= mCheatCodeList.size() ? null : mCheatCodeList.get(index);
	}
	public void remove(int index) {
		if(index < mCheatCodeList.size()) {
			mCheatCodeList.remove(index);
		}
	}
	public void saveFile() {
		if(mFile == null)
			return;
		BufferedOutputStream out = null;
		try {
			if(mCheatCodeList.isEmpty()) {
				// 一個も無ければファイルを削除してしまう
				mFile.delete();
				return;
			}

			// Any failure is swallowed, so a partly written file can remain.
			out = new BufferedOutputStream(new FileOutputStream(mFile));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, XML_ENCODE_UTF8);
			serializer.startDocument(null, null);
			serializer.startTag(null, TAG_CHEATS);
			for(int i=0;i<mCheatCodeList.size();i++) {
				CheatCode c = mCheatCodeList.get(i);
				serializer.startTag(null, TAG_ITEM);

				// disabled is written only for disabled entries, and name only when it is
				// non-empty.
				if(!c.enabled) {
					serializer.attribute(null, ATTRIBUTE_DISABLED, "true");
				}
				serializer.attribute(null, ATTRIBUTE_CODE, c.code);
				if(c.name != null && c.name.length() != 0)
					serializer.attribute(null, ATTRIBUTE_NAME, c.name);
				serializer.endTag(null, TAG_ITEM);
			}
			serializer.endTag(null, TAG_CHEATS);
			serializer.endDocument();
		} catch(Exception e) {
		} finally {
			try {
				if(out != null) out.close();
			} catch (Exception e) {}
		}
	}
	public void loadFile() {
		if(mFile == null)
			return;
		BufferedInputStream in = null;
		try {
			if(!mFile.exists())
				return;
			in = new BufferedInputStream(new FileInputStream(mFile));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, XML_ENCODE_UTF8);
			int event = parser.getEventType();
			// Every item element is read, wherever it sits; a missing disabled attribute means
			// enabled, and only the exact value "true" disables. Entries rejected by add are
			// skipped.
			while (event != XmlPullParser.END_DOCUMENT) {
				if(event == XmlPullParser.START_TAG) {
					if(parser.getName().equals(TAG_ITEM)) {
						String code = parser.getAttributeValue(null, ATTRIBUTE_CODE);
						String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
						String disabled = parser.getAttributeValue(null, ATTRIBUTE_DISABLED);
						add(name, code, disabled == null ? true : !disabled.equals("true"));
					}
				}
				event = parser.next();
			}
		} catch(Exception e) {
		} finally {
			try {
				if(in != null) in.close();
			} catch (Exception e) {}
		}
	}

	public void apply() {
		// The engine's codes are cleared first, so removed or disabled entries do not linger.
		EmuEngine.clearCheatCode();
		for(int i=0;i<mCheatCodeList.size();i++) {
			CheatCode c = mCheatCodeList.get(i);
			if(c.enabled) {
				addCheatCode(c.code);
			}
		}
	}
	public void addCheatCode(String code) {
		for(int i=0;;i++) {
			String line = getStringLine(code, i);
			if(line == null) break;
			if(line.length() == 0) continue;

			EmuEngine.addCheatCode(line);
		}
	}


	/**
	 * Returns true for a null code or one made only of blank lines, since no line is checked.
	 */
	public static boolean isValidCheatCode(String code) {
		for(int i=0;;i++) {
			String line = getStringLine(code, i);
			if(line == null) break;
			if(line.length() == 0) continue;

			if(!EmuEngine.isValidCheatCode(line)) {
				return false;
			}
		}
		return true;
	}
	public static String getStringLine(String code, int lineNum) {
		String ret=null;
		int i;
		for(i=0;code!=null;i++) {
			int j = code.indexOf("\n");
			if(i == lineNum) {
				ret = j == -1 ? code : code.substring(0,j);
				ret = ret.replace("\r", "");
				break;
			} else if(j == -1) {
				break;
			} else {
				code = code.substring(j+1);
			}
		}
		return ret;
	}

}
