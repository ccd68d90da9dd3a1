/*
 * Ad-service stand-in for play-services-ads' AdView, which no registry serves: a plain empty view
 * that keeps the banner's place in the layout and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Loads nothing: no ad is fetched or shown.
    public void loadAd(AdRequest request) {
    }
}
