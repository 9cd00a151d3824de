/* Stand-in for the ad service, which is not rebuilt here: the test content ad. */
package com.google.android.gms.ads.formats;

import java.util.Collections;
import java.util.List;

public class NativeContentAd extends NativeAd {
	public interface OnContentAdLoadedListener {
		void onContentAdLoaded(NativeContentAd ad);
	}

	public CharSequence getHeadline() { return "Test Ad: content"; }
	public CharSequence getCallToAction() { return "Open"; }
	public CharSequence getAdvertiser() { return "Test advertiser"; }
	public Image getLogo() { return new Image(0xff1565c0); }
	public List<Image> getImages() { return Collections.singletonList(new Image(0xff6a1b9a)); }
}
