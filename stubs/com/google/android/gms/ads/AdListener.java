/*
 * Has only an empty onAdClosed; the library's AdListener also offers onAdLoaded, onAdFailedToLoad
 * and other callbacks.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: ads are not rebuilt here, so there is never an ad and
 * nothing calls it.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
