/*
 * Checks what a fresh launch shows. Without an added rotation-vector sensor, the test expects the
 * sensor dialog and its two buttons. With that sensor added, it expects the folder prompt. The
 * last test checks the Intent that the privacy link starts.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and the privacy policy link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchWithoutRotationVectorShowsTheSensorDialog() {
        MainActivity activity = AppHost.launch().get();
        // 600 ms of looper time is enough for the sensor dialog; the folder prompt test waits 1100
        // ms instead.
        AppHost.idle(600);

        // Each listed id must resolve to a view in the inflated layout, or findViewById returns
        // null and the assertion fails.
        for (int id : new int[]{R.id.bPickFolder, R.id.bStart, R.id.bStop, R.id.bDeleteFiles, R.id.previewView,
                R.id.cameraTexture, R.id.adView, R.id.Lat, R.id.Yaw, R.id.CompassQuality, R.id.delayMs}) {
            assertNotNull(activity.findViewById(id));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rotation Vector unavailable", shadowOf(dialog).getTitle().toString());
        assertEquals("Open app settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void launchWithoutFolderPromptsForOne() {
        // With the rotation-vector sensor present, the newest dialog after 1100 ms must be the
        // folder prompt.
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR);
        AppHost.launch();
        AppHost.idle(1100);

        assertEquals("Choose a storage folder", AppHost.latestDialogTitle());
    }

    @Test
    public void privacyLinkOpensThePolicyInTheBrowser() {
        MainActivity activity = AppHost.launch().get();
        activity.findViewById(R.id.tv_privacy).performClick();

        // Robolectric records the started Intent instead of opening a browser, so the test reads
        // its action and data string directly.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/app/index.html", intent.getDataString());
    }
}
