/* Stand-in for the ad service, which is not rebuilt here: the frame that a native ad's views are registered in. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
	private View mHeadline, mCallToAction, mImage;

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeadlineView(View view) { mHeadline = view; }
	public View getHeadlineView() { return mHeadline; }
	public void setCallToActionView(View view) { mCallToAction = view; }
	public View getCallToActionView() { return mCallToAction; }
	void setImage(View view) { mImage = view; }
	View getImage() { return mImage; }
	public void setNativeAd(NativeAd ad) {
	}
}
