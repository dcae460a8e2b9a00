/*
 * Stand-in for Google Mobile Ads, which is an ad service and not served here: the callback of
 * MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
