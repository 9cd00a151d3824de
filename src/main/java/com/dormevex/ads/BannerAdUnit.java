/*
 * Wraps an AdView so it loads at most one banner and reports the result to a Callback, which also
 * supplies the test device IDs for each request. loadAd starts a request only when none is pending
 * and none has loaded. The AdListener events clear the busy flag and pass the outcome on. pause,
 * resume, destroy and setVisibility forward to the view and do nothing when there is none.
 */
package com.dormevex.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdUnit extends AdListener {
    public interface Callback {
        String[] getTestDevices();
        void onAdLoaded(BannerAdUnit adUnit);
        void onAdFailedToLoad(BannerAdUnit adUnit, int errorCode);
    }
    
    private Callback mCallback = null;
    private AdView mAdView = null;
    private boolean mShow = false;
    /**
     * True from a request until the load succeeds or fails, so a second loadAd in between does
     * nothing.
     */
    private boolean mBusy = false;
    
    public BannerAdUnit() {
        
    }
    
    public BannerAdUnit(AdView adView, Callback callback) {
        mAdView = adView;
        mCallback = callback;
        if (mAdView != null) {
            mAdView.setAdListener(this);
        }
    }
    
    public boolean getShow() {
        return mShow;
    }
    
    private AdRequest getAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        
        for (String device : mCallback.getTestDevices()) {
            adRequestBuilder.addTestDevice(device);
        }
        
        return adRequestBuilder.build();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }

    @Override
    public void onAdLoaded() {
        mBusy = false;
        // Once set, mShow stays true, so later loadAd calls return early.
        mShow = true;
        mCallback.onAdLoaded(this);
    }
    
    public void loadAd() {
        if (mAdView == null || mBusy || mShow) {
            return;
        }
        
        mAdView.loadAd(getAdRequest());
        mBusy = true;
    }
    
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }
    
    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    
    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
    
    public void setVisibility(int v) {
        if (mAdView != null) {
            mAdView.setVisibility(v);
        }
    }
}
