/*
 * Feeds GPS fixes and magnetometer events through AppHost after the full start flow. The tests
 * check the coordinate fields, pausing and resuming, the location-off path and the rows written to
 * the CSV and KML logs. The declination test computes its expected value with WMM itself at the
 * current decimal year. The app's figure is therefore compared with the same model rather than a
 * fixed number, to within 0.01 degrees.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Location fixes and the magnetic declination. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void fixesFillTheFieldsAndTheLogs() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launchAndRun();
        MainActivity activity = controller.get();
        AppHost.fix(48.85837, 2.29448, 35.5, 3f, 5f);
        // Latitude and longitude keep all five decimals. The horizontal accuracy fills XAcc
        // plainly and YAcc with a ± sign, and the vertical accuracy fills ZAcc.
        assertEquals("48.85837 °", AppHost.text(activity, R.id.Lat));
        assertEquals("2.29448 °", AppHost.text(activity, R.id.Lon));
        assertEquals("35.5 m", AppHost.text(activity, R.id.Alt));
        assertEquals("3.0 m", AppHost.text(activity, R.id.XAcc));
        assertEquals("± 3.0 m", AppHost.text(activity, R.id.YAcc));
        assertEquals("5.0 m", AppHost.text(activity, R.id.ZAcc));

        AppHost.idle(250); // the app asks for fixes 200 ms apart
        // The second fix has no altitude (NaN) and a vertical accuracy of 0.
        AppHost.fix(48.85, 2.29, Double.NaN, 8f, 0f);

        controller.pause();
        String log = AppHost.read(AppHost.stored("_Log.csv")[0]);
        // Each Loc_gps row has five values: latitude, longitude, altitude, horizontal accuracy and
        // vertical accuracy.
        assertTrue(log.matches("(?s).*\nLoc_gps,[^,]*,[^,]*,5,48\\.85837,2\\.29448,35\\.5,3\\.0,5\\.0\n.*"));
        // The fix without an altitude is logged with the previous 35.5, so the last known altitude
        // is carried forward.
        assertTrue(log.matches("(?s).*\nLoc_gps,[^,]*,[^,]*,5,48\\.85,2\\.29,35\\.5,8\\.0,0\\.0\n.*"));
        String kml = AppHost.read(AppHost.stored("_Log.kml")[0]);
        // Placemarks are named by a counter from 0 and clamped to ground, with coordinates in
        // longitude, latitude, altitude order.
        assertTrue(kml.contains("<name>0</name>\r\n<visibility>1</visibility>\r\n<Point>\r\n<extrude>1</extrude>\r\n"
                + "<altitudeMode>clampToGround</altitudeMode>\r\n<coordinates>2.29448,48.85837,35.5</coordinates>"));
        assertTrue(kml.contains("<name>1</name>"));
        assertTrue(kml.contains("<coordinates>2.29,48.85,35.5</coordinates>"));
    }

    @Test
    public void fixesPauseWithTheActivityAndComeBackOnResume() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launchAndRun();
        MainActivity activity = controller.get();
        controller.pause();
        AppHost.fix(48.85837, 2.29448, 35.5, 3f, 5f);
        // A fix sent while paused is not shown, and Lat stays empty.
        assertEquals("", AppHost.text(activity, R.id.Lat));

        controller.resume();
        // Waiting longer than the 200 ms interval makes sure the fix after resume is delivered.
        AppHost.idle(250);
        AppHost.fix(48.85837, 2.29448, 35.5, 3f, 5f);
        assertEquals("48.85837 °", AppHost.text(activity, R.id.Lat));
    }

    @Test
    public void locationOffAsksForTheLocationSettingsThenStartsWhenTurnedOn() throws Exception {
        LocationManager locationManager = (LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        MainActivity activity = AppHost.launchAndRun().get();

        // With location turned off, the app opens the location source settings once the start flow
        // ends.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        AppHost.fix(48.85837, 2.29448, 35.5, 3f, 5f);
        assertEquals("", AppHost.text(activity, R.id.Lat));

        // The user turns location on in the dialog, which answers the app's request.
        shadowOf(locationManager).setLocationEnabled(true);
        // The answer is replayed with the request code of the last IntentSender request and
        // RESULT_OK, after which fixes are accepted.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, null);
        AppHost.idle(250);
        AppHost.fix(48.85837, 2.29448, 35.5, 3f, 5f);
        assertEquals("48.85837 °", AppHost.text(activity, R.id.Lat));
    }

    @Test
    public void aMagnetometerEventAndAFixGiveTheDeclinationOnce() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<MainActivity> controller = AppHost.launchAndRun();
        MainActivity activity = controller.get();
        AppHost.fix(48.85837, 2.29448, 500, 3f, 5f);
        // A fix alone gives no declination and leaves Start disabled; a magnetometer event is
        // needed as well.
        assertEquals("", AppHost.text(activity, R.id.MagDecl));
        assertFalse(activity.findViewById(R.id.bStart).isEnabled());

        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 20f, 0f, -40f);
        AppHost.idle(250);
        AppHost.fix(48.85837, 2.29448, 500, 3f, 5f);
        WMM wmm = new WMM();
        wmm.ReadNoFile();
        // Decimal year from epoch milliseconds: 1970 plus the time divided by an average Gregorian
        // year of 365.2425 days of 86 400 000 ms each.
        double year = 1970 + System.currentTimeMillis() / (365.2425 * 86_400_000.0);
        // WMM takes the longitude first, and the 500 m altitude of the fix is passed as 0.5 km.
        double expected = wmm.GetMagDecl(2.29448, 48.85837, 0.5, year);
        assertEquals(expected, Double.parseDouble(AppHost.text(activity, R.id.MagDecl)), 0.01);
        assertTrue(activity.findViewById(R.id.bStart).isEnabled());
        AppHost.idle(250);
        // A fix near Cape Town leaves the shown value unchanged, so the declination is computed
        // only once.
        AppHost.fix(-33.9, 18.4, 0, 3f, 5f);
        assertEquals(expected, Double.parseDouble(AppHost.text(activity, R.id.MagDecl)), 0.01);

        controller.pause();
        String log = AppHost.read(AppHost.stored("_Log.csv")[0]);
        // Splitting on the MAG_DECLINATION row prefix gives two parts only when exactly one such
        // row exists. Its value runs up to the next line break.
        String[] rows = log.split("\nMAG_DECLINATION,[^,]*,[^,]*,1,");
        assertEquals(2, rows.length);
        assertEquals(expected, Double.parseDouble(rows[1].substring(0, rows[1].indexOf('\n'))), 0.01);
    }
}
