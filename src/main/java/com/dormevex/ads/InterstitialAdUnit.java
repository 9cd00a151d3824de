/*
 * Drives one interstitial ad. It builds the ad object for a unit ID, loads it on request, shows it
 * when ready, and reports load results and showings to a Callback that also supplies test device
 * IDs. mBusy guards against overlapping loads, while whether an ad is ready is read from the ad
 * object itself. mShow marks an ad as on screen from a successful showAd until the close event.
 */
package com.dormevex.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdUnit extends AdListener {
    public interface Callback {
        String[] getTestDevices();
        void onAdLoaded(InterstitialAdUnit adUnit);
        void onAdFailedToLoad(InterstitialAdUnit adUnit, int errorCode);
        void onAdShown(InterstitialAdUnit adUnit);
    }
    
    private Callback mCallback = null;
    private String mAdUnitId = "";
    private InterstitialAd mInterstitialAd = null;
    private boolean mBusy = false;
    private boolean mShow = false;
    
    public InterstitialAdUnit() {
        
    }
    
    public InterstitialAdUnit(String adUnitId, Context context, Callback callback) {
        mAdUnitId = adUnitId;
        mCallback = callback;
        // With a null unit ID no ad object is made, so loadAd then does nothing and showAd and
        // isLoaded return false.
        if (mAdUnitId != null) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdListener(this);
            mInterstitialAd.setAdUnitId(mAdUnitId);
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
    
    public void loadAd() {
        // Skips when a request is pending or a loaded ad is still waiting to be shown.
        if (mInterstitialAd == null || mBusy || mInterstitialAd.isLoaded()) {
            return;
        }
        
        mInterstitialAd.loadAd(getAdRequest());
        mBusy = true;
    }
    
    public boolean showAd() {
        if (mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            return false;
        }
        
        mInterstitialAd.show();
        mShow = true;
        // The Callback hears of the showing only after show has been called and mShow is set.
        mCallback.onAdShown(this);
        
        return true;
    }
    
    public boolean isLoaded() {
        return mInterstitialAd == null ? false : mInterstitialAd.isLoaded();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }

    @Override
    public void onAdLoaded() {
        mBusy = false;
        mCallback.onAdLoaded(this);
    }
    
    @Override
    public void onAdClosed() {
        mShow = false;
    }
}
