/* Stand-in for the ad service, which is not rebuilt here: the test app-install ad. */
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {
	public interface OnAppInstallAdLoadedListener {
		void onAppInstallAdLoaded(NativeAppInstallAd ad);
	}

	public CharSequence getHeadline() { return "Test Ad: app install"; }
	public CharSequence getCallToAction() { return "Install"; }
	public CharSequence getBody() { return "A test ad"; }
	public Image getIcon() { return new Image(0xff2e7d32); }
}
