/* Stand-in for the ad service, which is not rebuilt here: a banner that shows the text "Test Ad" once loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdListener mListener = null;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The unit id is ignored in this stub, while the real banner requests its ads from that unit.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) { mListener = listener; }

	public void loadAd(AdRequest request) {
		AdRequest.serve(getContext(), new Runnable() {
			@Override
			public void run() {
				TextView text = new TextView(getContext());
				text.setText("Test Ad");
				text.setGravity(Gravity.CENTER);
				text.setBackgroundColor(Color.rgb(0xff, 0xf1, 0x76));
				text.setTextColor(Color.BLACK);
				removeAllViews();
				addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (mListener != null) mListener.onAdLoaded();
			}
		}, mListener);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
