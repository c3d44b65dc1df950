/*
 * Magnetic declination from the World Magnetic Model 2025 (epoch 2025.0, valid to 2030.0).
 * ReadNoFile loads the model's Gauss coefficients, which this class holds, instead of reading a
 * WMM.COF file. GetMagDecl turns the geodetic WGS-84 position into geocentric spherical
 * coordinates, moves the coefficients from the epoch to the given decimal year by their secular
 * variation, sums the degree-12 spherical-harmonic expansion with Schmidt semi-normalised
 * associated Legendre functions, rotates the field back to the geodetic frame and returns the
 * angle between true and magnetic north.
 */
package com.dorrotec.Vision3D;

final class WMM {
    private static final int MAX_DEGREE = 12;
    private static final double EPOCH = 2025.0;
    /** Geomagnetic reference radius in kilometres. */
    private static final double REFERENCE_RADIUS_KM = 6371.2;
    /** WGS-84 semi-major axis in kilometres and flattening. */
    private static final double WGS84_A_KM = 6378.137;
    private static final double WGS84_F = 1 / 298.257223563;

    /**
     * WMM2025 coefficients as in WMM.COF: degree n, order m, main field g and h in nT, secular
     * variation of g and h in nT per year.
     */
    private static final double[][] COEFFICIENTS = {
            {1, 0, -29351.8, 0, 12, 0},
            {1, 1, -1410.8, 4545.4, 9.7, -21.5},
            {2, 0, -2556.6, 0, -11.6, 0},
            {2, 1, 2951.1, -3133.6, -5.2, -27.7},
            {2, 2, 1649.3, -815.1, -8, -12.1},
            {3, 0, 1361, 0, -1.3, 0},
            {3, 1, -2404.1, -56.6, -4.2, 4},
            {3, 2, 1243.8, 237.5, 0.4, -0.3},
            {3, 3, 453.6, -549.5, -15.6, -4.1},
            {4, 0, 895, 0, -1.6, 0},
            {4, 1, 799.5, 278.6, -2.4, -1.1},
            {4, 2, 55.7, -133.9, -6, 4.1},
            {4, 3, -281.1, 212, 5.6, 1.6},
            {4, 4, 12.1, -375.6, -7, -4.4},
            {5, 0, -233.2, 0, 0.6, 0},
            {5, 1, 368.9, 45.4, 1.4, -0.5},
            {5, 2, 187.2, 220.2, 0, 2.2},
            {5, 3, -138.7, -122.9, 0.6, 0.4},
            {5, 4, -142, 43, 2.2, 1.7},
            {5, 5, 20.9, 106.1, 0.9, 1.9},
            {6, 0, 64.4, 0, -0.2, 0},
            {6, 1, 63.8, -18.4, -0.4, 0.3},
            {6, 2, 76.9, 16.8, 0.9, -1.6},
            {6, 3, -115.7, 48.8, 1.2, -0.4},
            {6, 4, -40.9, -59.8, -0.9, 0.9},
            {6, 5, 14.9, 10.9, 0.3, 0.7},
            {6, 6, -60.7, 72.7, 0.9, 0.9},
            {7, 0, 79.5, 0, 0, 0},
            {7, 1, -77, -48.9, -0.1, 0.6},
            {7, 2, -8.8, -14.4, -0.1, 0.5},
            {7, 3, 59.3, -1, 0.5, -0.8},
            {7, 4, 15.8, 23.4, -0.1, 0},
            {7, 5, 2.5, -7.4, -0.8, -1},
            {7, 6, -11.1, -25.1, -0.8, 0.6},
            {7, 7, 14.2, -2.3, 0.8, -0.2},
            {8, 0, 23.2, 0, -0.1, 0},
            {8, 1, 10.8, 7.1, 0.2, -0.2},
            {8, 2, -17.5, -12.6, 0, 0.5},
            {8, 3, 2, 11.4, 0.5, -0.4},
            {8, 4, -21.7, -9.7, -0.1, 0.4},
            {8, 5, 16.9, 12.7, 0.3, -0.5},
            {8, 6, 15, 0.7, 0.2, -0.6},
            {8, 7, -16.8, -5.2, 0, 0.3},
            {8, 8, 0.9, 3.9, 0.2, 0.2},
            {9, 0, 4.6, 0, 0, 0},
            {9, 1, 7.8, -24.8, -0.1, -0.3},
            {9, 2, 3, 12.2, 0.1, 0.3},
            {9, 3, -0.2, 8.3, 0.3, -0.3},
            {9, 4, -2.5, -3.3, -0.3, 0.3},
            {9, 5, -13.1, -5.2, 0, 0.2},
            {9, 6, 2.4, 7.2, 0.3, -0.1},
            {9, 7, 8.6, -0.6, -0.1, -0.2},
            {9, 8, -8.7, 0.8, 0.1, 0.4},
            {9, 9, -12.9, 10, -0.1, 0.1},
            {10, 0, -1.3, 0, 0.1, 0},
            {10, 1, -6.4, 3.3, 0, 0},
            {10, 2, 0.2, 0, 0.1, 0},
            {10, 3, 2, 2.4, 0.1, -0.2},
            {10, 4, -1, 5.3, 0, 0.1},
            {10, 5, -0.6, -9.1, -0.3, -0.1},
            {10, 6, -0.9, 0.4, 0, 0.1},
            {10, 7, 1.5, -4.2, -0.1, 0},
            {10, 8, 0.9, -3.8, -0.1, -0.1},
            {10, 9, -2.7, 0.9, 0, 0.2},
            {10, 10, -3.9, -9.1, 0, 0},
            {11, 0, 2.9, 0, 0, 0},
            {11, 1, -1.5, 0, 0, 0},
            {11, 2, -2.5, 2.9, 0, 0.1},
            {11, 3, 2.4, -0.6, 0, 0},
            {11, 4, -0.6, 0.2, 0, 0.1},
            {11, 5, -0.1, 0.5, -0.1, 0},
            {11, 6, -0.6, -0.3, 0, 0},
            {11, 7, -0.1, -1.2, 0, 0.1},
            {11, 8, 1.1, -1.7, -0.1, 0},
            {11, 9, -1, -2.9, -0.1, 0},
            {11, 10, -0.2, -1.8, -0.1, 0},
            {11, 11, 2.6, -2.3, -0.1, 0},
            {12, 0, -2, 0, 0, 0},
            {12, 1, -0.2, -1.3, 0, 0},
            {12, 2, 0.3, 0.7, 0, 0},
            {12, 3, 1.2, 1, 0, -0.1},
            {12, 4, -1.3, -1.4, 0, 0.1},
            {12, 5, 0.6, 0, 0, 0},
            {12, 6, 0.6, 0.6, 0.1, 0},
            {12, 7, 0.5, -0.1, 0, 0},
            {12, 8, -0.1, 0.8, 0, 0},
            {12, 9, -0.4, 0.1, 0, 0},
            {12, 10, -0.2, -1, -0.1, 0},
            {12, 11, -1.3, 0.1, 0, 0},
            {12, 12, -0.7, 0.2, -0.1, -0.1},
    };

    private final double[][] g = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    private final double[][] h = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    private final double[][] gDot = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    private final double[][] hDot = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];

    /** Loads the coefficients held in this class. */
    void ReadNoFile() {
        for (double[] row : COEFFICIENTS) {
            int n = (int) row[0];
            int m = (int) row[1];
            g[n][m] = row[2];
            h[n][m] = row[3];
            gDot[n][m] = row[4];
            hDot[n][m] = row[5];
        }
    }

    /**
     * Declination in degrees, east positive, at a geodetic longitude and latitude in degrees, an
     * altitude above the ellipsoid in kilometres and a decimal year such as 2026.5.
     */
    double GetMagDecl(double longitude, double latitude, double altitudeKm, double year) {
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);

        // Geodetic to geocentric: radius r and geocentric latitude.
        double e2 = WGS84_F * (2 - WGS84_F);
        double sinLat = Math.sin(lat);
        double primeVerticalRadius = WGS84_A_KM / Math.sqrt(1 - e2 * sinLat * sinLat);
        double p = (primeVerticalRadius + altitudeKm) * Math.cos(lat);
        double z = (primeVerticalRadius * (1 - e2) + altitudeKm) * sinLat;
        double r = Math.sqrt(p * p + z * z);
        double geocentricLat = Math.asin(z / r);

        double x = Math.sin(geocentricLat);
        double s = Math.cos(geocentricLat);
        double[][] legendre = schmidtLegendre(x, s);

        double dt = year - EPOCH;
        double north = 0;
        double east = 0;
        double down = 0;
        for (int n = 1; n <= MAX_DEGREE; n++) {
            double radiusRatio = Math.pow(REFERENCE_RADIUS_KM / r, n + 2);
            for (int m = 0; m <= n; m++) {
                double gnm = g[n][m] + dt * gDot[n][m];
                double hnm = h[n][m] + dt * hDot[n][m];
                double cosMLon = Math.cos(m * lon);
                double sinMLon = Math.sin(m * lon);
                double pnm = legendre[n][m];
                // dP/d(latitude) from (1 - x^2) dP/dx = (n + m) P(n-1, m) - n x P(n, m), carried
                // over to the Schmidt normalisation.
                double previous = m <= n - 1 ? legendre[n - 1][m] * Math.sqrt((double) (n - m) / (n + m)) : 0;
                double dPnm = ((n + m) * previous - n * x * pnm) / s;
                double part = gnm * cosMLon + hnm * sinMLon;
                north -= radiusRatio * part * dPnm;
                east += radiusRatio * m * (gnm * sinMLon - hnm * cosMLon) * pnm / s;
                down -= (n + 1) * radiusRatio * part * pnm;
            }
        }

        // Rotate the northward component from the geocentric to the geodetic frame; east is the same.
        double northGeodetic = north * Math.cos(geocentricLat - lat) - down * Math.sin(geocentricLat - lat);
        return Math.toDegrees(Math.atan2(east, northGeodetic));
    }

    /**
     * Schmidt semi-normalised associated Legendre functions P(n, m) of x = sin(latitude), with
     * s = cos(latitude), without the Condon-Shortley phase.
     */
    private static double[][] schmidtLegendre(double x, double s) {
        double[][] p = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
        p[0][0] = 1;
        for (int m = 0; m <= MAX_DEGREE; m++) {
            if (m > 0) {
                // Diagonal: P(m, m) = sqrt((2m - 1) / 2m) s P(m-1, m-1), with sqrt 2 more at m = 1.
                double factor = m == 1 ? 1 : Math.sqrt((2.0 * m - 1) / (2.0 * m));
                p[m][m] = factor * s * p[m - 1][m - 1];
            }
            for (int n = m + 1; n <= MAX_DEGREE; n++) {
                double a = (2.0 * n - 1) / Math.sqrt((double) n * n - (double) m * m);
                double b = n - 2 >= m ? Math.sqrt(((n - 1.0) * (n - 1.0) - (double) m * m) / ((double) n * n - (double) m * m)) : 0;
                p[n][m] = a * x * p[n - 1][m] - (n - 2 >= m ? b * p[n - 2][m] : 0);
            }
        }
        return p;
    }
}
