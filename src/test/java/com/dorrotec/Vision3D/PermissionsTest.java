/*
 * Drives MainActivity under Robolectric from choosing a storage folder to the camera-and-location
 * prompt, then checks what granting and refusing lead to. chooseFolder brings each test to that
 * prompt. The tests then tap one of its buttons, answer the permission request through AppHost,
 * and read the resulting dialog, toast, gap field and Start button.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The permission flow after a folder is chosen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Runs first in each test. It registers storage, launches, clicks the folder button and
     * accepts the picker, and asserts that the rationale dialog is showing, so that the later
     * button taps have a dialog to act on.
     */
    private static MainActivity chooseFolder() {
        AppHost.registerStorage();
        MainActivity activity = AppHost.launch().get();
        activity.findViewById(R.id.bPickFolder).performClick();
        AppHost.answerPicker(activity, true);
        assertEquals("Camera and location access", AppHost.latestDialogTitle());
        return activity;
    }

    @Test
    public void allGrantedStartsRunAll() {
        MainActivity activity = chooseFolder();
        AppHost.tapDialog(AlertDialog.BUTTON_POSITIVE);
        // The positive button asks for three permissions in one request, so a change to that set
        // breaks this count.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        AppHost.answerPermissions(activity, true);

        assertEquals("For best GPS accuracy, use Vision3D outdoors.", ShadowToast.getTextOfLatestToast());
        // Granting everything starts RunAll, which fills the gap field with 1000 and leaves Start
        // disabled. After a refusal, by contrast, the field stays empty.
        assertEquals("1000", AppHost.text(activity, R.id.delayMs));
        assertFalse(activity.findViewById(R.id.bStart).isEnabled());
    }

    @Test
    public void aDenialOrCancelAsksAgainThroughStart() {
        MainActivity activity = chooseFolder();
        AppHost.tapDialog(AlertDialog.BUTTON_POSITIVE);
        // A refusal shows the "Permissions needed" dialog and enables Start, and the empty gap
        // field shows that RunAll did not run.
        AppHost.answerPermissions(activity, false);
        assertEquals("Permissions needed", AppHost.latestDialogTitle());
        assertTrue(activity.findViewById(R.id.bStart).isEnabled());
        assertEquals("", AppHost.text(activity, R.id.delayMs));

        // Start reopens the rationale dialog, and its negative button ends in the same state as a
        // refused request.
        activity.findViewById(R.id.bStart).performClick();
        assertEquals("Camera and location access", AppHost.latestDialogTitle());
        AppHost.tapDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Permissions needed", AppHost.latestDialogTitle());
        assertTrue(activity.findViewById(R.id.bStart).isEnabled());
        assertEquals("", AppHost.text(activity, R.id.delayMs));
    }
}
