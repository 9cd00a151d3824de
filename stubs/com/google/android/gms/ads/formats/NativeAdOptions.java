/* Stand-in for the ad service, which is not rebuilt here: native ad options, which the test ads ignore. */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
	public static class Builder {
		public Builder setVideoOptions(VideoOptions options) { return this; }
		public NativeAdOptions build() { return new NativeAdOptions(); }
	}
}
