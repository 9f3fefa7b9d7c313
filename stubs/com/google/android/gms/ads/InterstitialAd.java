package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's interstitial, which is not served here. There is no ad server: every
 * load answers onAdFailedToLoad(ERROR_CODE_NO_FILL), posted on the main looper, and nothing is
 * ever loaded or shown.
 */
public class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped here, whereas the SDK's loadAd throws when no ad unit id was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
