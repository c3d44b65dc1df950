/*
 * Checks WMM's magnetic declination against twenty reference points, each listing the decimal
 * year, altitude in km, latitude, longitude and expected declination. A single WMM instance,
 * loaded once through ReadNoFile, serves every point, and each result must match within 0.01
 * degrees.
 */
package com.dorrotec.Vision3D;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** WMM against NOAA's WMM2025 test values for 2025.0 and 2027.5. */
public class WmmTest {
    /** Decimal year, altitude in km, latitude, longitude, declination in degrees. */
    private static final double[][] NOAA = {
            {2025, 28, 89, -121, -99.77},
            {2025, 48, 80, -96, -29.91},
            {2025, 54, 82, 87, 54.89},
            {2025, 65, 43, 93, 0.50},
            {2025, 51, -33, 109, -5.49},
            {2025, 39, -59, -8, -15.75},
            {2025, 3, -50, -103, 27.96},
            {2025, 94, -29, -110, 15.74},
            {2025, 66, 14, 143, -0.19},
            {2025, 18, 0, 21, 1.29},
            {2027.5, 8, 62, 53, 19.39},
            {2027.5, 77, -68, -7, -16.19},
            {2027.5, 98, -5, 159, 7.79},
            {2027.5, 34, -29, -107, 15.64},
            {2027.5, 60, 27, 65, 1.85},
            {2027.5, 73, -72, 95, -102.64},
            {2027.5, 96, -46, -85, 17.93},
            {2027.5, 0, -13, -59, -17.49},
            {2027.5, 16, 66, -178, 0.37},
            {2027.5, 72, -87, 38, -65.44},
    };

    @Test
    public void declinationMatchesNoaaTestValues() {
        WMM wmm = new WMM();
        // Coefficients are loaded once here, before any GetMagDecl call.
        wmm.ReadNoFile();
        for (double[] point : NOAA) {
            // GetMagDecl takes longitude, latitude, altitude and year, which is not the table's
            // column order. The message names the year, latitude and longitude so that a failing
            // point can be found.
            assertEquals(point[0] + " " + point[2] + " " + point[3], point[4],
                    wmm.GetMagDecl(point[3], point[2], point[1], point[0]), 0.01);
        }
    }
}
