/*
 * Drives the output-folder flow through AppHost. The flow covers the launch prompt, the system
 * picker answered with the storage tree or cancelled, the choice restored at the next launch, and
 * the Delete button. The tests check the SharedPreferences entry, the persisted URI permission,
 * toasts, button states and the files left in the local directory behind the storage.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import localstorage.LocalDocumentsProvider;

/** Choosing the output folder and deleting stored files. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    @Test
    public void aChosenFolderIsKeptAndGetsANewLogPairThenPermissionsAreAsked() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR);
        AppHost.registerStorage();
        ActivityController<MainActivity> controller = AppHost.launch();
        // After 1100 ms the folder prompt is showing, and its positive button opens the picker
        // that answerPicker then answers.
        AppHost.idle(1100);
        AppHost.tapDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.answerPicker(controller.get(), true);

        Uri tree = LocalDocumentsProvider.treeUri();
        // The chosen tree is kept in two places: as "selected_folder_uri" in Vision3D_Prefs and as
        // a persisted URI permission.
        assertEquals(tree.toString(), AppHost.context().getSharedPreferences("Vision3D_Prefs", Context.MODE_PRIVATE)
                .getString("selected_folder_uri", null));
        assertEquals(tree, AppHost.context().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Folder selected!", ShadowToast.getTextOfLatestToast());
        // Once a folder is chosen, the next dialog asks for camera and location access.
        assertEquals("Camera and location access", AppHost.latestDialogTitle());

        // After pause the new log pair is on disk: a CSV whose header has ten columns, and a KML
        // that is an empty Document with CRLF line ends.
        controller.pause();
        assertTrue(AppHost.read(AppHost.stored("_Log.csv")[0]).startsWith(
                "RecordType,TimeMillis,TimeFormatted,ValueCount,Value1,Value2,Value3,Value4,Value5,Value6\n"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n"
                + "<Document>\r\n</Document>\r\n</kml>\r\n", AppHost.read(AppHost.stored("_Log.kml")[0]));
    }

    @Test
    public void noFolderGivesTheToastsAndLeavesFolderEnabled() {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR);
        MainActivity activity = AppHost.launch().get();
        AppHost.idle(1100);
        // Declining the prompt leaves no folder chosen; a toast explains why one is needed, and
        // Folder stays usable.
        AppHost.tapDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("An output folder is required to save photos and metadata.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bPickFolder).isEnabled());

        activity.findViewById(R.id.bPickFolder).performClick();
        AppHost.answerPicker(activity, false);
        assertEquals("No output folder selected. Choose one to save photos and metadata.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bPickFolder).isEnabled());
        // Cancelling the picker writes nothing. list() returns null while the directory does not
        // exist, and that case counts as zero files.
        assertEquals(0, AppHost.storage().list() == null ? 0 : AppHost.storage().list().length);
    }

    @Test
    public void aSavedFolderIsRestoredAtTheNextLaunch() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR);
        // The first run creates one log pair and takes the activity to destroy. The toast reset
        // means the next check sees only toasts from the second launch.
        AppHost.launchAndRun().pause().stop().destroy();
        ShadowToast.reset();

        MainActivity activity = AppHost.launch().get();
        AppHost.idle(1100);
        // The second launch gets no picker answer, yet a second CSV log appears, so the saved
        // folder was restored and used. Start still stays disabled.
        assertEquals(2, AppHost.stored("_Log.csv").length);
        assertEquals("For best GPS accuracy, use Vision3D outdoors.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.bStart).isEnabled());
    }

    @Test
    public void deleteRemovesStoredFilesButSparesTheCurrentLogs() throws Exception {
        MainActivity activity = AppHost.launchAndRun().get();
        File storage = AppHost.storage();
        File processed = new File(storage, "Processed/sub");
        assertTrue(processed.mkdirs());
        // Seven files are created: two images with different extension case, a CSV, a KML, a text
        // file and two files inside Processed.
        for (String name : new String[]{"a.jpg", "b.JPEG", "c.csv", "d.kml", "notes.txt", "Processed/x.png", "Processed/sub/y.csv"}) {
            assertTrue(new File(storage, name).createNewFile());
        }

        activity.findViewById(R.id.bDeleteFiles).performClick();
        // The button stays disabled until deletion finishes, and settle() runs the main looper
        // while that work lands.
        assertFalse(activity.findViewById(R.id.bDeleteFiles).isEnabled());
        AppHost.settle();

        // Six files are deleted: a.jpg, b.JPEG, c.csv, d.kml, x.png and y.csv. notes.txt and the
        // current log pair are the files spared.
        assertEquals("6 stored file(s) deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bDeleteFiles).isEnabled());
        assertEquals(1, AppHost.stored("_Log.csv").length);
        assertEquals(1, AppHost.stored("_Log.kml").length);
        assertTrue(new File(storage, "notes.txt").exists());
        // Processed is emptied, including its sub directory, but the Processed directory itself
        // stays.
        assertEquals(0, new File(storage, "Processed").list().length);
        // Four entries remain at the top: notes.txt, the empty Processed directory, and the
        // current CSV and KML.
        assertEquals(4, storage.list().length);
    }
}
