/* Stand-in for the ad service, which is not rebuilt here: a full-screen ad, shown here as the toast "Test Ad". */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class InterstitialAd {
	private final Context mContext;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdListener(AdListener listener) { mListener = listener; }

	/**
	 * The unit id is ignored in this stub, while the real interstitial requests its ad from that
	 * unit.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		AdRequest.serve(mContext, new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mListener != null) mListener.onAdLoaded();
			}
		}, mListener);
	}

	public boolean isLoaded() { return mLoaded; }

	public void show() {
		if (!mLoaded) return;
		mLoaded = false;
		Toast.makeText(mContext, "Test Ad", Toast.LENGTH_LONG).show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) mListener.onAdClosed();
			}
		});
	}
}
