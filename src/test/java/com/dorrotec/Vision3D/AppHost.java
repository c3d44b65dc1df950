package com.dorrotec.Vision3D;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import localstorage.LocalDocumentsProvider;

/**
 * The host's part for the start and the tests: what Android, the device and the user give the
 * app, played through Robolectric's shadows and the storage stand-in.
 */
final class AppHost {
    private AppHost() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void addSensors(int... types) {
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * A back camera with sensor orientation 90: a 6.4 x 4.8 mm sensor of 4000 x 3000 active pixels
     * (1.6 µm pixels) and a 4.25 mm lens.
     */
    static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.25f});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480)) // HAL_PIXEL_FORMAT_BLOB: JPEG
                .addOutputSize(new Size(640, 480))
                .build());
        CameraManager cameraManager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestDialogTitle() {
        return shadowOf(latestDialog()).getTitle().toString();
    }

    /** The user taps a button of the newest dialog, such as AlertDialog.BUTTON_POSITIVE. */
    static void tapDialog(int which) {
        latestDialog().getButton(which).performClick();
        idle(10);
    }

    /** Registers the document storage that the folder picker points into. */
    static void registerStorage() {
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
    }

    /** The local directory behind the storage's tree URI. */
    static File storage() {
        return new File(context().getFilesDir(), "documents");
    }

    /** The system's folder picker answers the app: the storage's tree, or nothing when the user backs out. */
    static void answerPicker(Activity activity, boolean choose) {
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, choose ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                choose ? new Intent().setData(LocalDocumentsProvider.treeUri()) : null);
        idle(10);
    }

    /** The system's permission dialog answers the app's last request, all granted or all denied. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(10);
    }

    /** From launch through the Folder button, the picker and the permission dialogs to RunAll. */
    static ActivityController<MainActivity> launchAndRun() throws InterruptedException {
        registerStorage();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        idle(1100);
        activity.findViewById(R.id.bPickFolder).performClick();
        answerPicker(activity, true);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(activity, true);
        runFor(8000);
        return controller;
    }

    /**
     * Moves the main looper's clock in steps, giving background threads (CameraX's provider
     * retries on this clock) real time in between.
     */
    static void runFor(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 500) {
            idle(500);
            Thread.sleep(50);
        }
    }

    /** Runs what is due on the main looper, without moving the clock, while background work lands. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The device's sensor reports an event to the listeners that the app registered. */
    static void sensorEvent(int type, long timestampNanos, float... values) {
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setTimestamp(timestampNanos)
                .setValues(values).build());
    }

    /** The platform reports a new accuracy grade of one sensor to the listeners that the app registered. */
    static void accuracyChanged(int type, int accuracy) {
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            listener.onAccuracyChanged(sensorManager.getDefaultSensor(type), accuracy);
        }
    }

    /**
     * The GPS reports a fix to the platform's LocationManager, timed by the looper's clock (which
     * the app's 200 ms update interval is held to); a NaN altitude leaves the fix without one.
     */
    static void fix(double latitude, double longitude, double altitude, float accuracy, float verticalAccuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (!Double.isNaN(altitude)) {
            location.setAltitude(altitude);
        }
        location.setAccuracy(accuracy);
        location.setVerticalAccuracyMeters(verticalAccuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle(10);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view system makes the camera TextureView's surface available, as a laid-out screen would. */
    static void showCameraSurface(Activity activity) throws InterruptedException {
        TextureView view = activity.findViewById(R.id.cameraTexture);
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        settle();
    }

    /** A real JPEG, wider than high: red on the left half, blue on the right. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Stands in for the camera where a frame enters the app: as the controller's reader callback
     * does, it takes the capture that the app requested and hands the JPEG and its exposure
     * timestamp to the controller's listener on the controller's image thread. Returns false when
     * no capture was requested.
     */
    static boolean deliverFrame(MainActivity activity, byte[] jpeg, long timestampNanos) throws Exception {
        Object controller = field(MainActivity.class, "camera2Controller").get(activity);
        AtomicBoolean requested = (AtomicBoolean) field(Camera2CaptureController.class, "requested").get(controller);
        if (!requested.compareAndSet(true, false)) {
            return false;
        }
        Camera2CaptureController.Listener listener =
                (Camera2CaptureController.Listener) field(Camera2CaptureController.class, "listener").get(controller);
        ExecutorService executor = (ExecutorService) field(Camera2CaptureController.class, "imageExecutor").get(controller);
        executor.submit(() -> listener.onJpeg(jpeg, timestampNanos)).get();
        settle();
        return true;
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The files at the top of the storage whose names end so. */
    static File[] stored(String suffix) {
        File[] files = storage().listFiles((dir, name) -> name.endsWith(suffix));
        Arrays.sort(files);
        return files;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
