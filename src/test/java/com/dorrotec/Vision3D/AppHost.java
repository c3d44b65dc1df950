package com.dorrotec.Vision3D;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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

    /** From launch through the folder prompt, the picker and the permission dialogs to RunAll. */
    static MainActivity launchAndRun() {
        registerStorage();
        MainActivity activity = launch();
        idle(1100);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        answerPicker(activity, true);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(activity, true);
        return activity;
    }
}
