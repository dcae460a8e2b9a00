/*
 * Stand-in for Google Mobile Ads, which is an ad service and not served here: the status that
 * initialisation hands its listener.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
