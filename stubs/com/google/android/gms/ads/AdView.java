/*
 * Stand-in for the Google Mobile Ads banner (ad services): a view the layout can hold. No ad
 * service is reachable here, so every load reports to the AdListener that no ad could be loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(
                    new LoadAdError(LoadAdError.ERROR_CODE_NETWORK_ERROR, "No ad service is reachable")));
        }
    }
}
