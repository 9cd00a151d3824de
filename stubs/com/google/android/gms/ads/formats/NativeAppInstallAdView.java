/* Stand-in for the ad service, which is not rebuilt here: the view of an app-install ad. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
	private View mBody;

	public NativeAppInstallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconView(View view) { setImage(view); }
	public View getIconView() { return getImage(); }
	public void setBodyView(View view) { mBody = view; }
	public View getBodyView() { return mBody; }
}
