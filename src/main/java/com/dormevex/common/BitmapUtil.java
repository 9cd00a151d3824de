/*
 * Builds the rounded-corner thumbnails used for ROM images. getCroppedBitmap turns any bitmap into
 * a new ARGB_8888 copy whose corners are transparent. The two factory methods size their canvas
 * from EmuEngine.getBitmapWidth(0) and getBitmapHeight(0). They draw the placeholder content and
 * then pass the result through the cropper, recycling their intermediate bitmap.
 */
package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.engine.EmuEngine;

public class BitmapUtil {
	/**
	 * First paints an anti-aliased rounded rectangle, then draws the source with SRC_IN, so source
	 * pixels survive only where that shape is opaque. The corner radius is height/20 in integer
	 * division; a 160-pixel-high bitmap gets a radius of 8. The input bitmap is left untouched and
	 * not recycled.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectf = new RectF(0, 0, width, height);
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();

		paint.setAntiAlias(true);
		canvas.drawRoundRect(rectf, height / 20, height / 20, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap createBlankBitmap() {
		final int width = EmuEngine.getBitmapWidth(0);
		final int height = EmuEngine.getBitmapHeight(0);
		final Bitmap orgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		final Bitmap bitmap = getCroppedBitmap(orgBitmap);
		orgBitmap.recycle();
		return bitmap;
	}
	
	/**
	 * Fills the canvas with an opaque dark blue and draws the icon centred, scaled into a square
	 * of side width/4 whatever the icon's aspect ratio. For 240x160 the side is 60 and the square
	 * spans 90,50 to 150,110. Any exception yields null.
	 */
	public static Bitmap createDefaultBitmap(Resources resources, int iconId) {
		Bitmap bitmap = null;
		try{
			final int width = EmuEngine.getBitmapWidth(0);
			final int height = EmuEngine.getBitmapHeight(0);
			final Bitmap orgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			final Canvas canvas = new Canvas(orgBitmap);
			canvas.drawARGB(255, 0x00, 0x00, 0x22);

			final Paint paint = new Paint();
			final Bitmap icon = BitmapFactory.decodeResource(resources, iconId);
			final Rect rectSrc = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			final int temp = width / 4;
			final Rect rectDst = new Rect(
					(width - temp) / 2, (height - temp) / 2,
					(width - temp) / 2 + temp, (height - temp) / 2 + temp);
			paint.setAntiAlias(true);
			canvas.drawBitmap(icon, rectSrc, rectDst, paint);
			icon.recycle();
			bitmap = getCroppedBitmap(orgBitmap);
			orgBitmap.recycle();
		}catch(Exception e){
			bitmap = null;
		}
		return bitmap;
	}	
}
