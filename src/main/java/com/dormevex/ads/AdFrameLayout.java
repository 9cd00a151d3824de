/*
 * Forces an ad container to one of three fixed heights, 32, 50 or 90 dp, picked from the screen
 * height in dp. It records the pick so ad code can choose a layout to match.
 */
package com.dormevex.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

public class AdFrameLayout extends FrameLayout {
    /**
     * Height chosen by the last measure pass; 0 until onMeasure first runs.
     */
    private int mHeightDp = 0;

    public AdFrameLayout(@NonNull Context context) {
        super(context);
    }

    public AdFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public int getHeightDp() {
        return mHeightDp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always chosen from the screen height in dp, ignoring the given spec
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        float unscaledHeight = dm.heightPixels / dm.density;
        
        // Example: 1920 px at density 3.0 is 640 dp, which picks 50 dp, then 150 px.
        if (unscaledHeight <= 400) {
            mHeightDp = 32;
        } else if (unscaledHeight <= 720) {
            mHeightDp = 50;
        } else {
            mHeightDp = 90;
        }
        int heightSize = (int)(mHeightDp * dm.density);
        
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY));
    }
}
