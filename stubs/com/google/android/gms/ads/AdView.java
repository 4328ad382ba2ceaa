/*
 * Stand-in for the Google Mobile Ads banner, which is not served here and is not rebuilt: there is
 * no ad network, so this view serves no ads. Every load fails, reported to the listener on the main
 * thread once the caller's current work is done, so a listener set right after loadAd hears it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, unlike the library's AdView, which is a ViewGroup, so this banner draws nothing
 * and holds no children.
 */
public class AdView extends View {

    /** The error code a failed load reports: no ad network is reachable. */
    private static final int NO_NETWORK = 2;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(NO_NETWORK);
            }
        });
    }
}
