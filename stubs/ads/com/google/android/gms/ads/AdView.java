/*
 * Stand-in for Google Mobile Ads, which is an ad service and not served here: a plain view in
 * the ad's place that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request and shows no ad. */
    public void loadAd(AdRequest request) {
    }
}
