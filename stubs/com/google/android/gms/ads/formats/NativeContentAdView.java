/* Stand-in for the ad service, which is not rebuilt here: the view of a content ad. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
	private View mAdvertiser;

	public NativeContentAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdvertiserView(View view) { mAdvertiser = view; }
	public View getAdvertiserView() { return mAdvertiser; }
	public void setLogoView(View view) { setImage(view); }
	public View getLogoView() { return getImage(); }
	public void setImageView(View view) { setImage(view); }
	public View getImageView() { return getImage(); }
}
