/* Stand-in for the ad service, which is not rebuilt here: a request for one ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {
		public Builder addTestDevice(String device) { return this; }
		public AdRequest build() { return new AdRequest(); }
	}

	/**
	 * Serves a plain test ad on the main thread: loaded runs while the device has an active
	 * network, and the listener hears error 2 otherwise.
	 */
	static void serve(Context context, final Runnable loaded, final AdListener listener) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		final boolean online = info != null && info.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (online) loaded.run();
				else if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
			}
		});
	}
}
