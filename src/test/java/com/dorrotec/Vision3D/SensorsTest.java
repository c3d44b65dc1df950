/*
 * Sends synthetic sensor events through AppHost into a running MainActivity and checks the
 * orientation readouts, the compass quality label and the CSV and KML logs. Each test registers
 * its sensor types before launchAndRun. It then fires events and reads view texts or stored files.
 * The log test also pauses and resumes the activity through its controller to check that the files
 * are written out and rolled over.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Orientation readouts, compass quality and the sensor log. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * These are the eleven types the log test registers and fires, one event each. Their order
     * matches the tags and values arrays used to check the CSV rows.
     */
    private static final int[] LOGGED = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_PRESSURE};

    /** A rotation vector event for a turn by the given angle about one device axis (0 x, 1 y, 2 z). */
    private static void rotate(int axis, double degrees) {
        float[] values = new float[4];
        // Builds a unit quaternion for a turn about one axis: sin(θ/2) on that axis and cos(θ/2)
        // as the scalar in values[3]. For 20 degrees about x this gives x ≈ 0.1736 and scalar ≈
        // 0.9848.
        values[axis] = (float) Math.sin(Math.toRadians(degrees) / 2);
        values[3] = (float) Math.cos(Math.toRadians(degrees) / 2);
        AppHost.sensorEvent(Sensor.TYPE_ROTATION_VECTOR, 1, values);
    }

    @Test
    public void rotationVectorEventsDriveTheOrientationReadouts() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = AppHost.launchAndRun().get();
        // After a magnetometer event and a fix, MagDecl holds a declination, which the test reads
        // back to predict Yaw.
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 20f, 0f, -40f);
        AppHost.fix(51.5, -0.1, 30, 4f, 6f);
        double declination = Double.parseDouble(AppHost.text(activity, R.id.MagDecl));

        // A turn of -30 degrees about z reads as +30 in Or0, so the azimuth has the opposite sign
        // to the rotation. Yaw is that azimuth plus the declination, formatted to one decimal.
        rotate(2, -30);
        assertEquals("30.0", AppHost.text(activity, R.id.Or0));
        assertEquals(String.format("%.1f", 30 + declination), AppHost.text(activity, R.id.Yaw));
        // Each rotation vector event is absolute, so this replaces the earlier turn. 20 degrees
        // about x reads as pitch 20, and 25 degrees about y then reads as roll 25.
        rotate(0, 20);
        assertEquals("20.0", AppHost.text(activity, R.id.Or2));
        assertEquals("20.0", AppHost.text(activity, R.id.Pitch));
        rotate(1, 25);
        assertEquals("25.0", AppHost.text(activity, R.id.Or1));
        assertEquals("25.0", AppHost.text(activity, R.id.Roll));
    }

    @Test
    public void withoutRotationVectorAccelerometerAndMagnetometerDriveThem() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = AppHost.launchAndRun().get();

        // Gravity along +z is a device lying flat and face up, and the field (20, 0, -40) gives a
        // heading of -90. No fix was given here, and Yaw matches Or0.
        AppHost.sensorEvent(Sensor.TYPE_ACCELEROMETER, 1, 0f, 0f, 9.81f);
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 20f, 0f, -40f); // north lies to the device's right
        assertEquals("-90.0", AppHost.text(activity, R.id.Or0));
        assertEquals("-90.0", AppHost.text(activity, R.id.Yaw));
    }

    @Test
    public void compassQualityIsEstimatedFromTheFieldSpreadUntilThePlatformGradesIt() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = AppHost.launchAndRun().get();
        // Eleven identical field samples leave the label at "Calibrating…", and the twelfth
        // produces the first estimate.
        for (int i = 0; i < 11; i++) {
            AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 30f, 0f, -40f);
        }
        assertEquals("Calibrating…", AppHost.text(activity, R.id.CompassQuality));
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 30f, 0f, -40f);
        assertEquals("High (estimated)", AppHost.text(activity, R.id.CompassQuality));

        // Each pair alternates for 32 events along x only. 45/55 grades Medium, 40/60 Low and
        // 30/70 Unreliable. A steady field of only 3 also grades Unreliable, so the field's size
        // counts as well as its spread.
        float[][] spreads = {{45, 55}, {40, 60}, {30, 70}, {3, 3}};
        String[] grades = {"Medium (estimated)", "Low (estimated)", "Unreliable (estimated)", "Unreliable (estimated)"};
        for (int s = 0; s < spreads.length; s++) {
            for (int i = 0; i < 32; i++) {
                AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, spreads[s][i % 2], 0f, 0f);
            }
            assertEquals(grades[s], AppHost.text(activity, R.id.CompassQuality));
        }

        // Once the platform reports an accuracy, its grade shows without "(estimated)", and even a
        // very different field sample no longer changes it.
        AppHost.accuracyChanged(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals("Medium", AppHost.text(activity, R.id.CompassQuality));
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 300f, 0f, 0f);
        assertEquals("Medium", AppHost.text(activity, R.id.CompassQuality));
    }

    @Test
    public void eachLoggedSensorGetsItsRowAndPauseAndResumeRollTheLogs() throws Exception {
        AppHost.addSensors(LOGGED);
        ActivityController<MainActivity> controller = AppHost.launchAndRun();
        for (int type : LOGGED) {
            // Each type gets seven values. The expected rows show how many are logged: three for
            // the plain motion sensors and for pressure, six for the uncalibrated ones, and five
            // for the two rotation vectors.
            AppHost.sensorEvent(type, 1, 1f, 2f, 3f, 4f, 5f, 6f, 7f);
        }
        AppHost.accuracyChanged(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // The file is read after 2000 ms of run time with no pause, so pressure, the last type
        // fired, is already written by then.
        File csv = AppHost.stored("_Log.csv")[0];
        AppHost.runFor(2000);
        AppHost.settle();
        assertTrue(AppHost.read(csv).contains("PRESSURE,")); // the periodic flush

        // Pausing writes out the remaining rows, so every tag can be checked in the log read right
        // after.
        controller.pause();
        String log = AppHost.read(csv);
        String[] tags = {"ACCELEROMETER,", "ACCELEROMETER_UNCALIBRATED,", "GYROSCOPE,", "GYROSCOPE_UNCALIBRATED,",
                "MAGNETIC_FIELD,", "MAGNETIC_FIELD_UNCALIBRATED,", "GRAVITY,", "LINEAR_ACCELERATION,",
                "ROTATION_VECTOR,", "GAME_ROTATION_VECTOR,", "PRESSURE,"};
        String[] values = {"3,1.0,2.0,3.0\n", "6,1.0,2.0,3.0,4.0,5.0,6.0\n", "3,1.0,2.0,3.0\n", "6,1.0,2.0,3.0,4.0,5.0,6.0\n",
                "3,1.0,2.0,3.0\n", "6,1.0,2.0,3.0,4.0,5.0,6.0\n", "3,1.0,2.0,3.0\n", "3,1.0,2.0,3.0\n",
                "5,1.0,2.0,3.0,4.0,5.0\n", "5,1.0,2.0,3.0,4.0,5.0\n", "3,1.0,2.0,3.0\n"};
        for (int i = 0; i < tags.length; i++) {
            // A row is the tag, two fields whose content isn't checked, the value count, then the
            // values. Dots are escaped because the expected text is used inside a regex; for
            // example, "\nPRESSURE,a,b,3,1.0,2.0,3.0\n" matches.
            assertTrue(tags[i], log.matches("(?s).*\n" + tags[i] + "[^,\n]*,[^,\n]*," + values[i].replace(".", "\\.") + ".*"));
        }
        // The accuracy change becomes a MAG_ACCURACY row with count 1 and the status written as a
        // float, 3.0 for SENSOR_STATUS_ACCURACY_HIGH.
        assertTrue(log.matches("(?s).*\nMAG_ACCURACY,[^,\n]*,[^,\n]*,1,3\\.0\n.*"));
        // Pausing also closes the KML document.
        assertTrue(AppHost.read(AppHost.stored("_Log.kml")[0]).endsWith("</Document>\r\n</kml>\r\n"));

        AppHost.idle(10);
        // Resuming after a pause starts a second CSV file and a second KML file next to the first
        // pair.
        controller.resume();
        assertEquals(2, AppHost.stored("_Log.csv").length);
        assertEquals(2, AppHost.stored("_Log.kml").length);
    }
}
