/*
 * Keeps at most 256 decoded, corner-rounded bitmaps keyed by file path. It recycles each bitmap as
 * soon as it leaves the cache. Callers must not keep using a returned bitmap after it has been
 * evicted or after clear.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

@SuppressLint("NewApi")
public class BitmapCache extends LruCache<String, Bitmap> {
	BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	public BitmapCache() {
		// LruCache counts each entry as size 1 unless sizeOf is overridden, so 256 is an entry
		// count, not bytes.
		super(256);
		mOptions.inScaled = false;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
		if(!oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
	}
	
	

	public boolean isCached(String path) {
		return (get(path) != null);
	}
	
	public Bitmap getCachedBitmap(String path) {
		return get(path);
	}
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		Bitmap cached = get(path);
		if(cached != null) {
			bitmap = cached;
		}else{
			File file = new File(path);
			if(file.exists()) {
				try{					
					// decodeFile may give null for an unreadable file; getCroppedBitmap then
					// throws, and the catch returns null. The decoded original is recycled because
					// cropping draws into a new ARGB_8888 bitmap.
					Bitmap orgBmp = BitmapFactory.decodeFile(path, mOptions);
					cached = BitmapUtil.getCroppedBitmap(orgBmp);
					orgBmp.recycle();
				}catch(Exception e){
					return bitmap;
				}
				
				if(cached != null) {
					put(path, cached);
				}
				bitmap = cached;
			}
		}
		return bitmap;
	}

	public void clear() {
		evictAll();		
	}
}
