/*
 * Exercises MainActivity's capture session end to end under Robolectric with native graphics:
 * RunAll with a back camera and sensors, then Start with its gap, jitter and delay inputs, frames
 * handed in by AppHost.deliverFrame, and Stop. readyToStart sets the shared controller and
 * activity fields and must run before start. start types the three inputs, presses Start and idles
 * 10 ms. Saved JPEGs are checked through ExifInterface, decoded pixels and the XMP Camera
 * attributes in the file bytes. One test drives Camera2CaptureController directly to check that a
 * camera that finishes opening after stop is closed.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.camera2.CameraDevice;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** RunAll with a camera, starting, capturing and stopping a session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
    /**
     * Set by readyToStart. The controller lets a test pause the activity, which writes out the
     * logs before they are read.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** RunAll with a camera and sensors, then a magnetometer event and a fix: Start is enabled. */
    private void readyToStart() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD);
        AppHost.addBackCamera();
        controller = AppHost.launchAndRun();
        activity = controller.get();
        AppHost.showCameraSurface(activity);
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 20f, 0f, -40f);
        // The fix is 51.5 N, 0.1 W at 30 m, with 4 m horizontal and 6 m vertical accuracy. The
        // EXIF, XMP and jitter checks read these values back.
        AppHost.fix(51.5, -0.1, 30, 4f, 6f);
    }

    /**
     * The values are set as raw text so that tests can feed invalid input. The 10 ms idle lets the
     * work posted by the click run.
     */
    private void start(String gapMs, String jitterPercent, String delaySeconds) {
        ((EditText) activity.findViewById(R.id.delayMs)).setText(gapMs);
        ((EditText) activity.findViewById(R.id.randomizePercent)).setText(jitterPercent);
        ((EditText) activity.findViewById(R.id.startDelaySeconds)).setText(delaySeconds);
        activity.findViewById(R.id.bStart).performClick();
        AppHost.idle(10);
    }

    private static String xmp(File photo, String attribute) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the JPEG bytes read as text without decoding
        // errors and the XMP packet can be searched with a regex.
        String text = new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1);
        // Captures the quoted value of Camera:attribute. If the attribute is missing, the test
        // fails with the attribute name as its message.
        Matcher matcher = Pattern.compile("Camera:" + attribute + "=\"([^\"]*)\"").matcher(text);
        assertTrue(attribute, matcher.find());
        return matcher.group(1);
    }

    /** A rotation vector event for a device lying flat, turned by the given angle about its z axis. */
    private static void turn(long timestampNanos, double degrees) {
        // A half-angle quaternion about z only. For 178 degrees, sin(89°) ≈ 0.99985 and cos(89°) ≈
        // 0.01745.
        double half = Math.toRadians(degrees) / 2;
        AppHost.sensorEvent(Sensor.TYPE_ROTATION_VECTOR, timestampNanos, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
    }

    @Test
    public void runAllReadsTheCameraAndTheSavedInputs() throws Exception {
        // Values written to the activity's preference file before launch must appear in the three
        // inputs.
        AppHost.context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putLong("photo_gap_ms", 250).putFloat("gps_randomize_percent", 12.5f)
                .putLong("start_delay_seconds", 7).commit();
        readyToStart();
        assertEquals("250", AppHost.text(activity, R.id.delayMs));
        assertEquals("12.5", AppHost.text(activity, R.id.randomizePercent));
        assertEquals("7", AppHost.text(activity, R.id.startDelaySeconds));

        // With no gap, jitter or delay, the first frame is accepted at once. deliverFrame is true
        // here and false in other tests when no capture is pending.
        start("0", "0", "0");
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        ExifInterface exif = new ExifInterface(AppHost.stored(".jpg")[0].getPath());
        // The focal length and the focal-plane resolutions are stored as rationals over 1000, and
        // they come from the back camera that AppHost registered.
        assertEquals("4250/1000", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
        assertEquals("625000/1000", exif.getAttribute(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION));
        assertEquals("625000/1000", exif.getAttribute(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION));
        assertEquals("4", exif.getAttribute(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT));
    }

    /** On a device whose language writes decimal commas. */
    @Test
    @Config(qualifiers = "de")
    public void aFrameBecomesAnUprightGeotaggedPhotoWithItsOrientation() throws Exception {
        readyToStart();
        // Samples at 1 ms and 3 ms bracket the frame at 2 ms. -178 and 178 straddle the ±180 seam,
        // so a plain average would give 0 rather than 180.
        turn(1_000_000, 178); // yaw -178
        turn(3_000_000, 182); // yaw 178
        start("1000", "0", "0");
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 2_000_000));

        File[] photos = AppHost.stored(".jpg");
        assertEquals(1, photos.length);
        // The name must be eight digits, an underscore, six digits, an underscore, three digits,
        // then .jpg.
        assertTrue(photos[0].getName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        byte[] saved = Files.readAllBytes(photos[0].toPath());
        Bitmap upright = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The 64x48 frame is saved as 48x64, so the rotation is applied to the pixels. Orientation
        // 1 below confirms that no EXIF rotation remains.
        assertEquals(48, upright.getWidth());
        assertEquals(64, upright.getHeight());
        // Turned a quarter clockwise: the frame's red left half is now on top.
        assertTrue(Color.red(upright.getPixel(24, 8)) > 200 && Color.blue(upright.getPixel(24, 8)) < 60);
        assertTrue(Color.blue(upright.getPixel(24, 56)) > 200 && Color.red(upright.getPixel(24, 56)) < 60);

        ExifInterface exif = new ExifInterface(photos[0].getPath());
        // 51.5 N is 51 degrees 30 minutes and 0.1 W is 6 minutes, each with seconds over 100000.
        // The 30 m altitude is 30000/1000, with ref 0 for above sea level.
        assertEquals("51/1,30/1,0/100000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("0/1,6/1,0/100000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals("30000/1000", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        assertEquals("0", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));

        // Halfway between the samples at -178 and 178 degrees is 180; the declination is added and
        // the sum wrapped to -180..180.
        double declination = Double.parseDouble(AppHost.text(activity, R.id.MagDecl).replace(',', '.'));
        // Worked example: with a declination of 2.0, (362 % 360) - 180 = -178, which is 180 + 2
        // wrapped into -180..180. The displayed value has a decimal comma under "de", hence the
        // replace before parsing.
        assertEquals((360 + declination) % 360 - 180, Double.parseDouble(xmp(photos[0], "Yaw")), 0.01);
        assertEquals(0, Double.parseDouble(xmp(photos[0], "Roll")), 1e-4);
        assertEquals(0, Double.parseDouble(xmp(photos[0], "Pitch")), 1e-4);
        // The 4 m and 6 m accuracies of the fix are written with two decimals and a point, even in
        // a locale that writes commas.
        assertEquals("4.00", xmp(photos[0], "GPSXYAccuracy"));
        assertEquals("6.00", xmp(photos[0], "GPSZAccuracy"));
        assertEquals("1", AppHost.text(activity, R.id.NImages));

        controller.pause();
        String log = AppHost.read(AppHost.stored("_Log.csv")[0]);
        // The IMAGE row ends with count 1 and the quoted photo name.
        assertTrue(log.contains(",1,\"" + photos[0].getName() + "\"\n"));
        assertTrue(log.contains("IMAGE,"));
    }

    @Test
    @Config(shadows = ShadowCaptureSession.class)
    public void aStillTheCameraFailsLeavesTheNextStartFreeToCapture() throws Exception {
        readyToStart();
        start("0", "0", "0");
        // settle lets the still request reach the shadowed session, which holds it so that it can
        // be failed.
        AppHost.settle();
        // After the reported failure, no capture may be pending, so the next frame is refused.
        ShadowCaptureSession.failLastStill();
        AppHost.settle();
        assertFalse(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));

        // After Stop and a fresh Start, a frame is saved again, so the failed still did not block
        // later sessions.
        activity.findViewById(R.id.bStop).performClick();
        AppHost.idle(300);
        start("0", "0", "0");
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        assertEquals(1, AppHost.stored(".jpg").length);
    }

    /** The activity goes away while the camera is still opening: the device that opens then is closed. */
    @Test
    public void aCameraThatOpensAfterStopIsClosed() throws Exception {
        AppHost.addBackCamera();
        // The permission is granted directly and a bare Activity hosts the view, so MainActivity
        // plays no part in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The camera thread sets the preview transform just before it opens the camera; held from
        // there, the device's onOpened waits until stop() has run.
        TextureView view = new TextureView(host) {
            @Override
            public void setTransform(Matrix transform) {
                // Posts to the calling thread's looper. The task counts down held and then blocks
                // that looper until release, delaying anything posted after it.
                new Handler(Looper.myLooper()).post(() -> {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                });
            }
        };
        view.setSurfaceTexture(new SurfaceTexture(false));
        // The frame callback ignores its input, because only opening and closing matter here.
        Camera2CaptureController controller = new Camera2CaptureController(host, view, (bytes, time) -> {});
        controller.start();
        assertTrue(held.await(5, TimeUnit.SECONDS));
        // stop runs while the camera thread is held. Release then lets the open finish late, and
        // joining the controller's thread waits for it.
        controller.stop();
        release.countDown();
        ((Thread) AppHost.field(Camera2CaptureController.class, "thread").get(controller)).join(5000);

        CameraDevice device = (CameraDevice) AppHost.field(Camera2CaptureController.class, "camera").get(controller);
        // createCaptureRequest on a closed CameraDevice throws IllegalStateException, which shows
        // that the device that opened late was closed.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void aRepeatedFixIsMovedByTheJitterShareOfTheAccuracy() throws Exception {
        readyToStart();
        // 50 percent jitter with no gap or delay.
        start("0", "50", "0");
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        AppHost.idle(100);
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));

        File[] photos = AppHost.stored(".jpg");
        assertEquals(2, photos.length);
        double[] first = new ExifInterface(photos[0].getPath()).getLatLong();
        double[] second = new ExifInterface(photos[1].getPath()).getLatLong();
        float[] meters = new float[1];
        // The first photo carries the fix unchanged. The second reuses the same fix and is moved
        // by 50 percent of its 4 m accuracy, which is 2 m.
        Location.distanceBetween(51.5, -0.1, first[0], first[1], meters);
        assertEquals(0, meters[0], 0.01);
        Location.distanceBetween(first[0], first[1], second[0], second[1], meters);
        assertEquals(2, meters[0], 0.05); // 50 % of the 4 m accuracy
    }

    @Test
    public void startChecksItsInputsThenCountsDownToTheFirstCapture() throws Exception {
        readyToStart();
        SharedPreferences prefs = AppHost.context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Each row breaks one rule: a negative gap, jitter of 100.5, a delay of 3601 s, and a
        // non-numeric gap. The field array names the input that must show the error.
        String[][] bad = {{"-1", "0", "0"}, {"0", "100.5", "0"}, {"0", "0", "3601"}, {"x", "0", "0"}};
        int[] field = {R.id.delayMs, R.id.randomizePercent, R.id.startDelaySeconds, R.id.delayMs};
        for (int i = 0; i < bad.length; i++) {
            start(bad[i][0], bad[i][1], bad[i][2]);
            assertTrue(((EditText) activity.findViewById(field[i])).getError() != null);
            ((EditText) activity.findViewById(field[i])).setError(null);
            assertFalse(activity.findViewById(R.id.bStop).isEnabled());
            assertFalse(prefs.contains("photo_gap_ms"));
        }

        // Valid inputs are saved, the folder button is locked, and the countdown overlay starts at
        // the delay, 3.
        start("250", "10", "3");
        assertEquals(250, prefs.getLong("photo_gap_ms", 0));
        assertEquals(10f, prefs.getFloat("gps_randomize_percent", 0), 0);
        assertEquals(3, prefs.getLong("start_delay_seconds", 0));
        assertFalse(activity.findViewById(R.id.bPickFolder).isEnabled());
        View overlay = activity.findViewById(R.id.countdownOverlay);
        assertEquals("3", AppHost.text(activity, R.id.countdownOverlay));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        AppHost.idle(1000);
        assertEquals("2", AppHost.text(activity, R.id.countdownOverlay));
        AppHost.idle(1000);
        // Two seconds into the countdown the first capture isn't due yet, so this frame is
        // refused. At 3 s the overlay hides and the next frame is saved.
        assertFalse(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        AppHost.idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
    }

    @Test
    public void stopEndsTheChainFlushesTheLogAndUnlocksTheControls() throws Exception {
        readyToStart();
        start("1000", "0", "0");
        assertTrue(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        // The 300 ms idle and settle let the work that Stop posts, including the log write, finish
        // before the checks.
        activity.findViewById(R.id.bStop).performClick();
        AppHost.idle(300);
        AppHost.settle();

        assertEquals("1 photos taken!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.read(AppHost.stored("_Log.csv")[0]).contains("IMAGE,"));
        // Two more seconds, past the 1000 ms gap, bring no further capture, so Stop cancelled the
        // scheduled next one.
        AppHost.idle(2000);
        assertFalse(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
        for (int id : new int[]{R.id.bStart, R.id.bPickFolder, R.id.bDeleteFiles, R.id.delayMs,
                R.id.randomizePercent, R.id.startDelaySeconds}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // Every input is enabled again, and only Stop stays locked.
        assertFalse(activity.findViewById(R.id.bStop).isEnabled());
    }

    @Test
    public void stopDuringTheCountdownCancelsTheFirstCapture() throws Exception {
        readyToStart();
        start("0", "0", "3");
        AppHost.idle(1000);
        // Stopping one second into the 3 s countdown hides the overlay at once, and 5 s later
        // still no capture is pending.
        activity.findViewById(R.id.bStop).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.countdownOverlay).getVisibility());
        AppHost.idle(5000);
        assertFalse(AppHost.deliverFrame(activity, AppHost.jpeg(64, 48), 0));
    }
}
