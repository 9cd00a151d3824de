/*
 * Keeps one LayoutSettings per screen orientation, each in its own private SharedPreferences file
 * chosen by isLandscape. save writes every scalar setting and the bounds of each non-empty rect,
 * keyed by the rect's array index. load reads these back into a caller-supplied LayoutSettings
 * whose rects array is already filled, and changes only rects that are present, non-empty and
 * fully stored. Both methods pick the file by the same flag, so a layout saved for one orientation
 * is never read for the other.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;

public class LayoutPreferences {
	private static final String PREFS_LANDSCAPE = "layout_default_landscape";
	private static final String PREFS_PORTRAIT = "layout_default_portrait";
	private static final String PREF_KEY_WIDTH = "width";
	private static final String PREF_KEY_HEIGHT = "height";
	private static final String PREF_KEY_BASEVPADSIZE = "base_vpad_size";
	private static final String PREF_KEY_SCREENSCALE = "screen_scale";
	private static final String PREF_KEY_VPADENABLED = "vpad_enabled";
	private static final String PREF_KEY_QUICKSAVE_ENABLED = "quicksave_enabled";
	private static final String PREF_KEY_QUICKLOAD_ENABLED = "quickload_enabled";
	private static final String PREF_KEY_FASTFORWARD_ENABLED = "fastforward_enabled";
	private static final String PREF_KEY_ASPECTRATIO = "screen_aspect_ratio";
	private static final String PREF_KEY_TYPE = "type";
	private static final String PREF_KEY_LEFT = "left";
	private static final String PREF_KEY_TOP = "top";
	private static final String PREF_KEY_RIGHT = "right";
	private static final String PREF_KEY_BOTTOM = "bottom";


	/**
	 * Plain holder passed to save and load. A fresh instance carries zero sizes, screenScale -1,
	 * every feature on and no rects until load fills it.
	 */
	public static class LayoutSettings {
		int width = 0;
		int height = 0;
		int baseVPadSize = 0;
		float screenScale = -1;
		boolean vpadEnabled = true;
		boolean quickSaveEnabled = true;
		boolean quickLoadEnabled = true;
		boolean fastForwardEnabled = true;
		int screenAspectRatio = 0;
		Rect[] rects = null;
		
		public LayoutSettings() {
			
		}
	}
	
	public static void save(Context context, boolean isLandscape, LayoutSettings layout) {
		String prefsName = isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT;

		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		Editor editer = pref.edit();

		editer.putInt(PREF_KEY_WIDTH, layout.width);
		editer.putInt(PREF_KEY_HEIGHT, layout.height);
		editer.putInt(PREF_KEY_BASEVPADSIZE, layout.baseVPadSize);
		editer.putFloat(PREF_KEY_SCREENSCALE, layout.screenScale);
		editer.putBoolean(PREF_KEY_VPADENABLED,layout.vpadEnabled);
		editer.putBoolean(PREF_KEY_QUICKSAVE_ENABLED, layout.quickSaveEnabled);
		editer.putBoolean(PREF_KEY_QUICKLOAD_ENABLED, layout.quickLoadEnabled);
		editer.putBoolean(PREF_KEY_FASTFORWARD_ENABLED, layout.fastForwardEnabled);
		editer.putInt(PREF_KEY_ASPECTRATIO, layout.screenAspectRatio);
		
		// Rects are stored by array index, so rect 2 becomes keys left2, top2, right2 and bottom2.
		// Load finds them by the same index, so the order of rects must match between save and
		// load.
		for (int i = 0; i < layout.rects.length; i++) {
			Rect rc = layout.rects[i];
			// An empty rect writes nothing for its index, leaving any earlier keys for that index
			// as they were.
			if ( !rc.isEmpty() ) {
				// The type key records the item name for this index; load does not read it back.
				editer.putString( PREF_KEY_TYPE+i, EmuLayout.ITEM_NAME[i] );
				editer.putInt( PREF_KEY_LEFT+i, rc.left );
				editer.putInt( PREF_KEY_TOP+i, rc.top );
				editer.putInt( PREF_KEY_RIGHT+i, rc.right );
				editer.putInt( PREF_KEY_BOTTOM+i, rc.bottom );
			}
		}
		// commit writes synchronously, so a load right after save sees the new values.
		editer.commit();
	}
	
	public static void load(Context context, boolean isLandscape, LayoutSettings layout) {
		String prefsName = isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT;
		
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		layout.width = pref.getInt(PREF_KEY_WIDTH, 0);
		layout.height = pref.getInt(PREF_KEY_HEIGHT, 0);
		layout.baseVPadSize = pref.getInt(PREF_KEY_BASEVPADSIZE, 0);
		layout.screenScale = pref.getFloat(PREF_KEY_SCREENSCALE, -1);
		// When nothing has been saved yet, the on-screen pad and the three quick buttons default
		// to on only if the device has a touch screen.
		layout.vpadEnabled = pref.getBoolean(PREF_KEY_VPADENABLED, EmuEnvironment.isExistTouchScreen(context) );
		layout.quickSaveEnabled = pref.getBoolean(PREF_KEY_QUICKSAVE_ENABLED, EmuEnvironment.isExistTouchScreen(context) );
		layout.quickLoadEnabled = pref.getBoolean(PREF_KEY_QUICKLOAD_ENABLED, EmuEnvironment.isExistTouchScreen(context) );
		layout.fastForwardEnabled = pref.getBoolean(PREF_KEY_FASTFORWARD_ENABLED, EmuEnvironment.isExistTouchScreen(context) );
		layout.screenAspectRatio = pref.getInt(PREF_KEY_ASPECTRATIO, 0);
		
		int left, top, right, bottom;
		for (int i = 0; i < layout.rects.length; i++) {
			// Only rects the caller already allocated with a non-empty size are restored. A null
			// or empty slot keeps its value, so the caller decides which items take part.
			if ( (layout.rects[i] != null) && !layout.rects[i].isEmpty() ) {
				left = pref.getInt(PREF_KEY_LEFT+i, -1);
				top = pref.getInt(PREF_KEY_TOP+i, -1);
				right = pref.getInt(PREF_KEY_RIGHT+i, -1);
				bottom = pref.getInt(PREF_KEY_BOTTOM+i, -1);
				// -1 marks a missing key, and if any of the four is -1 the whole rect keeps its
				// passed-in edges, so old and new edges are never mixed. A stored coordinate of -1
				// is treated the same way.
				if ( (left != -1) && (top != -1) &&	(right != -1) && (bottom != -1) ) {
					layout.rects[i].left = left;
					layout.rects[i].top = top;
					layout.rects[i].right = right;
					layout.rects[i].bottom = bottom;
				}
			}
		}
	}
}
