/* Stand-in for the ad service, which is not rebuilt here: loads one native ad of the kind its builder asked for. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
	private final Builder mBuilder;

	private AdLoader(Builder builder) {
		mBuilder = builder;
	}

	public static class Builder {
		private final Context mContext;
		private NativeContentAd.OnContentAdLoadedListener mContentListener = null;
		private NativeAppInstallAd.OnAppInstallAdLoadedListener mAppInstallListener = null;
		private AdListener mAdListener = null;

		/**
		 * The ad unit id is ignored in this stub, while the real loader requests its ads from that
		 * unit.
		 */
		public Builder(Context context, String adUnitId) {
			mContext = context;
		}

		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
			mContentListener = listener;
			return this;
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
			mAppInstallListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			mAdListener = listener;
			return this;
		}

		/**
		 * The options are ignored here, unlike the real loader, which applies them to the ads it
		 * loads.
		 */
		public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

		public AdLoader build() { return new AdLoader(this); }
	}

	public void loadAd(AdRequest request) {
		AdRequest.serve(mBuilder.mContext, new Runnable() {
			@Override
			public void run() {
				if (mBuilder.mAppInstallListener != null) {
					mBuilder.mAppInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd());
				} else if (mBuilder.mContentListener != null) {
					mBuilder.mContentListener.onContentAdLoaded(new NativeContentAd());
				}
			}
		}, mBuilder.mAdListener);
	}
}
