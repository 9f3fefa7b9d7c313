package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener, which is not served here.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
