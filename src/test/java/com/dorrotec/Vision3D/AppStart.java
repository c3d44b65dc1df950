package com.dorrotec.Vision3D;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not part of the test run): launches MainActivity the way Android would, chooses the
 * storage folder and grants the permissions as a user would, lets the main looper run, plays a
 * back camera, a magnetometer event and a GPS fix as the device would, and writes
 * the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        AppHost.addBackCamera();
        MainActivity activity = AppHost.launchAndRun().get();
        AppHost.showCameraSurface(activity);
        AppHost.sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 1, 20f, 0f, -40f);
        AppHost.fix(51.5, -0.1, 30, 4f, 6f);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Vision3D started; screen written to target/screen.png");
    }
}
