/*
 * Computes and holds the screen rectangles of the virtual pad buttons, the extra buttons and the
 * game frame, one Rect per item id in mCurrentRects. Settings come from shared preferences through
 * EmuPreferences, and the frame size comes from EmuEngine's bitmap 0. The expected order is
 * init(density) first, then updateLayout() whenever isLayoutChanged() reports a new bitmap or view
 * size. updateLayout() fills the defaults from DefaultLayout and then overlays the layout saved in
 * LayoutPreferences for the current orientation. An editor can then change items with setSize() or
 * restoreDefault() and store them per orientation with saveLayout().
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

public class EmuLayout extends DefaultLayout{

	//**********************************************************************
	//
	// public member
	//
	//**********************************************************************
	public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;
	/**
	 * Each of these is a string resource id, not a key. EmuPreferences turns it into the key text
	 * with context.getString() on every access.
	 */
	public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;
	public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;
	public static final int PREF_VPAD_ENABLE_YB = R.string.pref_key_input_vpad_enable_yb;
	public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
	public static final int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;
	
	//**********************************************************************
	//
	// protected member
	//
	//**********************************************************************
	protected static final boolean DEF_VPAD_ENABLE_AB = true;
	/**
	 * EmuPreferences stores int and float defaults as strings, so these reach the preference file
	 * as text such as "0".
	 */
	protected static final int DEF_VPAD_SIZE_LANDSCAPE = 0;
	protected static final int DEF_VPAD_SIZE_PORTRAIT = 0;
	protected static final float DEF_FRAME_SCALE = -1;
	protected static final int DEF_ASPECT_RATIO = 0;
	protected static final boolean DEF_VPAD_ENABLE_YB = true;

	//**********************************************************************
	//
	// private member
	//
	//**********************************************************************
	private float mDensity = 1;
	/**
	 * Base grid step in pixels. It starts at LAYOUT_UNIT and is rescaled by init() from the display
	 * density.
	 */
	private int mLayoutUnit = LAYOUT_UNIT;
	/**
	 * Kept as given to the constructor and passed unchanged to every DefaultLayout helper call.
	 */
	private int mLayoutFlags = 0;
	private boolean mKeepDefaultAspectRatio = false;
	private boolean mLREnabled = false;

	/**
	 * isYBEnabled() and the YB case of isItemEnabled() both require this flag as well as the YB
	 * preference.
	 */
	private boolean mXYEnabled = false;

	private int mPadSizePortrait = DEF_VPAD_SIZE_PORTRAIT;
	private int mPadSizeLandscape = DEF_VPAD_SIZE_LANDSCAPE;
	private boolean mABEnabled =DEF_VPAD_ENABLE_AB;
	private float mFrameScale = DEF_FRAME_SCALE;
	private int mAspectRatio = DEF_ASPECT_RATIO;
	private boolean mYBEnabled = DEF_VPAD_ENABLE_YB;
	private int mVirtualPadTop = 0;
	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;
	private boolean mRestrictionEnabled = false;				//制限モードか

	//** 以下２つは、前回のupdateLayout()で呼ばれた時の値。
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Size of bitmap 0 at the last init() or updateLayout(). isLayoutChanged() compares the
	 * engine's current size against it.
	 */
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	/**
	 * One slot per item id. isItemEnabled() and getItemRect() index this array directly, so ids
	 * must stay below its length.
	 */
	private Rect mCurrentRects[] = new Rect [ MAX_RECT ];

	//**********************************************************************
	//
	// public method
	//
	//**********************************************************************
	public EmuLayout(Context context,int flags){
		// Preferences are read before the flags are applied. The flags are also passed on to the
		// default-layout calls.
		loadPreferences(context);
		mLayoutFlags = flags;
		mLREnabled = flagOn(flags,LAYOUT_ENABLE_LR);
		mKeepDefaultAspectRatio = flagOn(flags,LAYOUT_KEEP_DEFRES);
		mXYEnabled =  flagOn(flags,LAYOUT_ENABLE_XY);
	}
	
	public void setRestrictionEnabled(boolean enabled){
		mRestrictionEnabled = enabled;
	}
	public float getDensity()
	{
		return mDensity;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	public int getHeight()
	{
		return mHeight;
	}
	
	public boolean isLREnabled(){
		return mLREnabled;
	}
	
	public boolean isXYEnabled(){
		return mXYEnabled;
	}
	
	public boolean isABEnabled(){
		return mABEnabled;
	}
	
	public int getVirtualPadTop(){
		return mVirtualPadTop;
	}

	public int getLayoutUnit(){
		return mLayoutUnit;
	}
	
	/**
	 * Orientation comes from the size stored by the last updateLayout(). Before that, mWidth and
	 * mHeight are both 0, so the portrait size is returned.
	 */
	public int getVPadSize(){
		
		int padSize = 0;
		if(isLandscape()){
			padSize = mPadSizeLandscape;
		}
		else{
			padSize = mPadSizePortrait;
		}
		
		return padSize;
		
	}
	
	/**
	 * Only strictly wider counts as landscape. A square view such as 800 by 800 is treated as
	 * portrait.
	 */
	public boolean isLandscape(){
		if(mWidth>mHeight){
			return true;
		}
		return false;
	}


	public boolean isVpadEnabled(){
		return mVPadEnabled;
	}
	
	public boolean isQuickSaveEnabled(){
		return mQuickSaveEnabled;
	}

	public boolean isQuickLoadEnabled(){
		return mQuickLoadEnabled;
	}
	public boolean isFastForwardEnabled(){
		return mFastForwardEnabled;
	}
	
	public void setVPadEnabled(boolean enabled){
		mVPadEnabled = enabled;
	}
	
	public void setQuickSaveEnabled(boolean enabled){
		mQuickSaveEnabled = enabled;
	}
	public void setQuickLoadEnabled(boolean enabled){
		mQuickLoadEnabled = enabled;
	}
	public void setFastForwardEnabled(boolean enabled){
		mFastForwardEnabled = enabled;
	}
	/**
	 * Unlike isItemEnabled(INDEX_BUTTON_YB), this ignores mVPadEnabled.
	 */
	public boolean isYBEnabled(){
		return mYBEnabled&&mXYEnabled;
	}
	
	/**
	 * An id at or past the array length gives null, and so can a slot that no layout call has
	 * filled. A negative id is not checked and throws ArrayIndexOutOfBoundsException.
	 */
	public Rect getItemRect(int itemId){
		if(itemId>=mCurrentRects.length){
			return null;
		}
		return mCurrentRects[itemId];
	}
	
	/**
	 * An id without a case, such as MAX_RECT or above, is reported as disabled. The menu button and
	 * the game frame are always enabled.
	 */
	public boolean isItemEnabled(int itemId){
		boolean ret = true;

		switch(itemId){
		case INDEX_BUTTON_AB:
			// The combined AB button also needs its own preference, so it can be off while A and B
			// are shown.
			ret = mVPadEnabled&&mABEnabled;
			break;
			
		case INDEX_BUTTON_DPAD:
		case INDEX_BUTTON_A:
		case INDEX_BUTTON_B:
		case INDEX_BUTTON_START:
		case INDEX_BUTTON_SELECT:
		case INDEX_BUTTON_L:
		case INDEX_BUTTON_R:
		case INDEX_BUTTON_X:
		case INDEX_BUTTON_Y:
			ret = mVPadEnabled;
			break;
			
		case INDEX_BUTTON_YB:
			ret = mVPadEnabled&&mXYEnabled&&mYBEnabled;
			break;
			
		case INDEX_QUICK_SAVE:
			ret = mQuickSaveEnabled;
			break;
			
		case INDEX_QUICK_LOAD:
			ret = mQuickLoadEnabled;
			break;
			
		case INDEX_FAST_FORWARD:
			ret = mFastForwardEnabled;
			break;
			
		case INDEX_BUTTON_MENU:
		case INDEX_GAME_FRAME:
			ret = true;
			break;
			
		default:
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The unit is truncated to an int. For example, a unit of 10 at density 1.33 gives 13.3 and is
	 * stored as 13.
	 */
	public void init(float density){
		mDensity = density;
		mLayoutUnit = (int)(LAYOUT_UNIT*mDensity);
		// Resetting the stored size to 0 makes isLayoutChanged() report a change for any non-empty
		// view, which forces the first updateLayout().
		mWidth = 0;
		mHeight = 0;
		mFrameWidth = EmuEngine.getBitmapWidth(0);
		mFrameHeight = EmuEngine.getBitmapHeight(0);

	}

	public void uninit(){
	}
	
	/**
	 * Each default is written only if its key is absent, so values the user already chose are
	 * kept.
	 */
	public static void setDefaultPreferences(Context context){
		EmuPreferences.setDefBoolean(context,PREF_VPAD_ENABLE_AB,DEF_VPAD_ENABLE_AB);
		EmuPreferences.setDefInt(context,PREF_VPAD_SIZE_LANDSCAPE,DEF_VPAD_SIZE_LANDSCAPE);
		EmuPreferences.setDefInt(context,PREF_VPAD_SIZE_PORTRAIT,DEF_VPAD_SIZE_PORTRAIT);
		EmuPreferences.setDefFloat(context,PREF_FRAME_SCALE,DEF_FRAME_SCALE);
		EmuPreferences.setDefInt(context,PREF_ASPECT_RATIO,DEF_ASPECT_RATIO);
		EmuPreferences.setDefBoolean(context,PREF_VPAD_ENABLE_YB,DEF_VPAD_ENABLE_YB);
	}

	/**
	 * This runs from the constructor and from every updateLayout(), so preference edits take
	 * effect at the next layout update.
	 */
	public void loadPreferences(Context context){
		//** 各種 Preference 値の読み込み
		mABEnabled =  EmuPreferences.getBoolean(context,PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		mPadSizeLandscape = EmuPreferences.getInt(context,PREF_VPAD_SIZE_LANDSCAPE,DEF_VPAD_SIZE_LANDSCAPE);
		mPadSizePortrait = EmuPreferences.getInt(context,PREF_VPAD_SIZE_PORTRAIT,DEF_VPAD_SIZE_PORTRAIT);
		mFrameScale = EmuPreferences.getFloat(context,PREF_FRAME_SCALE,DEF_FRAME_SCALE);
		mAspectRatio = EmuPreferences.getInt(context,PREF_ASPECT_RATIO,DEF_ASPECT_RATIO);
		mYBEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}
	
	/**
	 * The bitmap size is checked first, and the view size is only read when the bitmap is
	 * unchanged. Either difference gives true.
	 */
	public boolean isLayoutChanged(View parent){
		
		boolean ret = false;
		
		//** Bitmapが変化した
		int bitmapId = 0; 
		if(mKeepDefaultAspectRatio){
			bitmapId = 0;
		}
		else{
			bitmapId = 0;
		}
		if(mFrameWidth!=EmuEngine.getBitmapWidth(bitmapId)||mFrameHeight!=EmuEngine.getBitmapHeight(bitmapId)){
			ret = true;
		}
		
		//** 画面サイズが変化した
		else{
			int width = parent.getWidth();
			int height = parent.getHeight();
			if(width!=mWidth||height!=mHeight){
				ret=true;
			}
		}
		
		return ret;

	}
	
	/**
	 * Picks the pad size for the current orientation, like getVPadSize(), then has
	 * getDefaultLayout() fill rects for the stored width and height.
	 */
	private void getDefault(Context context,Rect rects[]){
		int padSize = 0;
		if(isLandscape()){
			padSize = mPadSizeLandscape;
		}
		else{
			padSize =  mPadSizePortrait;
		}
		getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio, padSize,mLayoutFlags);
	}
	
	/**
	 * The size must be stored before getDefault(), because isLandscape() uses it to pick the pad
	 * size and loadLayout() uses it to pick the saved layout. Preferences are reloaded first so
	 * that the frame scale, aspect ratio and pad sizes are current.
	 */
	public void updateLayout(Context context,int width,int height){
		
		mWidth = width;
		mHeight = height;
		mFrameWidth = EmuEngine.getBitmapWidth(0);
		mFrameHeight = EmuEngine.getBitmapHeight(0);
		loadPreferences(context);
		getDefault(context,mCurrentRects);
		loadLayout(context);
	}
	
	/**
	 * Only the current orientation's pad size is replaced, and every toggle is switched back on.
	 * The saved layout in LayoutPreferences is left alone until saveLayout() runs.
	 */
	public void restoreDefault(Context context,int padSize){
		if(isLandscape()){
			mPadSizeLandscape = padSize;
		}
		else{
			mPadSizePortrait = padSize;
		}
		mVPadEnabled = true;
		mQuickSaveEnabled = true;
		mQuickLoadEnabled = true;
		mFastForwardEnabled = true;
		getDefault(context,mCurrentRects);
	}
	
	public void updateAB(){
		// The AB rect is derived from the A and B rects, so it must be recomputed whenever either
		// of them changes.
		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
		trim(mCurrentRects[INDEX_BUTTON_AB],mLayoutUnit,INDEX_BUTTON_AB);
	}
	/**
	 * Y and B give the YB rect the same way that A and B give the AB rect, so this must follow any
	 * change to Y or B.
	 */
	public void updateYB(){
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
		trim(mCurrentRects[INDEX_BUTTON_YB],mLayoutUnit,INDEX_BUTTON_YB);
	}
	/**
	 * The menu button is re-anchored to the top-right corner. Every other item keeps its top-left
	 * corner and grows or shrinks from there.
	 */
	public void setSize(int itemId,int delta){
		Rect size = getItemDefaultSize(itemId, delta,mDensity,mLayoutFlags);
		if(itemId==INDEX_BUTTON_MENU){
			mCurrentRects[itemId].left = mWidth - size.width();
			mCurrentRects[itemId].top  = 0;
			mCurrentRects[itemId].right = mWidth;
			mCurrentRects[itemId].bottom = size.height();
		}
		else{
			mCurrentRects[itemId].right = mCurrentRects[itemId].left + size.width();
			mCurrentRects[itemId].bottom = mCurrentRects[itemId].top+size.height();
			trim(mCurrentRects[itemId],mLayoutUnit,itemId);
		}
		// B feeds both combined buttons, so resizing B recomputes AB and YB.
		if(itemId==INDEX_BUTTON_A||itemId==INDEX_BUTTON_B){
			updateAB();
		}
		if(itemId==INDEX_BUTTON_Y||itemId==INDEX_BUTTON_B){
			updateYB();
		}

	}

	/**
	 * Saves the layout under the current orientation together with the view size it was made for.
	 * loadLayout() later passes that size to reviseWidth() and reviseHeight().
	 */
	public void saveLayout(Context context){
		LayoutPreferences.LayoutSettings setting = new LayoutPreferences.LayoutSettings();
		setting.width = mWidth;
		setting.height = mHeight;
		setting.baseVPadSize = getVPadSize();
		setting.screenScale = mFrameScale;
		setting.screenAspectRatio = mAspectRatio;
		setting.vpadEnabled = mVPadEnabled;
		setting.quickSaveEnabled = mQuickSaveEnabled;
		setting.quickLoadEnabled = mQuickLoadEnabled;
		setting.fastForwardEnabled = mFastForwardEnabled;
		// This assigns the live array itself, not a copy.
		setting.rects = mCurrentRects;
		LayoutPreferences.save(context,isLandscape(),setting);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if ( isLandscape() ){
			// The pad size is written back as text because EmuPreferences.getInt() parses a
			// string. Only the key for the current orientation changes.
			pref.edit().putString(context.getString(R.string.pref_key_input_vpad_size_landscape), ""+mPadSizeLandscape).commit();
		}
		else{
			pref.edit().putString(context.getString(R.string.pref_key_input_vpad_size_portrait), ""+mPadSizePortrait).commit();
		}
		
	}
	
	/**
	 * setting.rects is the live array, so LayoutPreferences.load() writes the saved rects straight
	 * into mCurrentRects, over the defaults that getDefault() filled.
	 */
	public void loadLayout(Context context){
		LayoutPreferences.LayoutSettings setting = new LayoutPreferences.LayoutSettings();
		setting.rects = mCurrentRects;
		LayoutPreferences.load(context,isLandscape(),setting);

		//** 読み出された場合は、表示・非表示、ボタンのON/OFF状態だけ反映させる。
		//** 制限モードでは、クイックセーブ・ロード、早送りは常にOFF
		mVPadEnabled = setting.vpadEnabled;
		mQuickSaveEnabled = setting.quickSaveEnabled;
		mQuickLoadEnabled = setting.quickLoadEnabled;
		mFastForwardEnabled = setting.fastForwardEnabled;
		// Restriction mode runs after the saved toggles are copied, so it overrides them on every
		// load.
		if(mRestrictionEnabled){
			mQuickSaveEnabled = false;
			mQuickLoadEnabled = false;
			mFastForwardEnabled = false;
		}
		
		//** 縦横中心を動かさずに、スケールだけ変更させるために。
		Rect gameFrameRect = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio,mLayoutFlags);
		// Re-centres the game frame at the new frame size. For example, left 100 and right 300 give
		// a centre of 200, and a new width of 240 gives 80 to 320. Halving twice drops 1 pixel for
		// an odd width.
		int centerX = (mCurrentRects[INDEX_GAME_FRAME].left + mCurrentRects[INDEX_GAME_FRAME].right)/2;
		mCurrentRects[INDEX_GAME_FRAME].left = centerX - gameFrameRect.width()/2;
		mCurrentRects[INDEX_GAME_FRAME].right = centerX + gameFrameRect.width()/2;
		int centerY = (mCurrentRects[INDEX_GAME_FRAME].top + mCurrentRects[INDEX_GAME_FRAME].bottom)/2;
		mCurrentRects[INDEX_GAME_FRAME].top = centerY - gameFrameRect.height()/2;
		mCurrentRects[INDEX_GAME_FRAME].bottom = centerY + gameFrameRect.height()/2;

		//** ボタンの大きさ連動
		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);

		// The menu button is moved back to the top-right corner of the current width before the
		// width and height revisions run.
		normalizeMenuButton(mCurrentRects[INDEX_BUTTON_MENU]);
		reviseWidth(mWidth, setting.width, mLayoutUnit, mCurrentRects);
		reviseHeight(mHeight, setting.height, mLayoutUnit, mCurrentRects);

		// The final pass covers every filled slot, trimming it to the layout unit and passing it
		// to reviseRect() with the current view size. Empty slots are skipped.
		for(int i=0;i<mCurrentRects.length;i++){
			if(mCurrentRects[i]!=null){
				trim(mCurrentRects[i], mLayoutUnit, i);
				reviseRect(mWidth, mHeight, mCurrentRects[i]);
			}
		}
		
	}
	
	/**
	 * Keeps the button's size and moves it to the top-right corner. For example, with a view 1280
	 * wide and a button 96 wide, left becomes 1184 and right becomes 1280.
	 */
	private void normalizeMenuButton(Rect menuRect){
		
		int width = menuRect.width();
		int height = menuRect.height();
		 
		menuRect.left = getWidth() - width;
		menuRect.right = menuRect.left + width;
		menuRect.top = 0;
		menuRect.bottom = menuRect.top + height;
		
	}
	
	
	
}
