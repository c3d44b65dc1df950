/*
 * Runs a timed capture session of geotagged photos. Once a storage folder is chosen and camera and
 * location access are granted, RunAll wires the UI, starts fused location updates and the Camera2
 * preview, and reads the sensor's pixel pitch and focal length. Sensor callbacks log raw readings
 * to a CSV file and keep a bounded quaternion history. Location callbacks log each fix to both CSV
 * and KML and compute magnetic declination once, which enables Start. Each shot goes capturePhoto
 * → controller → saveCamera2Jpeg, which interpolates orientation at the exposure time, writes EXIF
 * and an XMP roll/pitch/yaw packet, copies the JPEG into the chosen folder and chains the next
 * shot until Stop. The log writers open on resume and close on pause, are guarded by LogFlag and
 * logLock, and are flushed on the same single-thread executor that saves photos and deletes files.
 */
package com.dorrotec.Vision3D;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.SizeF;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Handles clicks for Start, Stop and Delete, and listens to every sensor type in
 * LOGGED_SENSOR_TYPES. Its LocationListener callback does nothing, because fixes arrive through
 * locationCallback. logLock guards the log writers and orientationHistoryLock guards the
 * quaternion history; the other fields carry no lock.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationListener, SensorEventListener {
    private static final boolean ADS_ENABLED = true;
    /**
     * Request code passed to startResolutionForResult when the location settings check reports a
     * problem the user can resolve in a system dialog.
     */
    private static final int REQUEST_CHECK_CODE = 1001;
    /**
     * Period between periodicLogFlush runs. The writers are buffered, so roughly this much logged
     * data can sit only in memory while logging is open.
     */
    private static final long LOG_FLUSH_INTERVAL_MS = 2000;
    /**
     * Registered one by one in onResume, and types the device lacks are skipped. sensorLogTag must
     * return a tag for each entry, or its events are never written to the CSV.
     */
    private static final int[] LOGGED_SENSOR_TYPES = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_PRESSURE
    };
    /**
     * Photos saved in the current session. Start resets it, and it is incremented only after the
     * JPEG and its IMAGE row are written. scheduleNextCapture and Stop copy it into tNImages.
     */
    long NImages;
    /**
     * Counter used as the placemark name in WriteKml. It is reset to 0 each time openLogFiles
     * starts a new KML file.
     */
    long NGps;
    Location CurrentLocation;
    File KmlFile;
    Writer KmlWriter;
    File LogFile;
    Writer LogWriter;
    /**
     * First focal length the back camera reports, in millimetres. It stays 0 when none is
     * reported, and writePix4dExif then leaves the focal length tag alone.
     */
    private double focalLengthMm;
    /**
     * Number of recent magnetic field magnitudes kept for the compass quality estimate. At least
     * 12 must be present before any grade is shown.
     */
    private static final int MAGNETIC_QUALITY_WINDOW = 32;
    /**
     * Cap on orientationHistory; the oldest samples are dropped first. At 200 Hz, for example, 256
     * samples span about 1.3 s. An exposure older than every kept sample gets the oldest sample's
     * orientation without interpolation.
     */
    private static final int MAX_ORIENTATION_SAMPLES = 256;
    /**
     * True while the platform's last accuracy report was LOW, MEDIUM or HIGH. While true,
     * onSensorChanged stops feeding the variance-based estimate, so the platform grade stays on
     * screen.
     */
    private boolean androidMagAccuracyKnown = false;
    /**
     * Sliding window of field magnitudes in microtesla. It is synchronized on itself because
     * updateEstimatedCompassQuality both trims and reads it.
     */
    private final Deque<Float> magneticStrengthHistory = new ArrayDeque<>();
    /**
     * Mean physical size of one pixel, in metres. It is filled in asynchronously after RunAll, and
     * while it is still 0 writePix4dExif omits the focal plane resolution tags.
     */
    private double PixSize;
    // Functional elements
    private final Handler startDelayHandler = new Handler(Looper.getMainLooper());
    /**
     * Timestamp that names the current CSV and KML pair. deleteStoredFiles compares file names
     * against it so the files being written are never deleted.
     */
    String ProjectPrefix;
    private Integer RetFromOneCall;
    EditText tRandomizePercent;
    private ConsentInformation consentInformation;
    private AdView mAdView;
    PreviewView previewView;
    private ImageCapture imageCapture;
    private ActivityResultLauncher<Uri> folderPickerLauncher;
    private Uri selectedFolderUri;
    /**
     * Delivers each JPEG and its sensor timestamp to saveCamera2Jpeg. It stays null until RunAll,
     * and capturePhoto then returns without capturing.
     */
    private Camera2CaptureController camera2Controller;
    private TextureView cameraTexture;

    // UI elements
    Button bStart;
    Button bStop;
    Button bDeleteFiles;
    TextView tLat;
    TextView tLon;
    TextView tAlt;
    TextView tOr0;
    TextView tOr1;
    TextView tOr2;
    TextView tYaw;
    TextView tRoll;
    TextView tPitch;
    TextView tMagDecl;
    TextView tCompassQuality;
    TextView tXAcc;
    TextView tYAcc;
    TextView tZAcc;
    TextView tNImages;
    TextView countdownOverlay;
    ActivityResultLauncher<String[]> mPermissionResultLauncher;
    FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    /**
     * Set once the settings check passes or the user turns location on in its dialog. onPause
     * removes the updates and onResume then requests them again.
     */
    private boolean locationUpdatesStarted = false;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Set from ContextCompat checks in requestPermissions and overwritten by the launcher
     * callback. RunAll is reached only when all three are true.
     */
    private boolean isCameraPermissionGranted = false;
    private boolean isLocFinePermissionGranted = false;
    private boolean isLocCoarsePermissionGranted = false;
    /**
     * Set by Stop. It is checked by the pending start runnable and by scheduleNextCapture, so a
     * save already in progress completes but queues no further capture.
     */
    boolean NeedToStop = false;
    /**
     * Cleared when a capture starts, and set again when the save finishes or fails.
     */
    boolean Ok2TakePhoto = true;

    /**
     * True only while both writers are open. WriteLog, WriteLogText and flushLogFiles test it
     * under logLock, so once closeLogFiles clears it nothing more is written or flushed.
     */
    boolean LogFlag = false;

    // Flags
    boolean B_Mag = false;
    boolean B_Loc = false;

    /**
     * Copy of the newest rotation matrix. It is used when a capture has no sensor timestamp or the
     * quaternion history is empty.
     */
    private float[] lastRotationMatrix = new float[9];
    private boolean hasLastRotationMatrix = false;

    //Orientation
    private double Or0 = 0;
    private double Or1 = 0;
    private double Or2 = 0;
    /**
     * Values last shown on screen. onSensorChanged redraws a field only when the new angle differs
     * by more than 1 degree, which limits text updates at the fastest sensor rate.
     */
    private double dOr0 = 0;
    private double dOr1 = 0;
    private double dOr2 = 0;
    /**
     * Declination in degrees, added to magnetic yaw to get true heading. It stays 0 until
     * locationCallback computes it, and Start refuses to run until hasMagDeclination is set.
     */
    private double MagDecl = 0;
    private boolean hasMagDeclination = false;
    private boolean Add2Yaw=true;
    /**
     * Fix of the previous image, before any jitter. locationForImage compares against it to
     * detect consecutive photos that share one unchanged fix.
     */
    private boolean hasLastImageLocation = false;
    private double lastImageLat;
    private double lastImageLon;
    /**
     * Radius of the jitter, as a percentage (0 to 100) of the reported horizontal accuracy. It is
     * applied only when a new image would repeat the previous image's fix.
     */
    private double gpsRandomizePercent = 0.0;
    private final Random gpsJitterRandom = new Random();

    private long Delay = 0;
    /**
     * Wait, in milliseconds, after one photo finishes saving before the next is requested. The
     * effective interval is therefore this gap plus the capture and save time.
     */
    private long photoGapMs = 100;
    /**
     * Countdown length before the first capture. onClick accepts 0 to 3600.
     */
    private long startDelaySeconds = 5;
    private Runnable pendingStartRunnable;
    EditText tDelayMs;
    EditText tStartDelaySeconds;
    /**
     * Chains successive capturePhoto calls on the main thread. Stop removes every pending call.
     */
    private final Handler captureHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries both the periodic flush and Stop's one-off delayed flush. onDestroy clears it.
     */
    private final Handler logFlushHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so photo saving, log flushing, file deletion and the camera
     * characteristics read run one at a time in submission order. A flush queued after a save
     * therefore always sees that save's IMAGE row.
     */
    private final ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
    // Serializes CSV/KML writes because camera, sensor and location callbacks arrive on different threads.
    private final Object logLock = new Object();
    /**
     * Re-arms itself only while LogFlag is true, and checks again after flushing, so closing the
     * logs ends the chain. The flush runs on captureExecutor to keep file I/O off the main thread
     * and behind any queued save.
     */
    private final Runnable periodicLogFlush = new Runnable() {
        @Override
        public void run() {
            if (!LogFlag) {
                return;
            }
            captureExecutor.execute(() -> {
                flushLogFiles();
                if (LogFlag) {
                    logFlushHandler.postDelayed(this, LOG_FLUSH_INTERVAL_MS);
                }
            });
        }
    };

    //Location
    private double Lat = 0;
    private double Lon = 0;
    private double Alt = 0;
    private double pLat = 0;
    private double pLon = 0;
    private double pAlt = 0;
    /**
     * Values last shown on screen, used for the redraw thresholds in locationCallback.
     */
    private double dLat = 0;
    private double dLon = 0;
    private double dAlt = 0;
    /**
     * Latest horizontal and vertical accuracy in metres. They feed the jitter radius and the GPS
     * accuracy attributes in the XMP packet.
     */
    private double HAcc=0;
    private double VAcc=0;

    boolean RunOnce=false;

    // Sensors
    private SensorManager sm;
    private Sensor rotationVectorSensor;
    /**
     * Set once in onCreate. When false, Start shows the error dialog and the
     * accelerometer/magnetometer fallback drives the orientation fields.
     */
    private boolean rotationVectorAvailable = false;
    private boolean orientationWarningShown = false;
    private boolean orientationCheckComplete = false;
    /**
     * Latest accelerometer and magnetometer vectors for the fallback orientation. Both must have
     * arrived once before updateFallbackOrientation does anything.
     */
    private final float[] fallbackGravity = new float[3];
    private final float[] fallbackMagneticField = new float[3];
    private boolean hasFallbackGravity = false;
    private boolean hasFallbackMagneticField = false;
    /**
     * Filled in place on every rotation vector event. That is why onSensorChanged stores a clone
     * in lastRotationMatrix rather than the array itself.
     */
    private float[] rotationMatrix = new float[9];

    /**
     * Written by the camera capture callback and read by the save callback on another thread,
     * hence volatile. 0 means unknown.
     */
    private volatile long lastExposureSensorTimestampNanos = 0L;
    /**
     * Record which history samples, and what fraction between them, produced the orientation most
     * recently applied to an image.
     */
    private volatile long appliedOrientationAfterNanos;
    private volatile long appliedOrientationBeforeNanos;
    private volatile float appliedOrientationFraction;
    private volatile boolean appliedOrientationInterpolated;
    private final Object orientationHistoryLock = new Object();
    /**
     * Appended in event arrival order, so applyOrientationForSensorTimestamp scans it as ascending
     * in time. Trimmed to MAX_ORIENTATION_SAMPLES.
     */
    private final Deque<OrientationSnapshot> orientationHistory = new ArrayDeque<>();
    private boolean adsRequested = false;
    private boolean runAllStarted = false;

    /**
     * Timestamped quaternion. The constructor clones the array, so a caller that reuses its buffer
     * cannot change a stored sample.
     */
    private static final class OrientationSnapshot {
        final long timeNanos;
        final float[] quaternion;

        OrientationSnapshot(long timeNanos, float[] quaternion) {
            this.timeNanos = timeNanos;
            this.quaternion = quaternion.clone();
        }
    }

    /**
     * Delivered on the main looper. For each fix it updates the position fields, redraws changed
     * values, computes declination the first time both magnetometer and location are present, and
     * appends one CSV row and one KML placemark.
     */
    LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            B_Loc = true;
            CurrentLocation = locationResult.getLastLocation();

            Lon=CurrentLocation.getLongitude();
            Lat=CurrentLocation.getLatitude();
            // When a fix carries no altitude, Alt keeps the previous value, so the log and image
            // metadata repeat the last known altitude.
            if(CurrentLocation.hasAltitude())
                Alt=CurrentLocation.getAltitude();

            // Redraw threshold: 0.00001 degrees is about 1.1 m of latitude. Altitude uses 0.1 m
            // below.
            if(Math.abs(dLon - Lon)>0.00001) {
                dLon = Lon;
                tLon.setText(String.format("%.5f °", Lon));
            }

            if(Math.abs(dLat - Lat)>0.00001) {
                dLat = Lat;
                tLat.setText(String.format("%.5f °", Lat));
            }

            if(Math.abs(dAlt - Alt)>0.1) {
                dAlt = Alt;
                tAlt.setText(String.format("%.1f m", Alt));
            }

            // Runs once per activity instance, because hasMagDeclination is never cleared. Later
            // fixes do not refresh the declination.
            if(B_Mag && B_Loc && !hasMagDeclination)
            {
                WMM wmm = new WMM();
                wmm.ReadNoFile();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK);
                Calendar cCal = Calendar.getInstance();
                // Fractional year, e.g. day 73 of a 365-day year gives year + 0.2.
                double year = cCal.get(Calendar.YEAR) + (double) cCal.get(Calendar.DAY_OF_YEAR) / cCal.getActualMaximum(Calendar.DAY_OF_YEAR);

                // Altitude is passed in kilometres, e.g. 250 m becomes 0.25.
                MagDecl = wmm.GetMagDecl(Lon, Lat, Alt/1000.0, year);
                tMagDecl.setText(String.format("%.2f",MagDecl));
                float fMagDecl[] = {(float) MagDecl};
                long TimeMillis = System.currentTimeMillis();
                WriteLog("MAG_DECLINATION", TimeMillis, sdf.format(new Date(TimeMillis)), 1, fMagDecl);
                hasMagDeclination = true;
                // Declination is the last prerequisite Start waits for, so the button is enabled
                // here.
                bStart.setEnabled(true);
            }

            pLon=Lon;
            pLat=Lat;
            pAlt=Alt;

            HAcc=CurrentLocation.getAccuracy();
            VAcc=CurrentLocation.getVerticalAccuracyMeters();

            tXAcc.setText(String.format("%.1f m", HAcc));
            tYAcc.setText(String.format("± %.1f m", HAcc));
            tZAcc.setText(String.format("%.1f m", VAcc));

            //----- LOG ----------------
            double dTimeStamp = CurrentLocation.getTime();

            String pattern = "yyyMMdd_HHmmss_SSS";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.UK );
            String dts = simpleDateFormat.format( Double.valueOf(dTimeStamp));
            String provider=CurrentLocation.getProvider();
            // CSV value order is latitude, longitude, altitude, horizontal accuracy, vertical
            // accuracy, narrowed to float.
            final float[] ParList={(float) Lat, (float) Lon, (float) Alt, (float) HAcc, (float) VAcc};
            WriteLog("Loc_"+provider,  dTimeStamp, dts, 5, ParList);
            //----- Write Kml ----------------
            WriteKml(Lat,Lon,Alt);
        }
    };//locationCallback = new LocationCallback()

    /**
     * Registers both result launchers, restores any saved folder and wires the folder and Start
     * buttons. It also checks for the rotation vector sensor. Camera, location and
     * sensor-dependent UI setup waits for RunAll, which runs only after permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Privacy Policy link
        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.example/app/index.html"));
                startActivity(browserIntent);
            }
        });

        // Ad privacy options
        TextView tvAdPrivacy = findViewById(R.id.tv_ad_privacy);

        // Opens the consent library's privacy options form. Errors are only logged.
        tvAdPrivacy.setOnClickListener(v -> {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    this,
                    formError -> {
                        if (formError != null) {
                            Log.e("ADS", "Privacy options failed: " + formError);
                        }
                    }
            );
        });

        // Keeps the URI in memory first. Then it asks for persistent read/write access so the
        // saved URI still works after a restart, and saves it only if that succeeds. On failure
        // the folder stays usable for this run but is not saved.
        folderPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(),
                uri -> {
                    if (uri != null) {
                        selectedFolderUri = uri;
                        try {
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                            Log.e("Vision3D", "Unable to persist folder permission", e);
                            Toast.makeText(this, "Unable to access the selected folder", Toast.LENGTH_LONG).show();
                            return;
                        }
                        SharedPreferences prefs = getSharedPreferences("Vision3D_Prefs", MODE_PRIVATE);
                        prefs.edit().putString("selected_folder_uri", uri.toString()).apply();

                        Toast.makeText(this, "Folder selected!", Toast.LENGTH_SHORT).show();
                        // Logging starts as soon as a folder exists. openLogFiles is a no-op when
                        // logs are already open.
                        openLogFiles(); // Open log files
                        requestPermissions();
                    } else {
                        findViewById(R.id.bPickFolder).setEnabled(true);
                        Toast.makeText(this, "No output folder selected. Choose one to save photos and metadata.", Toast.LENGTH_LONG).show();
                    }
                }
        );


        mAdView = findViewById(R.id.adView);
        // Debuggable builds hide the banner and the ad privacy link and never run the consent
        // flow.
        boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) {
            mAdView.setVisibility(View.GONE);
            tvAdPrivacy.setVisibility(View.GONE);
        } else {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("ADS", "Loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.e("ADS", "Failed: " + error);
                }
            });
            requestConsentAndLoadAds(tvAdPrivacy);
        }

        // Apply insets to scale layout correctly
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });


        //----- Prepare to apply for permissions
        mPermissionResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {

                                if (result.get(Manifest.permission.CAMERA) != null) {
                                    isCameraPermissionGranted = result.get(Manifest.permission.CAMERA);
                                }

                                if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
                                    isLocCoarsePermissionGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                                }

                                if (result.get(Manifest.permission.ACCESS_FINE_LOCATION) != null) {
                                    isLocFinePermissionGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                                }

                                // Check permission granted
                                if (isCameraPermissionGranted && isLocCoarsePermissionGranted && isLocFinePermissionGranted) {
                                    RunAll();
                                } else {
                                    StringBuilder denied = new StringBuilder();
                                    if (!isCameraPermissionGranted) {
                                        denied.append("Camera");
                                    }
                                    if (!isLocCoarsePermissionGranted || !isLocFinePermissionGranted) {
                                        if (denied.length() > 0) {
                                            denied.append(" and ");
                                        }
                                        denied.append("location");
                                    }
                                    findViewById(R.id.bStart).setEnabled(true);
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Permissions needed")
                                            .setMessage(denied + " permission(s) are required to capture georeferenced photos. Tap Start to try again.")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            }
                        }
                );

        // Ask user pick folder
        SharedPreferences prefs = getSharedPreferences("Vision3D_Prefs", MODE_PRIVATE);
        String uriString = prefs.getString("selected_folder_uri", null);

        Button pickButton = findViewById(R.id.bPickFolder); // Reference the button from activity_main.xml
        pickButton.setEnabled(true);
        pickButton.setClickable(true);
        pickButton.setOnClickListener(v -> {
            folderPickerLauncher.launch(null); // Launch folder picker
        });

        // Start button
        Button start = findViewById(R.id.bStart);
        start.setEnabled(true);
        // Handles Start only until RunAll runs, which replaces this listener with onClick on the
        // same view.
        start.setOnClickListener(v -> {
            if (selectedFolderUri == null) {
                showFolderSelectionPrompt();
            } else {
                requestPermissions();
            }
        });

        // A saved folder is restored without re-checking access. It relies on the permission
        // persisted when it was picked.
        if (uriString != null) {
            selectedFolderUri = Uri.parse(uriString);
            openLogFiles(); // Open log files if folder is already selected
        }

        // orientationCheckComplete is still false here because the sensor check runs below. The
        // one-second delayed re-check is what shows the folder prompt, and only on devices with a
        // rotation vector sensor.
        if (selectedFolderUri == null) {
            if (orientationCheckComplete && rotationVectorAvailable) {
                showFolderSelectionPrompt();
            } else if (!orientationCheckComplete) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (selectedFolderUri == null && orientationCheckComplete && rotationVectorAvailable && !isFinishing()) {
                        showFolderSelectionPrompt();
                    }
                }, 1000);
            }
        } else if (selectedFolderUri != null) {
            // If folder is already selected, request permissions if needed
            requestPermissions();
        }

// Check Rotation Vector sensor
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationVectorSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        rotationVectorAvailable = rotationVectorSensor != null;
        orientationCheckComplete = true;
        if (!rotationVectorAvailable) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showOrientationSensorError, 500);
        }

    }//onCreate

    /**
     * Guarded so repeated permission results or Start taps set up location, camera and listeners
     * only once.
     */
    void RunAll()
    {
        if (runAllStarted) {
            return;
        }
        runAllStarted = true;

        Toast.makeText(this, "For best GPS accuracy, use Vision3D outdoors.", Toast.LENGTH_SHORT).show();

        //----- File package
        PackageDir = getCacheDir();
        if (PackageDir != null) {
            PackageDir.mkdirs();
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        //----------- Connect to interface
        bStart = findViewById( R.id.bStart );
        bStart.setEnabled(false);
        bStop = findViewById(R.id.bStop);
        bDeleteFiles = findViewById(R.id.bDeleteFiles);
        tDelayMs = findViewById(R.id.delayMs);
        tRandomizePercent = findViewById(R.id.randomizePercent);
        tStartDelaySeconds = findViewById(R.id.startDelaySeconds);
        countdownOverlay = findViewById(R.id.countdownOverlay);
        // Activity-private preferences written by onClick. The defaults are a 1000 ms gap, 0 %
        // jitter and a 5 s countdown.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        tDelayMs.setText(String.valueOf(prefs.getLong("photo_gap_ms", 1000)));
        tRandomizePercent.setText(String.valueOf(prefs.getFloat("gps_randomize_percent", 0.0f)));
        startDelaySeconds = prefs.getLong("start_delay_seconds", 5);
        tStartDelaySeconds.setText(String.valueOf(startDelaySeconds));
        Button pickFolderButton = findViewById( R.id.bPickFolder );
        pickFolderButton.setOnClickListener( v -> {
            folderPickerLauncher.launch(null);
        });

        // TextureView is the Camera2 preview surface.
        previewView = findViewById(R.id.previewView);
        cameraTexture = findViewById(R.id.cameraTexture);
        // The controller calls saveCamera2Jpeg with each JPEG, so photo files are produced only
        // through that method.
        camera2Controller = new Camera2CaptureController(this, cameraTexture, this::saveCamera2Jpeg);
        camera2Controller.start();


        // Raises the grid, controls and countdown above the camera preview.
        View grid = findViewById(R.id.Grid);
        grid.bringToFront();
        View controlPanel = findViewById(R.id.controlPanel);
        controlPanel.bringToFront();
        View countdownView = findViewById(R.id.countdownOverlay);
        countdownView.bringToFront();

        tLon=findViewById(R.id.Lon);
        tLat=findViewById(R.id.Lat);
        tAlt=findViewById(R.id.Alt);

        tOr0=findViewById(R.id.Or0);
        tOr1=findViewById(R.id.Or1);
        tOr2=findViewById(R.id.Or2);
        tRoll=findViewById(R.id.Roll);
        tPitch=findViewById(R.id.Pitch);
        tYaw=findViewById(R.id.Yaw);
        tMagDecl=findViewById(R.id.MagDecl);
        tCompassQuality=findViewById(R.id.CompassQuality);

        tXAcc=findViewById(R.id.XAcc);
        tYAcc=findViewById(R.id.YAcc);
        tZAcc=findViewById(R.id.ZAcc);
        tNImages=findViewById(R.id.NImages);


        //========================================================================================
        //--- Location settings check ------------------------------------
        //========================================================================================
        locationRequest =  new LocationRequest.Builder(200)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateDistanceMeters(0)
                .build();

        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();

        SettingsClient settingsClient =  LocationServices.getSettingsClient(MainActivity.this);
        // On success, updates start on the main looper. A resolvable failure shows the system
        // settings dialog, whose answer onActivityResult takes; any other failure starts no
        // updates, so declination is never computed and Start stays blocked.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        if (task.isSuccessful()) {
                            locationUpdatesStarted = true;
                            fusedLocationProviderClient
                                    .requestLocationUpdates(
                                            locationRequest,
                                            locationCallback,
                                            Looper.getMainLooper());
                            return;
                        }
                        if (task.getException() instanceof ResolvableApiException) {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) task.getException();
                            try {
                                resolvableApiException.startResolutionForResult(MainActivity.this,
                                        REQUEST_CHECK_CODE);
                            } catch (IntentSender.SendIntentException sendIntentException) {
                                throw new RuntimeException(sendIntentException);
                            }
                        }
                    }
                });


        //========================================================================================
        //--- Listeners for buttons -----------------------------------------------
        //========================================================================================
        bStart.setOnClickListener(this);
        bStop.setOnClickListener(this);
        bDeleteFiles.setOnClickListener(this);


        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        //=============================================================================
        //get some data about camera // Get Physical Size and Focal Length of the Sensor
        //=============================================================================
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // Get Primary Camera (Back Camera), falling back to the first listed camera
                CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                String[] cameraIds = cameraManager.getCameraIdList();
                // Starts from the first listed camera and switches to the first back-facing one
                // found.
                String PrimaryCameraId = cameraIds[0];
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        PrimaryCameraId = id;
                        break;
                    }
                }

                // Get the CameraCharacteristics object for the primary camera
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(PrimaryCameraId);


                SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                double SensorSizeH = sensorSize.getHeight();
                double SensorSizeW = sensorSize.getWidth();
                Rect sensorArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                double ActiveSensorSizeH = sensorArraySize.bottom - sensorArraySize.top;
                double ActiveSensorSizeW = sensorArraySize.right - sensorArraySize.left;
                // Physical size divided by active pixel count, e.g. 6.4 mm over 4000 px gives
                // 0.0016 mm per pixel.
                double PixSizeH = SensorSizeH / ActiveSensorSizeH;
                double PixSizeW = SensorSizeW / ActiveSensorSizeW;

                float[] availableFocalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                if (availableFocalLengths != null && availableFocalLengths.length > 0) {
                    // Typically, the first available focal length is the primary one
                    focalLengthMm  = availableFocalLengths[0];
                }

                // Averages both axes and converts millimetres to metres, e.g. 0.0016 mm becomes
                // 1.6e-6 m.
                PixSize = (PixSizeH + PixSizeW) / 2.0 / 1000.0; // set up in meters
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        }, getExecutor());
    }

    //----- Generate unique time stamp ----------------------------------------------
    private String getTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK);
        return sdf.format(new Date());
    }//private String getTimeStamp()

    File PackageDir;

    //----- Generate unique Log file name ----------------------------------------------
    private File getLogFile() {
        return new File(PackageDir.getPath() + File.separator + ProjectPrefix+"_Log.csv");
    }//private File getLogFile()

    //----- Generate unique Kml file name ----------------------------------------------
    private File getKmlFile() {
        return new File(PackageDir.getPath() + File.separator + ProjectPrefix+"_Log.kml");
    }

    /**
     * Creates a fresh timestamped CSV and KML pair in the chosen folder, writes their headers and
     * starts the periodic flush. It returns early when no folder is set or logs are already open.
     * Because onResume calls it and onPause closes the files, every resume starts a new pair.
     */
    private void openLogFiles() {
        if (selectedFolderUri == null || LogFlag) {
            return;
        }
        try {
            ProjectPrefix = getTimeStamp();
            DocumentFile folder = DocumentFile.fromTreeUri(this, selectedFolderUri);
            if (folder == null) {
                return;
            }
            DocumentFile logDoc = folder.createFile("text/csv", ProjectPrefix + "_Log.csv");
            DocumentFile kmlDoc = folder.createFile("application/vnd.google-earth.kml+xml", ProjectPrefix + "_Log.kml");
            if (logDoc == null || kmlDoc == null) {
                Log.e("Vision3D", "Unable to create log files in " + selectedFolderUri);
                Toast.makeText(this, "Unable to create log files in the selected folder", Toast.LENGTH_LONG).show();
                return;
            }
            // Both writers are buffered, so nothing reaches the document until a flush or close.
            LogWriter = new BufferedWriter(new OutputStreamWriter(getContentResolver().openOutputStream(logDoc.getUri())));
            KmlWriter = new BufferedWriter(new OutputStreamWriter(getContentResolver().openOutputStream(kmlDoc.getUri())));
            KmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n<Document>\r\n");
            // Add CSV header once so the log remains understandable when opened in spreadsheet tools.
            LogWriter.write("RecordType,TimeMillis,TimeFormatted,ValueCount,Value1,Value2,Value3,Value4,Value5,Value6\n");
            // Placemark numbering restarts with each new KML file.
            NGps = 0;
            LogFlag = true;
            // Removing before posting keeps only one flush chain alive.
            logFlushHandler.removeCallbacks(periodicLogFlush);
            logFlushHandler.postDelayed(periodicLogFlush, LOG_FLUSH_INTERVAL_MS);
        } catch (IOException | SecurityException e) {
            Log.e("Vision3D", "Unable to open log files", e);
            // Closes whatever was opened before the failure. closeLogFiles returns at once when
            // LogFlag was never set.
            closeLogFiles();
            Toast.makeText(this, "Unable to open log files in the selected folder", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the flush chain, then, under logLock, clears LogFlag, closes the CSV and writes the
     * KML closing tags before closing it. A second call, such as onStop after onPause, finds
     * LogFlag false and does nothing.
     */
    private void closeLogFiles() {
        logFlushHandler.removeCallbacks(periodicLogFlush);
        synchronized (logLock) {
            if (!LogFlag) {
                return;
            }
            LogFlag = false;
            try {
                if (LogWriter != null) {
                    LogWriter.close();
                }
                if (KmlWriter != null) {
                    // Finish the KML document before closing its writer.
                    KmlWriter.write("</Document>\r\n</kml>\r\n");
                    KmlWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the writers makes any later write fail fast rather than reach a closed
            // stream.
            LogWriter = null;
            KmlWriter = null;
        }
    }

    /**
     * Pushes buffered rows to the documents under logLock. It is a no-op once the logs are closed,
     * and a write error closes them.
     */
    private void flushLogFiles() {
        synchronized (logLock) {
            if (!LogFlag) {
                return;
            }
            try {
                if (LogWriter != null) {
                    LogWriter.flush();
                }
                if (KmlWriter != null) {
                    KmlWriter.flush();
                }
            } catch (IOException e) {
                logWriteFailed(e);
            }
        }
    }

    /**
     * A log document that can no longer be written (storage full, access revoked) ends logging;
     * the writers are closed on the main thread, which WriteKml writes from.
     */
    private void logWriteFailed(IOException e) {
        Log.e("Vision3D", "Unable to write the log files", e);
        runOnUiThread(this::closeLogFiles);
    }

    /**
     * Runs on captureExecutor and deletes .jpg, .jpeg, .csv and .kml files at the top of the
     * chosen folder, plus everything inside a "Processed" subfolder. The two files being logged to
     * are spared. UI changes go through runOnUiThread.
     */
    private void deleteStoredFiles() {
        Uri folderUri = selectedFolderUri;
        if (folderUri == null) {
            runOnUiThread(() -> bDeleteFiles.setEnabled(true));
            return;
        }
        DocumentFile folder = DocumentFile.fromTreeUri(this, folderUri);
        if (folder == null) {
            runOnUiThread(() -> {
                bDeleteFiles.setEnabled(true);
                Toast.makeText(this, "Unable to access the selected folder", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // Null when no logs were ever opened, in which case no name matches and nothing is spared.
        String currentLogName = ProjectPrefix == null ? null : ProjectPrefix + "_Log.csv";
        String currentKmlName = ProjectPrefix == null ? null : ProjectPrefix + "_Log.kml";
        int deleted = 0;
        for (DocumentFile file : folder.listFiles()) {
            // Inside "Processed" every file type is removed, not only the four extensions checked
            // below.
            if (file.isDirectory() && "Processed".equalsIgnoreCase(file.getName())) {
                deleted += deleteFolderContents(file, currentLogName, currentKmlName);
                continue;
            }
            if (!file.isFile() || file.getName() == null) {
                continue;
            }
            String name = file.getName();
            String lowerName = name.toLowerCase(Locale.US);
            boolean isStoredFile = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
                    || lowerName.endsWith(".csv") || lowerName.endsWith(".kml");
            boolean isCurrentLog = name.equals(currentLogName) || name.equals(currentKmlName);
            if (isStoredFile && !isCurrentLog && file.delete()) {
                deleted++;
            }
        }
        int count = deleted;
        runOnUiThread(() -> {
            bDeleteFiles.setEnabled(true);
            Toast.makeText(this, count + " stored file(s) deleted", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Recursive helper. It deletes every file except the current log names, removes subfolders
     * left empty, and returns how many files were deleted. The folder passed in is not itself
     * deleted.
     */
    private int deleteFolderContents(DocumentFile folder, String currentLogName, String currentKmlName) {
        int deleted = 0;
        for (DocumentFile file : folder.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                deleted += deleteFolderContents(file, currentLogName, currentKmlName);
                if (file.listFiles().length == 0) {
                    file.delete();
                }
            } else if (file.isFile() && (name == null || (!name.equals(currentLogName) && !name.equals(currentKmlName))) && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Appends one placemark per fix, named by NGps. KML coordinates are longitude, latitude,
     * altitude, e.g. "13.4,52.5,34.0". A write error closes the logs.
     */
    public void WriteKml( double nLatitude, double nLongitude, double nAltitude )
    {
        //-----------------------👇 Write records -----------------
        if(LogFlag) {
            try {
                KmlWriter.write("<Placemark>\r\n");
                KmlWriter.write("<name>"+NGps+"</name>\r\n");
                KmlWriter.write("<visibility>1</visibility>\r\n");
                KmlWriter.write("<Point>\r\n");
                KmlWriter.write("<extrude>1</extrude>\r\n");
                KmlWriter.write("<altitudeMode>clampToGround</altitudeMode>\r\n");
                KmlWriter.write("<coordinates>"+nLongitude+","+nLatitude+","+nAltitude+"</coordinates>\r\n");
                KmlWriter.write("</Point>\r\n");
                KmlWriter.write("</Placemark>\r\n");
                NGps=NGps+1;
            } catch (IOException ex)  { logWriteFailed(ex); }
        }//if(LogFlag)
    }//public void WriteKml

    /**
     * Appends one CSV row: tag, time in milliseconds, formatted time, value count, then that many
     * values. For example, a gyroscope event gives "GYROSCOPE,<t>,<dts>,3,x,y,z". ParList must
     * hold at least valueCount entries.
     */
    public void WriteLog( String TagName, double dTimeStamp, String dts, int valueCount, float[] ParList )
    {
        //-----------------------👇 Write records -----------------
        synchronized (logLock) {
            if(LogFlag) {
                try {
                    LogWriter.write(TagName);
                    LogWriter.write(",");
                    LogWriter.write(String.valueOf(dTimeStamp));
                    LogWriter.write(",");
                    LogWriter.write(dts);
                    LogWriter.write(",");
                    LogWriter.write(String.valueOf(valueCount));
                    for (int i = 0; i < valueCount; i++) {
                        LogWriter.write(",");
                        LogWriter.write(String.valueOf(ParList[i]));
                    }
                    LogWriter.write("\n");
                } catch (IOException ex)  { logWriteFailed(ex); }
            }//if(LogFlag)
        }
    }//public void WriteLog

    /**
     * Capture callbacks and the camera characteristics read both use the single capture thread.
     */
    private Executor getExecutor() {
        return captureExecutor;
    }

    /**
     * Binds a CameraX back-camera preview and a quality-first still capture to this activity's
     * lifecycle. The Camera2 interop callback records each exposure's sensor timestamp for
     * orientation matching.
     */
    private void startCameraX(ProcessCameraProvider cameraProvider) {
        cameraProvider.unbindAll();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageCapture.Builder captureBuilder = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        new Camera2Interop.Extender<>(captureBuilder).setSessionCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                if (timestamp != null) {
                    lastExposureSensorTimestampNanos = timestamp;
                }
            }
        });
        imageCapture = captureBuilder.build();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
    }

    /**
     * Decides from the grant flags that requestPermissions or the launcher callback already set,
     * not from grantResults. It starts RunAll; a denial is left to the launcher callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if(isCameraPermissionGranted && isLocFinePermissionGranted && isLocCoarsePermissionGranted) {
            RunAll(); // Permission granted - start
        }
    }

    /**
     * Refreshes the three grant flags from the system. When all are granted it goes straight to
     * RunAll. Otherwise it explains the purpose in a dialog and launches the request only for the
     * missing permissions, and Cancel re-enables Start for another try.
     */
    private void requestPermissions() {
        isCameraPermissionGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        isLocCoarsePermissionGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        isLocFinePermissionGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        List<String> requiredPermissions = new ArrayList<>();
        if (!isCameraPermissionGranted) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        }
        if (!isLocCoarsePermissionGranted) {
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!isLocFinePermissionGranted) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (requiredPermissions.isEmpty()) {
            if (isCameraPermissionGranted && isLocFinePermissionGranted && isLocCoarsePermissionGranted) {
                RunAll();
            } else {
                Toast.makeText(
                        this,
                        "Permissions not granted. Restart the app",
                        Toast.LENGTH_SHORT
                ).show();
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            return;
        }

        String[] requestedPermissions = requiredPermissions.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Camera and location access")
                .setMessage("Vision3D uses the camera to capture photos and your device location to add geographic information to those photos and the related logs. Location is used while the app is running and the data is saved with your selected files.")
                .setPositiveButton("Continue", (dialog, which) -> mPermissionResultLauncher.launch(requestedPermissions))
                .setNegativeButton("Cancel", (dialog, which) -> {
                    findViewById(R.id.bStart).setEnabled(true);
                    new AlertDialog.Builder(this)
                            .setTitle("Permissions needed")
                            .setMessage("Camera and location access are required to capture georeferenced photos. Tap Start to try again.")
                            .setPositiveButton("OK", null)
                            .show();
                })
                .show();
    }

    /**
     * The picker launches only from the dialog's positive button. Cancel re-enables the folder
     * button so the user can choose later.
     */
    private void showFolderSelectionPrompt() {
        new AlertDialog.Builder(this)
                .setTitle("Choose a storage folder")
                .setMessage("Vision3D needs a folder to save the photos you capture and the related metadata, CSV, and KML log files. The files are stored locally in the folder you select.")
                .setPositiveButton("Choose folder", (dialog, which) -> folderPickerLauncher.launch(null))
                .setNegativeButton("Cancel", (dialog, which) -> {
                    findViewById(R.id.bPickFolder).setEnabled(true);
                    Toast.makeText(this, "An output folder is required to save photos and metadata.", Toast.LENGTH_LONG).show();
                })
                .show();
    }

    /**
     * Shown at most once per activity instance, and never while the activity is finishing or
     * destroyed.
     */
    private void showOrientationSensorError() {
        if (orientationWarningShown || isFinishing() || isDestroyed()) {
            return;
        }
        orientationWarningShown = true;
        new AlertDialog.Builder(this)
                .setTitle("Rotation Vector unavailable")
                .setMessage("Vision3D requires Android's standard Rotation Vector sensor to calculate reliable roll, pitch, and yaw for Pix4D. This device does not report that sensor, so photo capture is disabled. Please use another device or uninstall this version.")
                .setPositiveButton("Open app settings", (dialog, which) -> {
                    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settings.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(settings);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Locks the settings, folder, delete and privacy controls while a session runs, so the capture
     * values and output folder cannot change mid-session.
     */
    private void setCollectionControlsEnabled(boolean enabled) {
        findViewById(R.id.bPickFolder).setEnabled(enabled);
        findViewById(R.id.bDeleteFiles).setEnabled(enabled);
        findViewById(R.id.delayMs).setEnabled(enabled);
        findViewById(R.id.randomizePercent).setEnabled(enabled);
        findViewById(R.id.startDelaySeconds).setEnabled(enabled);
        View privacy = findViewById(R.id.tv_privacy);
        if (privacy != null) {
            privacy.setEnabled(enabled);
        }
        View adPrivacy = findViewById(R.id.tv_ad_privacy);
        if (adPrivacy != null) {
            adPrivacy.setEnabled(enabled);
        }
    }


    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Not used
    }//onLocationChanged

    /**
     * Start validates prerequisites and inputs, saves them, and schedules a countdown and the
     * first capture. Stop cancels pending work and flushes the logs. Delete queues deletion on the
     * capture thread.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.bStart) {
            // Checked in order: orientation sensor, then folder, then declination. Each failure
            // returns before any state changes.
            if (!rotationVectorAvailable) {
                showOrientationSensorError();
                return;
            }
            if (selectedFolderUri == null) {
                Toast.makeText(this, "Please select an output folder before starting. Vision3D uses it to save your photos and metadata.", Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasMagDeclination) {
                new AlertDialog.Builder(this)
                        .setTitle("Waiting for GPS")
                        .setMessage("Vision3D is still calculating magnetic declination. Wait until a value appears, then tap Start again.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            try {
                // Negative or non-numeric values are rejected through the NumberFormatException
                // path. 0 chains captures with no extra wait.
                photoGapMs = Long.parseLong(tDelayMs.getText().toString().trim());
                if (photoGapMs < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                tDelayMs.setError("Enter 0 or a positive number");
                tDelayMs.requestFocus();
                return;
            }

            double parsedRandomizePercent;
            try {
                // Accepts a decimal from 0 to 100, e.g. "12.5".
                parsedRandomizePercent = Double.parseDouble(tRandomizePercent.getText().toString().trim());
                if (parsedRandomizePercent < 0 || parsedRandomizePercent > 100) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                tRandomizePercent.setError("Enter a value from 0 to 100");
                tRandomizePercent.requestFocus();
                return;
            }

            try {
                startDelaySeconds = Long.parseLong(tStartDelaySeconds.getText().toString().trim());
                if (startDelaySeconds < 0 || startDelaySeconds > 3600) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                tStartDelaySeconds.setError("Enter 0 to 3600 seconds");
                tStartDelaySeconds.requestFocus();
                return;
            }

            // Saved only after all three inputs pass, so an invalid entry never replaces a stored
            // value.
            getPreferences(MODE_PRIVATE).edit()
                    .putLong("photo_gap_ms", photoGapMs)
                    .putFloat("gps_randomize_percent", (float) parsedRandomizePercent)
                    .putLong("start_delay_seconds", startDelaySeconds)
                    .apply();
            gpsRandomizePercent = parsedRandomizePercent;

            NeedToStop = false;
            NImages = 0;
            tNImages.setText("0");
            hasLastImageLocation = false;
            bStart.setEnabled(false);
            setCollectionControlsEnabled(false);
            countdownOverlay.setText("");
            countdownOverlay.setVisibility(View.GONE);
            bStop.setEnabled(true);
            // Clears any earlier countdown before scheduling a new one.
            startDelayHandler.removeCallbacksAndMessages(null);
            // With 3 seconds, "3" shows at 0 ms, "2" at 1000 ms and "1" at 2000 ms, and the
            // capture runs at 3000 ms. With 0 there is no countdown and the capture is posted
            // immediately.
            for (long i = 0; i < startDelaySeconds; i++) {
                final long remaining = startDelaySeconds - i;
                startDelayHandler.postDelayed(() -> {
                    countdownOverlay.setText(String.valueOf(remaining));
                    countdownOverlay.setVisibility(View.VISIBLE);
                }, i * 1000);
            }
            // Re-checks NeedToStop, because Stop may arrive between posting and running.
            pendingStartRunnable = () -> {
                if (NeedToStop) {
                    return;
                }
                countdownOverlay.setVisibility(View.GONE);
                capturePhoto();
            };
            startDelayHandler.postDelayed(pendingStartRunnable, startDelaySeconds * 1000);


        }
        else if(view.getId() == R.id.bStop) {
            bStart.setEnabled(true);
            setCollectionControlsEnabled(true);
            bStop.setEnabled(false);
            NeedToStop=true;
            startDelayHandler.removeCallbacksAndMessages(null);
            pendingStartRunnable = null;
            countdownOverlay.setVisibility(View.GONE);
            captureHandler.removeCallbacksAndMessages(null);
            // Waits 250 ms, then queues the flush behind any in-flight save, so the final count
            // and IMAGE row are written before the toast.
            logFlushHandler.postDelayed(() -> captureExecutor.execute(() -> {
                flushLogFiles();
                runOnUiThread(() -> {
                    tNImages.setText(String.valueOf(NImages));
                    Toast.makeText(this, NImages+" photos taken!", Toast.LENGTH_LONG).show();
                });
            }), 250);
        }
        else if(view.getId() == R.id.bDeleteFiles) {
            bDeleteFiles.setEnabled(false);
            Toast.makeText(this, "Deleting stored files...", Toast.LENGTH_SHORT).show();
            captureExecutor.execute(this::deleteStoredFiles);
        }
    }//onClick

    //============================================= Write to log file --------------------------------------
    public void WriteLogText( String TagName, double dTimeStamp, String dts, String ParList )
    {
        synchronized (logLock) {
            if(LogFlag) {
                try {
                    LogWriter.write(TagName+","+dTimeStamp+","+dts+",1,\""+ParList.replace("\"", "\"\"")+"\"\n");
                } catch (IOException ex)  { logWriteFailed(ex); }
            }//if(LogFlag)
        }
    }//public void WriteLogText

    /**
     * CameraX variant of the save pipeline. It saves to a raw cache file, adds EXIF and XMP into a
     * second file, copies that into the chosen folder, logs an IMAGE row and chains the next
     * capture. A failure inside the save callback does not schedule another capture.
     */
    private void capturePhotoCameraX() {
        Ok2TakePhoto = false;
        String rawName = GenerateTimestamp();
        File photoFile = new File(PackageDir, rawName + "_raw.jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        // Cleared before each shot so a timestamp from the previous exposure cannot be used for
        // this one.
        lastExposureSensorTimestampNanos = 0L;
        imageCapture.takePicture(outputOptions, getExecutor(), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                try {
                    // Shifts wall-clock time by the exposure's age on the elapsedRealtime clock,
                    // e.g. an exposure 40 ms before now gives now minus 40 ms. With no timestamp,
                    // the save time is used.
                    long photoTimestamp = lastExposureSensorTimestampNanos > 0
                            ? System.currentTimeMillis() + (lastExposureSensorTimestampNanos - SystemClock.elapsedRealtimeNanos()) / 1_000_000L
                            : System.currentTimeMillis();
                    String fileTimestamp = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK).format(new Date(photoTimestamp));
                    double[] orientation = applyOrientationForExposure(lastExposureSensorTimestampNanos, photoTimestamp, fileTimestamp);
                    double[] imageLocation = locationForImage();

                    ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                    writePix4dExif(exif, imageLocation);

                    String xmp = CreateRollPitchYawXmp(orientation[0], orientation[1], orientation[2], orientation[3]);
                    File processedFile = new File(PackageDir, fileTimestamp + ".jpg");
                    OutputStream processedOut = new BufferedOutputStream(new FileOutputStream(processedFile));
                    new JpegXmpRewriter().updateXmpXml(new ByteSourceFile(photoFile), processedOut, xmp);
                    processedOut.close();

                    if (selectedFolderUri != null) {
                        try {
                            DocumentFile imageFile = DocumentFile.fromTreeUri(MainActivity.this, selectedFolderUri)
                                    .createFile("image/jpeg", fileTimestamp + ".jpg");
                            if (imageFile != null) {
                                try (OutputStream out = getContentResolver().openOutputStream(imageFile.getUri());
                                     InputStream input = new FileInputStream(processedFile)) {
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    while ((read = input.read(buffer)) > 0) {
                                        out.write(buffer, 0, read);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    photoFile.delete();
                    String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK).format(Long.valueOf(photoTimestamp));
                    WriteLogText("IMAGE", photoTimestamp, timeStamp, fileTimestamp + ".jpg");
                    NImages++;
                    scheduleNextCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Ok2TakePhoto = true;
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e("Vision3D.Camera", "Image capture failed: " + exception.getImageCaptureError(), exception);
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Error saving photo: " + exception.getMessage(), Toast.LENGTH_SHORT).show());
                scheduleNextCapture();
            }
        });
    }

    /**
     * True when both sensors needed by updateFallbackOrientation exist.
     */
    private boolean isFallbackOrientationAvailable() {
        return sm != null
                && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    /**
     * Derives orientation from accelerometer and magnetometer only when there is no rotation
     * vector sensor and both vectors have arrived. getRotationMatrix returns false for degenerate
     * input, and the previous angles then stay.
     */
    private void updateFallbackOrientation() {
        if (rotationVectorAvailable || !hasFallbackGravity || !hasFallbackMagneticField) {
            return;
        }

        float[] rotationMatrix = new float[9];
        if (SensorManager.getRotationMatrix(rotationMatrix, null, fallbackGravity, fallbackMagneticField)) {
            updatePix4dAngles(rotationMatrix);
            lastRotationMatrix = rotationMatrix;
            hasLastRotationMatrix = true;
        }
    }

    /**
     * Asks the controller for one still. The result arrives later in saveCamera2Jpeg, which chains
     * the next call.
     */
    private void capturePhoto() {
        Ok2TakePhoto = false;
        if (camera2Controller == null) {
            Ok2TakePhoto = true;
            return;
        }
        camera2Controller.requestCapture();
    }

    /**
     * Processes one Camera2 JPEG end to end. It rotates the pixels upright, picks the orientation
     * at the exposure time and offsets the position, stages raw and processed files in the cache,
     * and writes EXIF then XMP. It then copies the result into the chosen folder, logs an IMAGE
     * row and chains the next capture. Every failure path also chains the next capture, so one bad
     * frame does not end the session.
     */
    private void saveCamera2Jpeg(byte[] jpegBytes, long sensorTimestampNanos) {
        try {
            // Rotate here (not later with ExifInterface.rotate) so Pix4D receives upright pixels and Orientation=1.
            int rotation = camera2Controller == null ? 0 : camera2Controller.getJpegRotationDegrees();
            byte[] uprightJpeg = rotateJpegPixelsUpright(jpegBytes, rotation);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK);
            // The file name comes from the save time, while photoTimestamp below reflects the
            // exposure time. The two can differ by the capture-to-save delay.
            String fileTimestamp = sdf.format(new Date());
            long photoTimestamp = sensorTimestampNanos > 0
                    ? System.currentTimeMillis() + (sensorTimestampNanos - SystemClock.elapsedRealtimeNanos()) / 1_000_000L
                    : System.currentTimeMillis();
            double[] orientation = applyOrientationForExposure(sensorTimestampNanos, photoTimestamp, fileTimestamp);
            double[] imageLocation = locationForImage();

            // The output document is created before any processing, so an inaccessible folder
            // fails before temporary files are written.
            DocumentFile outputFolder = DocumentFile.fromTreeUri(this, selectedFolderUri);
            DocumentFile imageFile = outputFolder == null ? null : outputFolder.createFile("image/jpeg", fileTimestamp + ".jpg");
            if (imageFile == null) {
                throw new IOException("Unable to create image in selected folder");
            }

            File originalFile = new File(PackageDir, fileTimestamp + "_raw.jpg");
            File processedFile = new File(PackageDir, fileTimestamp + "_processed.jpg");
            try (FileOutputStream out = new FileOutputStream(originalFile)) {
                out.write(uprightJpeg);
            }

            ExifInterface exif = new ExifInterface(originalFile.getAbsolutePath());
            writePix4dExif(exif, imageLocation);

            String xmp = CreateRollPitchYawXmp(orientation[0], orientation[1], orientation[2], orientation[3]);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(processedFile))) {
                new JpegXmpRewriter().updateXmpXml(new ByteSourceFile(originalFile), out, xmp);
            }

            try (FileInputStream input = new FileInputStream(processedFile)) {
                // "wt" opens the new document for writing and truncates it.
                try (OutputStream out = getContentResolver().openOutputStream(imageFile.getUri(), "wt")) {
                    if (out == null) {
                        throw new IOException("Unable to open selected-folder output stream");
                    }
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }

            // Temporary files are removed only on success. The error path leaves them in the
            // cache.
            originalFile.delete();
            processedFile.delete();
            String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.UK).format(new Date(photoTimestamp));
            WriteLogText("IMAGE", photoTimestamp, timeStamp, fileTimestamp + ".jpg");
            NImages++;
            scheduleNextCapture();
        } catch (Exception e) {
            Log.e("Vision3D.Camera", "Camera2 JPEG save failed", e);
            runOnUiThread(() -> Toast.makeText(this, "Error saving photo: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            scheduleNextCapture();
        }
    }

    /**
     * Writes focal length, focal plane resolution in millimetres, normal orientation, fallback
     * make and model, and, when a fix exists, GPS position as degrees/minutes/seconds rationals
     * with N/S/E/W and above/below references. saveAttributes then rewrites the file.
     */
    private void writePix4dExif(ExifInterface exif, double[] imageLocation) throws IOException {
        // Keep Camera2 focal length in millimetres to match FocalPlaneXResolution units (pixels per millimetre).
        if (Double.isFinite(focalLengthMm) && focalLengthMm > 0) {
            // Three-decimal rational, e.g. 4.25 mm becomes "4250/1000".
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Double2Rational(focalLengthMm, 1000));
        }
        if (Double.isFinite(PixSize) && PixSize > 0) {
            exif.setAttribute(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT, "4");
            // Pixels per millimetre. For example, PixSize 1.6e-6 m gives 625 px/mm, written as
            // "625000/1000" with unit 4, which EXIF defines as millimetres.
            String resolution = Double2Rational((1.0 / PixSize) / 1000.0, 1000);
            exif.setAttribute(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION, resolution);
            exif.setAttribute(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION, resolution);
        }
        // The pixels were already rotated upright, so the tag must not ask viewers to rotate
        // again.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

        // Filled only when the JPEG carries no value, e.g. after re-encoding in
        // rotateJpegPixelsUpright.
        if (isBlank(exif.getAttribute(ExifInterface.TAG_MAKE))) {
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
        }
        if (isBlank(exif.getAttribute(ExifInterface.TAG_MODEL))) {
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
        }

        // Tests the raw Lat/Lon, not the jittered imageLocation, so images are left untagged only
        // while no fix has arrived.
        if (imageLocation != null && (Lat != 0 || Lon != 0)) {
            exif.setLatLong(imageLocation[0], imageLocation[1]);
            exif.setAltitude(imageLocation[2]);
            exif.setAttribute(ExifInterface.TAG_GPS_MAP_DATUM, "WGS-84");
            // Overwrites the rationals from setLatLong with finer seconds, denominator 100000.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, DD2Rational(imageLocation[0]));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, DD2Rational(imageLocation[1]));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, imageLocation[0] >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, imageLocation[1] >= 0 ? "E" : "W");
            // The rational holds the magnitude only. The ref tag carries the sign, "1" meaning
            // below sea level.
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Double2Rational(Math.abs(imageLocation[2]), 1000));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, imageLocation[2] < 0 ? "1" : "0");
        }
        exif.saveAttributes();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Runs on any thread and hops to the main thread to update the count and, unless stopped, post
     * the next capture after photoGapMs.
     */
    private void scheduleNextCapture() {
        Ok2TakePhoto = true;
        runOnUiThread(() -> {
            tNImages.setText(String.valueOf(NImages));
            if (!NeedToStop) {
                captureHandler.postDelayed(this::capturePhoto, photoGapMs);
            }
        });
    }

    /**
     * Builds the packet from the current field values rather than a per-image snapshot.
     */
    private String CreateRollPitchYawXmp() {
        return CreateRollPitchYawXmp(Or0, Or1, Or2, MagDecl);
    }

    /**
     * Returns the input unchanged for 0 degrees. Otherwise it decodes, rotates by the given angle,
     * and re-encodes at quality 95. The source bitmap is recycled only when createBitmap returned
     * a new one.
     */
    private byte[] rotateJpegPixelsUpright(byte[] jpegBytes, int rotationDegrees) throws IOException {
        if (rotationDegrees == 0) {
            return jpegBytes;
        }
        Bitmap source = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        if (source == null) {
            throw new IOException("Unable to decode captured JPEG");
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpegBytes.length);
        rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
        rotated.recycle();
        return out.toByteArray();
    }

    /**
     * Builds the XMP packet that carries roll, pitch, true yaw and the current GPS accuracies as
     * Camera: attributes. The IMU accuracies are fixed at 5.
     */
    private String CreateRollPitchYawXmp(double orientation0, double orientation1, double orientation2, double magneticDeclination) {
        // Adds declination and wraps into -180..180, e.g. magnetic 175 plus 10 gives 185, written
        // as -175.
        double yaw = orientation0 + magneticDeclination;
        while (yaw > 180) {
            yaw -= 360;
        }
        while (yaw < -180) {
            yaw += 360;
        }

        String roll = String.format(Locale.US, "%.6f", orientation1);
        String pitch = String.format(Locale.US, "%.6f", orientation2);
        String yawString = String.format(Locale.US, "%.6f", yaw);
        return "<?xpacket begin=\"\ufeff\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" +
                " <x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"XMP Core 6.0.0\">\n" +
                "  <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" +
                "   <rdf:Description\n" +
                "    rdf:about=\"\"\n" +
                "    xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"\n" +
                "    xmlns:Camera=\"Camera/\"\n" +
                "    Camera:GPSXYAccuracy=\"" + String.format(Locale.US, "%.2f", HAcc) + "\"\n" +
                "    Camera:GPSZAccuracy=\"" + String.format(Locale.US, "%.2f", VAcc) + "\"\n" +
                "    Camera:HorizCS=\"EPSG:4326\"\n" +
                "    Camera:VertCS=\"ellipsoidal\"\n" +
                "    Camera:Roll=\"" + roll + "\"\n" +
                "    Camera:Pitch=\"" + pitch + "\"\n" +
                "    Camera:Yaw=\"" + yawString + "\"\n" +
                "    Camera:IMURollAccuracy=\"5\"\n" +
                "    Camera:IMUPitchAccuracy=\"5\"\n" +
                "    Camera:IMUYawAccuracy=\"5\"/>\n" +
                "  </rdf:RDF>\n" +
                " </x:xmpmeta> \n" +
                "<?xpacket end=\"w\"?>";
    }


    /**
     * Rounds the magnitude to the given denominator, e.g. (4.25, 1000) gives "4250/1000". The sign
     * is dropped, so callers carry it separately.
     */
    private String Double2Rational(double Dval,int Precision)
    {
        int numerator = (int) (Math.abs(Dval)*Precision+0.5);
        return numerator+"/"+Precision;
    }//private String Double2Rational( double Dval, int Precision )

    //----- Convert decimal degrees to by Pix4D accepted format: 51/1,28/1,471200/100000 - degrees, minutes, seconds
    private String DD2Rational(double Dval)
    {
        int iDeg = (int) (Math.abs(Dval));
        double dLeftOver=60*(Math.abs(Dval)-iDeg);
        int iMin = (int) (dLeftOver);
        dLeftOver=60*(dLeftOver-iMin);
        int iSec = (int) (dLeftOver*100000.0+0.5);
        return iDeg+"/1,"+iMin+"/1,"+iSec+"/100000";
    }//private String DD2Rational(double Dval)

    /**
     * Uses a four-digit year with underscores. It names only the CameraX raw file.
     */
    private static String GenerateTimestamp() {
        String pattern = "yyyy_MM_dd_HH_mm_ss_SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(new Date());
    }



    /**
     * Fills CurrentLocation from the provider's cached fix when either location permission is
     * held. It does not touch Lat/Lon or the logs.
     */
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient
                    .getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful()) {
                                CurrentLocation = task.getResult();
                            } // if (task.isSuccessful())
                        }//public void onComplete(@NonNull Task<Location> task)
                    });
        }//if (ActivityCompat.checkSelfPermission
    }//private void getLastLocation


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive before RunAll binds the text views are dropped entirely, including
        // their CSV rows.
        if (tOr0 == null || tOr1 == null || tOr2 == null || tYaw == null || tRoll == null || tPitch == null) {
            return; // Prevents crash if sensor fires before UI is ready
        }
        //----- LOG ----------------
        long sensorTime = event.timestamp;
        long currentTime = System.currentTimeMillis();
        long realtime = SystemClock.elapsedRealtimeNanos();
        // Converts the event's elapsedRealtime nanoseconds to wall-clock milliseconds, e.g. an
        // event 5 ms old gives now minus 5.
        double dTimeStamp = currentTime + (sensorTime - realtime) / 1e6;

        String pattern = "yyyMMdd_HHmmss_SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.UK );
        String dts = simpleDateFormat.format( Double.valueOf(dTimeStamp));
        String TagName = sensorLogTag(event.sensor.getType());
        if (TagName != null) {
            int valueCount;
            // Uncalibrated sensors log up to six values (reading plus bias), rotation vectors up
            // to five, and all others up to three.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                    valueCount = Math.min(event.values.length, 6);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    valueCount = Math.min(event.values.length, 5);
                    break;
                default:
                    valueCount = Math.min(event.values.length, 3);
                    break;
            }
            WriteLog(TagName, dTimeStamp, dts, valueCount, event.values);
        }

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Only events with at least four components can be turned into a quaternion for the
            // history.
            if (event.values.length >= 4) {
                float[] quaternion = new float[4];
                SensorManager.getQuaternionFromVector(quaternion, event.values);
                synchronized (orientationHistoryLock) {
                    orientationHistory.addLast(new OrientationSnapshot(event.timestamp, quaternion));
                    while (orientationHistory.size() > MAX_ORIENTATION_SAMPLES) {
                        orientationHistory.removeFirst();
                    }
                }
            }

            // The current angles always follow the newest event, independent of any capture.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            updatePix4dAngles(rotationMatrix);
            lastRotationMatrix = rotationMatrix.clone();
            hasLastRotationMatrix = true;
        }

        // Any magnetometer event counts toward the declination precondition.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            B_Mag = true;
            if (!rotationVectorAvailable && event.values.length >= 3) {
                System.arraycopy(event.values, 0, fallbackMagneticField, 0, 3);
                hasFallbackMagneticField = true;
                updateFallbackOrientation();
            }
            if (!androidMagAccuracyKnown && event.values.length >= 3) {
                updateEstimatedCompassQuality(event.values[0], event.values[1], event.values[2]);
            }
        }

        // Accelerometer data matters here only for the fallback orientation.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !rotationVectorAvailable && event.values.length >= 3) {
            System.arraycopy(event.values, 0, fallbackGravity, 0, 3);
            hasFallbackGravity = true;
            updateFallbackOrientation();
        }

        //------------------ Orientation -----------
        if (Math.abs(dOr0 - Or0) > 1.0) {
            dOr0 = Or0;
            tOr0.setText(String.format("%.1f", Or0));
            double Yaw = Or0 + MagDecl;
            if (Yaw > 180) Yaw = Yaw - 360;
            if (Yaw < -180) Yaw = Yaw + 360;
            tYaw.setText(String.format("%.1f", Yaw));
        }

        if (Math.abs(dOr1 - Or1) > 1.0) {
            dOr1 = Or1;
            tOr1.setText(String.format("%.1f", Or1));
            tRoll.setText(String.format("%.1f", Or1));
        }

        if (Math.abs(dOr2 - Or2) > 1.0) {
            dOr2 = Or2;
            tOr2.setText(String.format("%.1f", Or2));
            tPitch.setText(String.format("%.1f", Or2));
        }

        }//public void onSensorChanged(SensorEvent event) {

    /**
     * Maps each logged sensor type to its CSV tag. Returns null for any other type, which
     * onSensorChanged uses to skip logging.
     */
    private static String sensorLogTag(int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                return "ACCELEROMETER";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return "ACCELEROMETER_UNCALIBRATED";
            case Sensor.TYPE_GYROSCOPE:
                return "GYROSCOPE";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return "GYROSCOPE_UNCALIBRATED";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "MAGNETIC_FIELD";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "MAGNETIC_FIELD_UNCALIBRATED";
            case Sensor.TYPE_GRAVITY:
                return "GRAVITY";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return "LINEAR_ACCELERATION";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "ROTATION_VECTOR";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return "GAME_ROTATION_VECTOR";
            case Sensor.TYPE_PRESSURE:
                return "PRESSURE";
            default:
                return null;
        }
    }

    /**
     * Converts a row-major rotation matrix to degrees through getOrientation. Azimuth becomes yaw
     * and roll is kept as is, while pitch is negated. Non-finite results leave the previous angles
     * untouched.
     */
    private void updatePix4dAngles(float[] rotationMatrix) {
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        double yaw = Math.toDegrees(orientation[0]);
        double pitch = -Math.toDegrees(orientation[1]);
        double roll = Math.toDegrees(orientation[2]);

        if (Double.isFinite(yaw) && Double.isFinite(pitch) && Double.isFinite(roll)) {
            yaw = normalizeAngle(yaw);
            roll = normalizeAngle(roll);
            pitch = normalizeAngle(pitch);
            Or0 = yaw;
            Or1 = roll;
            Or2 = pitch;
        }
    }

    /**
     * Returns the latest fix for the next image. When it exactly repeats the previous image's
     * fix and the accuracy is usable, the position is moved by gpsRandomizePercent of HAcc in
     * a random direction. It returns 0,0 untouched when there is no fix.
     */
    private double[] locationForImage() {
        double latitude = Lat;
        double longitude = Lon;
        double altitude = Alt;
        if (latitude == 0 && longitude == 0) {
            return new double[]{latitude, longitude, altitude};
        }

        if (hasLastImageLocation
                && Math.abs(latitude - lastImageLat) < 1e-9
                && Math.abs(longitude - lastImageLon) < 1e-9
                && HAcc > 0
                && Double.isFinite(HAcc)) {
            // For example, HAcc 4 m at 50 % gives a 2 m radius. A due-north offset of 2 m then
            // adds about 1.8e-5 degrees of latitude, using 6378137 m as Earth's radius.
            double jitterRadiusMeters = (gpsRandomizePercent / 100.0) * HAcc;
            double angle = gpsJitterRandom.nextDouble() * 2.0 * Math.PI;
            double northMeters = Math.cos(angle) * jitterRadiusMeters;
            double eastMeters = Math.sin(angle) * jitterRadiusMeters;
            // The fix itself stays the one that the next image is compared against.
            double jitteredLatitude = latitude + Math.toDegrees(northMeters / 6378137.0);
            return new double[]{jitteredLatitude, longitude + Math.toDegrees(eastMeters / (6378137.0 * Math.cos(Math.toRadians(jitteredLatitude)))), altitude};
        }

        lastImageLat = latitude;
        lastImageLon = longitude;
        hasLastImageLocation = true;
        return new double[]{latitude, longitude, altitude};
    }

    /**
     * Returns the vector of the sample closest in time, where index 0 is the time and 1..3 the
     * vector. Ties keep the earlier sample, and an empty list gives null.
     */
    private double[] nearestGravity(List<double[]> gravitySamples, long imageTime) {
        double[] best = null;
        long smallestDelta = Long.MAX_VALUE;
        for (double[] sample : gravitySamples) {
            // Pick the sample closest in time to the image
            long delta = Math.abs(((long) sample[0]) - imageTime);
            if (delta < smallestDelta) {
                smallestDelta = delta;
                best = new double[]{sample[1], sample[2], sample[3]};
            }
        }
        return best;
    }

    /**
     * Finds the last snapshot at or before the exposure and the first at or after it. It
     * interpolates between them with slerp and applies the result to the angle fields. With one
     * side missing the other is used alone, and with no history it falls back to
     * lastRotationMatrix.
     */
    private void applyOrientationForSensorTimestamp(long imageSensorTimestamp) {
        OrientationSnapshot before = null;
        OrientationSnapshot after = null;
        synchronized (orientationHistoryLock) {
            // The loop stops at the first sample at or after the timestamp. An exact match becomes
            // both before and after.
            for (OrientationSnapshot sample : orientationHistory) {
                if (sample.timeNanos <= imageSensorTimestamp) {
                    before = sample;
                }
                if (sample.timeNanos >= imageSensorTimestamp) {
                    after = sample;
                    break;
                }
            }
        }

        if (before == null) {
            before = after;
        }
        if (after == null) {
            after = before;
        }
        // Both ends are null only when the history is empty.
        if (before == null) {
            appliedOrientationBeforeNanos = 0;
            appliedOrientationAfterNanos = 0;
            appliedOrientationFraction = 0;
            appliedOrientationInterpolated = false;
            if (hasLastRotationMatrix) {
                updatePix4dAngles(lastRotationMatrix.clone());
            }
            return;
        }

        float[] quaternion;
        if (before == after || after.timeNanos == before.timeNanos) {
            appliedOrientationBeforeNanos = before.timeNanos;
            appliedOrientationAfterNanos = after.timeNanos;
            appliedOrientationFraction = 0;
            appliedOrientationInterpolated = false;
            quaternion = before.quaternion.clone();
        } else {
            // The position between the two samples, e.g. samples at 1000 and 1400 ns with an
            // exposure at 1100 ns give 0.25.
            float fraction = (float) ((double) (imageSensorTimestamp - before.timeNanos)
                    / (after.timeNanos - before.timeNanos));
            appliedOrientationBeforeNanos = before.timeNanos;
            appliedOrientationAfterNanos = after.timeNanos;
            appliedOrientationFraction = fraction;
            appliedOrientationInterpolated = true;
            quaternion = slerp(before.quaternion, after.quaternion, fraction);
        }
        updatePix4dAngles(matrixFromQuaternion(quaternion));
    }

    /**
     * Sets the angle fields for this exposure, by interpolation when a timestamp exists or from
     * the latest matrix otherwise. It returns yaw, roll, pitch and declination together, for the
     * XMP packet.
     */
    private double[] applyOrientationForExposure(long sensorTimestampNanos, long photoTimestamp, String timeStamp) {
        if (sensorTimestampNanos > 0) {
            applyOrientationForSensorTimestamp(sensorTimestampNanos);
        } else if (hasLastRotationMatrix) {
            appliedOrientationBeforeNanos = 0;
            appliedOrientationAfterNanos = 0;
            appliedOrientationFraction = 0;
            appliedOrientationInterpolated = false;
            updatePix4dAngles(lastRotationMatrix.clone());
        }

        return new double[]{Or0, Or1, Or2, MagDecl};
    }

    /**
     * Spherical interpolation of (w, x, y, z) quaternions. It negates the second one when the dot
     * product is negative so the shorter arc is used, and switches to normalized linear
     * interpolation when they are nearly equal, avoiding division by a tiny sine.
     */
    private static float[] slerp(float[] first, float[] second, float fraction) {
        float dot = first[0] * second[0] + first[1] * second[1] + first[2] * second[2] + first[3] * second[3];
        float[] secondCopy = second.clone();
        if (dot < 0) {
            dot = -dot;
            for (int i = 0; i < secondCopy.length; i++) {
                secondCopy[i] = -secondCopy[i];
            }
        }
        if (dot > 0.9995f) {
            float[] result = new float[4];
            for (int i = 0; i < result.length; i++) {
                result[i] = first[i] + (secondCopy[i] - first[i]) * fraction;
            }
            return normalizeQuaternion(result);
        }
        // Clamping keeps float rounding from passing acos a value just outside its domain.
        double angle = Math.acos(Math.max(-1f, Math.min(1f, dot)));
        float a = (float) (Math.sin((1f - fraction) * angle) / Math.sin(angle));
        float b = (float) (Math.sin(fraction * angle) / Math.sin(angle));
        return new float[]{
                first[0] * a + secondCopy[0] * b,
                first[1] * a + secondCopy[1] * b,
                first[2] * a + secondCopy[2] * b,
                first[3] * a + secondCopy[3] * b
        };
    }

    /**
     * Normalizes in place and returns the same array. A zero-length input yields the identity
     * quaternion.
     */
    private static float[] normalizeQuaternion(float[] quaternion) {
        float length = (float) Math.sqrt(quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1]
                + quaternion[2] * quaternion[2] + quaternion[3] * quaternion[3]);
        if (length == 0) {
            return new float[]{1, 0, 0, 0};
        }
        for (int i = 0; i < quaternion.length; i++) {
            quaternion[i] /= length;
        }
        return quaternion;
    }

    // Quaternion layout is (w, x, y, z), as returned by SensorManager.getQuaternionFromVector.
    private static float[] matrixFromQuaternion(float[] q) {
        float w = q[0];
        float rx = q[1];
        float ry = q[2];
        float rz = q[3];
        float xx = rx * rx;
        float yy = ry * ry;
        float zz = rz * rz;
        float xy = rx * ry;
        float xz = rx * rz;
        float yz = ry * rz;
        float wx = w * rx;
        float wy = w * ry;
        float wz = w * rz;
        return new float[]{
                1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy),
                2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx),
                2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy)
        };
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null || sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }

        //----- LOG ----------------
        long dTimeStamp = System.currentTimeMillis();
        String pattern = "yyyMMdd_HHmmss_SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.UK);
        String dts = simpleDateFormat.format(Long.valueOf(dTimeStamp));
        final float[] AccuracySingle={(float) accuracy};
        WriteLog("MAG_ACCURACY", dTimeStamp, dts, 1, AccuracySingle);
        androidMagAccuracyKnown = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW
                && accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        if (androidMagAccuracyKnown) {
            updateCompassQuality(accuracy);
        }
    }

    /**
     * Grades compass stability from recent field magnitudes by their coefficient of variation
     * (standard deviation over mean). The mean must also lie within 5 to 5000 microtesla.
     */
    private void updateEstimatedCompassQuality(float x, float y, float z) {
        float strength = (float) Math.sqrt(x * x + y * y + z * z);
        if (!Float.isFinite(strength)) {
            return;
        }

        synchronized (magneticStrengthHistory) {
            magneticStrengthHistory.addLast(strength);
            while (magneticStrengthHistory.size() > MAGNETIC_QUALITY_WINDOW) {
                magneticStrengthHistory.removeFirst();
            }

            // Fewer than 12 samples shows the calibrating text.
            if (magneticStrengthHistory.size() < 12) {
                tCompassQuality.setText(R.string.compass_quality_calibrating);
                return;
            }

            double sum = 0;
            for (float value : magneticStrengthHistory) {
                sum += value;
            }
            double mean = sum / magneticStrengthHistory.size();

            double variance = 0;
            for (float value : magneticStrengthHistory) {
                double delta = value - mean;
                variance += delta * delta;
            }
            double standardDeviation = Math.sqrt(variance / magneticStrengthHistory.size());
            double coefficientOfVariation = mean > 0 ? standardDeviation / mean : Double.POSITIVE_INFINITY;

            String qualityText;
            // For example, mean 50 with deviation 2 gives 0.04, which grades high. Up to 0.15 is
            // medium, up to 0.30 low, and anything above is unreliable.
            if (mean < 5 || mean > 5000) {
                qualityText = getString(R.string.compass_quality_unreliable);
            } else if (coefficientOfVariation <= 0.05) {
                qualityText = getString(R.string.compass_quality_high);
            } else if (coefficientOfVariation <= 0.15) {
                qualityText = getString(R.string.compass_quality_medium);
            } else if (coefficientOfVariation <= 0.30) {
                qualityText = getString(R.string.compass_quality_low);
            } else {
                qualityText = getString(R.string.compass_quality_unreliable);
            }

            tCompassQuality.setText(getString(R.string.compass_quality_estimated, qualityText));
        }
    }

    /**
     * Shows the platform's magnetometer grade. NO_CONTACT and unrecognized values show the unknown
     * text. It does nothing before RunAll binds the view.
     */
    private void updateCompassQuality(int accuracy) {
        if (tCompassQuality == null) {
            return;
        }

        final String qualityText;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                qualityText = getString(R.string.compass_quality_high);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                qualityText = getString(R.string.compass_quality_medium);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                qualityText = getString(R.string.compass_quality_low);
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                qualityText = getString(R.string.compass_quality_unreliable);
                break;
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
            default:
                qualityText = getString(R.string.compass_quality_unknown);
                break;
        }
        tCompassQuality.setText(qualityText);
    }

    /**
     * Refreshes consent status and shows the ad privacy link only when privacy options are
     * required. It shows the consent form when needed, and every outcome, including errors, ends
     * in loadAdsIfAllowed.
     */
    private void requestConsentAndLoadAds(TextView tvAdPrivacy) {
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        consentInformation.requestConsentInfoUpdate(this, params, () -> {
            boolean privacyRequired = consentInformation.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            tvAdPrivacy.setVisibility(privacyRequired ? View.VISIBLE : View.GONE);

            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                if (formError != null) {
                    Log.e("ADS", "Consent form failed: " + formError);
                }
                loadAdsIfAllowed();
            });
        }, requestError -> {
            Log.e("ADS", "Consent update failed: " + requestError);
            loadAdsIfAllowed();
        });
    }

    /**
     * Requests at most one banner load, and only when the consent library allows ads. The ad loads
     * after SDK initialization completes.
     */
    private void loadAdsIfAllowed() {
        if (adsRequested || consentInformation == null || !consentInformation.canRequestAds()) {
            Log.d("ADS", "Ads not requested; consent is not available");
            return;
        }
        adsRequested = true;
        MobileAds.initialize(this, initializationStatus -> {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        openLogFiles();
        if (locationUpdatesStarted) {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
        for (int sensorType : LOGGED_SENSOR_TYPES) {
            Sensor sensor = sm.getDefaultSensor(sensorType);
            if (sensor != null) {
                sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * The user turned location on in the dialog that the settings check showed: the updates it
     * held back start now.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_CODE && resultCode == RESULT_OK) {
            locationUpdatesStarted = true;
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        closeLogFiles();
        sm.unregisterListener(this);
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeLogFiles();
    }

    @Override
    protected void onDestroy() {
        captureHandler.removeCallbacksAndMessages(null);
        logFlushHandler.removeCallbacksAndMessages(null);
        if (camera2Controller != null) {
            camera2Controller.stop();
        }
        captureExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Wraps into -180..180, e.g. 190 becomes -170 and -200 becomes 160. Exactly ±180 is kept.
     */
    private static double normalizeAngle(double angle) {
        while (angle < -180) angle += 360;
        while (angle > 180) angle -= 360;
        return angle;
    }

}//public class MainActivity extends AppCompatActivity
