/* Stand-in for the ad service, which is not rebuilt here: a native ad and its images, each a solid colour. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public abstract class NativeAd {
	public static class Image {
		private final int mColor;

		Image(int color) {
			mColor = color;
		}

		public Drawable getDrawable() { return new ColorDrawable(mColor); }
	}
}
