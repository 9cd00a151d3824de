/*
 * Static helpers that read and write the app's default SharedPreferences, with each key given as a
 * string resource id and resolved through context.getString(). Booleans are stored natively, while
 * ints and floats are stored as strings and parsed on read. The setDef methods write only when the
 * key is absent. Every write uses commit(), which writes synchronously.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dormevex.johngbalite.R;

public class EmuPreferences 
{
	
	public static boolean getBoolean(Context context,int id,boolean defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(id), defValue);
	}

	public static float getFloat(Context context,int id,float defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key gives the default turned into text and parsed back. Stored text that is
		// not a number throws NumberFormatException, and a value stored as a non-string type makes
		// getString() throw ClassCastException.
		return Float.parseFloat(pref.getString(context.getString(id), ""+defValue));
	}
	public static int getInt(Context context,int id,int defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// This parses the same way as getFloat. For example, the stored text "-1" gives -1.
		return Integer.parseInt(pref.getString(context.getString(id), ""+defValue));
	}

	public static String getString(Context context,int id,String defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(context.getString(id), defValue);
	}
	
	public static boolean contains(Context context,int id){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.contains(context.getString(id));
	}
	
	public static void setDefBoolean(Context context,int id,boolean defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The contains() check makes repeated calls harmless and leaves any existing value
		// unchanged.
		if(!pref.contains(context.getString(id)))
			pref.edit().putBoolean(context.getString(id), defValue).commit();
	}
	public static void setDefFloat(Context context,int id,float defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), ""+defValue).commit();
	}
	public static void setDefInt(Context context,int id,int defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), ""+defValue).commit();
	}
	public static void setDefString(Context context,int id,String defValue){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(!pref.contains(context.getString(id)))
			pref.edit().putString(context.getString(id), defValue).commit();
	}
	
	
	public static void setBoolean(Context context,int id, boolean value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The boolean result of commit() is ignored, so a failed write is not reported to the
		// caller.
		pref.edit().putBoolean(context.getString(id), value).commit();
	}
	public static void setFloat(Context context,int id, float value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(context.getString(id), ""+value).commit();
	}
	public static void setInt(Context context,int id, int value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(context.getString(id), ""+value).commit();
	}
	public static void setString(Context context,int id, String value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(context.getString(id), value).commit();
	}
	public static boolean isDebugEnabled(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false when the debug key has never been set.
		return pref.getBoolean(context.getString(R.string.pref_key_other_debug), false);
	}
	

	
}
