/* Stand-in for the Google Mobile Ads initialization status (ad services). */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
