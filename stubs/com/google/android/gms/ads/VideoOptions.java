/* Stand-in for the ad service, which is not rebuilt here: video options, which the test ads ignore. */
package com.google.android.gms.ads;

public class VideoOptions {
	public static class Builder {
		public Builder setStartMuted(boolean muted) { return this; }
		public VideoOptions build() { return new VideoOptions(); }
	}
}
