/* Stand-in for the Google Mobile Ads initialization callback (ad services). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
