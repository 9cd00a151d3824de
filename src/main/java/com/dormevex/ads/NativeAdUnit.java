/*
 * Loads a single native ad, either app-install or content, and places it in an AdFrameLayout,
 * choosing one of three layouts by the height the frame picked while measuring. A load goes
 * through AdLoader with this object as both the format listener and the AdListener. Success
 * therefore arrives in onAppInstallAdLoaded or onContentAdLoaded, and failure in onAdFailedToLoad;
 * each clears the busy flag before notifying the Callback. The refresh methods bind the ad's
 * assets to views, register the ad with its view and replace whatever the frame held.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

import net.lingala.zip4j.R;

public class NativeAdUnit extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
                                                        NativeContentAd.OnContentAdLoadedListener {
    public interface Callback {
        String[] getTestDevices();
        void onAdLoaded(NativeAdUnit adUnit);
        void onAdFailedToLoad(NativeAdUnit adUnit, int errorCode);
    }
    
    private Callback mCallback = null;
    private String mAdUnitIdAppInst = null;
    private String mAdUnitIdContent = null;
    private AdFrameLayout mParentFrame = null;
    private LayoutInflater mInflater = null;
    /**
     * True once any native ad has been placed in the frame; nothing here resets it.
     */
    private boolean mShow = false;
    /**
     * Set just before a request goes out and cleared by every success or failure callback; while
     * set, both load methods do nothing.
     */
    private boolean mBusy = false;
    private Context mContext = null;
    
    public NativeAdUnit() {
        
    }
    
    public NativeAdUnit(String adUnitIdAppInst, String adUnitIdContent, AdFrameLayout parentFrame, Activity activity, Callback callback) {
        mAdUnitIdAppInst = adUnitIdAppInst;
        mAdUnitIdContent = adUnitIdContent;
        mParentFrame = parentFrame;
        mCallback = callback;
        mContext = activity;
        mInflater = activity.getLayoutInflater();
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
    
    /**
     * Both unit IDs must be set even though a request uses only one. loadContent picks the content
     * ID and content listener, otherwise the app-install ones.
     */
    private void loadAd(Context context, boolean loadContent) {
        if (mAdUnitIdAppInst == null || mAdUnitIdContent == null || mBusy) {
            return;
        } 
        
        AdLoader.Builder builder = new AdLoader.Builder(context, loadContent ? mAdUnitIdContent : mAdUnitIdAppInst);
        if (loadContent) {
            builder.forContentAd(this);
        } else {
            builder.forAppInstallAd(this);
        }
        builder.withAdListener(this);
        
        // Video in native ads starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();
        
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);
        
        AdLoader adLoader = builder.build();
        // The flag is set before loadAd so that a callback arriving during the call still clears
        // it.
        mBusy = true;
        adLoader.loadAd(getAdRequest());
    }
    
    public void loadAppInstallAd() {
        loadAd(mContext, false);
    }
    
    public void loadContentAd() {
        loadAd(mContext, true);
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        // State is updated and the view built before the Callback runs, so the Callback sees the
        // new ad in place.
        mShow = true;
        mBusy = false;
        refreshAppInstallAdView(ad);
        mCallback.onAdLoaded(this);
    }

    @Override
    public void onContentAdLoaded(NativeContentAd ad) {
        mShow = true;
        mBusy = false;
        refreshContentAdView(ad);
        mCallback.onAdLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }
    
    /**
     * Picks the layout from the frame's height: 32 and 90 dp have their own layouts. Any other
     * value, including 50 and the 0 left before a measure pass, uses the default one.
     */
    private void refreshAppInstallAdView(NativeAppInstallAd ad) {
        final NativeAppInstallAdView adView;
        
        switch (mParentFrame.getHeightDp()) {
            case 32:
                adView = (NativeAppInstallAdView)mInflater.inflate(R.layout.notification_template_lines_media, null);
                break;
            case 90:
                adView = (NativeAppInstallAdView)mInflater.inflate(R.layout.notification_template_media_custom, null);
                break;
            default:
                adView = (NativeAppInstallAdView)mInflater.inflate(R.layout.notification_template_media, null);
                break;
        }
        
        // Each asset view is looked up by ID, registered with the ad view and filled. The layout
        // must hold a TextView, a Button and an ImageView at these IDs for the casts to hold.
        adView.setHeadlineView(adView.findViewById(R.id.icon));
        ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
        adView.setCallToActionView(adView.findViewById(R.id.forever));
        ((Button)adView.getCallToActionView()).setText(ad.getCallToAction());
        
        adView.setIconView(adView.findViewById(R.id.chronometer));
        ((ImageView)adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        // Only layouts that contain this view get a body, and it stays hidden until the headline
        // has been laid out.
        if (adView.findViewById(R.id.end_padder) != null) {
            adView.setBodyView(adView.findViewById(R.id.end_padder));
            ((TextView)adView.getBodyView()).setText(ad.getBody());
            adView.getBodyView().setVisibility(View.INVISIBLE);
            // Show the body only when the headline fits on a single line
            adView.getHeadlineView().post(new Runnable() {
                @Override
                public void run() {
                    // Posting waits until after layout, when getLayout can give the line count; a
                    // null layout leaves the body hidden.
                    Layout layout = ((TextView)adView.getHeadlineView()).getLayout();
                    if (layout != null && layout.getLineCount() < 2) {
                        adView.getBodyView().setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        
        // Assign native ad object to the native view.
        adView.setNativeAd(ad);
        
        // The frame holds only the newest ad view, so the old one is removed first.
        mParentFrame.removeAllViews();
        mParentFrame.addView(adView);
    }
    
    /**
     * Uses the same height switch as the app-install path, but the 90 dp layout comes from the
     * app's own resources.
     */
    private void refreshContentAdView(NativeContentAd ad) {
        final NativeContentAdView adView;
        
        final int heightDp = mParentFrame.getHeightDp();
        switch (heightDp) {
            case 32:
                adView = (NativeContentAdView)mInflater.inflate(R.layout.notification_template_part_chronometer, null);
                break;
            case 90:
                adView = (NativeContentAdView)mInflater.inflate(com.dormevex.johngbalite.R.layout.nad_content90, null);
                break;
            default:
                adView = (NativeContentAdView)mInflater.inflate(R.layout.notification_template_part_time, null);
                break;
        }
        
        adView.setHeadlineView(adView.findViewById(R.id.text));
        ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
        adView.setCallToActionView(adView.findViewById(R.id.status_bar_latest_event_content));
        ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
        adView.setAdvertiserView(adView.findViewById(R.id.right_side));
        ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());
        
        // The same view ID serves as the logo at 32 dp and as the main image at other heights. A
        // missing logo hides the view but keeps its space.
        if (heightDp == 32) {
            adView.setLogoView(adView.findViewById(R.id.text2));
            NativeAd.Image logo = ad.getLogo();
            if (logo == null) {
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView)adView.getLogoView()).setImageDrawable(logo.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }
        } else {
            adView.setImageView(adView.findViewById(R.id.text2));
            List<NativeAd.Image> images = ad.getImages();
            // With an empty image list the image view keeps whatever the layout gave it.
            if (images.size() > 0) {
                ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        }
        
        adView.setNativeAd(ad);
        
        mParentFrame.removeAllViews();
        mParentFrame.addView(adView);
    }
    
    /**
     * Hides or shows the whole frame, not just the ad view; does nothing when no frame was given.
     */
    public void setVisibility(int v) {
        if (mParentFrame != null) {
            mParentFrame.setVisibility(v);
        }
    }
}
