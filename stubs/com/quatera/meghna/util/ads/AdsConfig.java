package com.quatera.meghna.util.ads;

import android.content.Context;

/**
 * Stand-in for the app's face of the ad service, which is not rebuilt here: there are no ads, so
 * there is no ads preference to offer.
 */
public class AdsConfig {

    public AdsConfig(Context context) {
    }

    public boolean isAdsPreferenceAvailable() {
        return false;
    }

    public void openAdsPreference() {
    }
}
