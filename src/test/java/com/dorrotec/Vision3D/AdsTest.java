/*
 * Checks, under Robolectric, how MainActivity handles ads depending on whether the app's
 * ApplicationInfo carries FLAG_DEBUGGABLE. Each test launches the activity and runs the main
 * looper for 10 ms. It then reads the messages logged under the ADS tag and the visibility of the
 * banner and of the ad-privacy link.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Consent and the banner in builds that are not debuggable; none in debuggable ones. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Keeps only the message texts logged under the ADS tag, in log order, so a test can compare
     * them with a plain list.
     */
    private static List<String> adsLog() {
        return ShadowLog.getLogsForTag("ADS").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void releaseBuildRunsConsentThenOneBannerLoad() {
        MainActivity activity = AppHost.launch().get();
        AppHost.idle(10);

        // Exactly one ADS entry is expected: the banner load fails with code 2, and no other ads
        // message is logged.
        assertEquals(List.of("Failed: LoadAdError{code=2, message=No ad service is reachable}"), adsLog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_ad_privacy).getVisibility());

        // The click still runs the link's handler while the link is GONE, and the second ADS
        // message must report that the privacy options failed.
        activity.findViewById(R.id.tv_ad_privacy).performClick();
        assertTrue(adsLog().get(1).startsWith("Privacy options failed: "));
    }

    @Test
    public void debuggableBuildHidesTheBannerAndTheAdPrivacyLink() {
        // The flag is set on the shared application before launch(), so it is already in place
        // when the activity's setup runs.
        AppHost.context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = AppHost.launch().get();
        AppHost.idle(10);

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_ad_privacy).getVisibility());
        // An empty log means that neither consent nor a banner load is logged in a debuggable
        // build.
        assertEquals(List.of(), adsLog());
    }
}
