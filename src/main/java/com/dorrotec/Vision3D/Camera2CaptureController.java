/*
 * Opens one camera (the first rear-facing lens, else the first listed) on its own handler thread,
 * streams a repeating preview into the TextureView and takes single JPEG stills through an
 * ImageReader on demand. start() defers until the view's surface exists, then picks sizes, builds
 * the reader, opens the device and, in onOpened, configures a session holding both the preview and
 * JPEG surfaces. requestCapture() raises the shared requested flag; the reader callback consumes
 * it once and hands the bytes to the Listener on a single-thread executor. stop() tears everything
 * down.
 */
package com.dorrotec.Vision3D;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Manages Camera2 preview and JPEG capture for the viewfinder flow. */
final class Camera2CaptureController {
	/**
	 * Called on imageExecutor's single thread with a copy of the JPEG bytes and the Image
	 * timestamp in nanoseconds, so calls never overlap.
	 */
	interface Listener {
		void onJpeg(byte[] bytes, long timestampNanos);
	}

	private final Activity activity;
	private final TextureView preview;
	private final Listener listener;
	/**
	 * One-shot capture flag shared by the caller of requestCapture and the reader callback; true
	 * means one capture is pending and its image has not been consumed yet.
	 */
	private final AtomicBoolean requested = new AtomicBoolean(false);
	private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();

	private HandlerThread thread;
	private Handler handler;
	private CameraDevice camera;
	private CameraCaptureSession session;
	private ImageReader reader;
	private Size previewSize;
	private int sensorOrientation;
	private int lensFacing;
	/**
	 * Written by the preview capture callback on the camera thread and read by hasPreviewFrame on
	 * the caller's thread, hence volatile; zero means no preview frame has completed yet.
	 */
	private volatile long lastPreviewFrameNanos;
	private volatile boolean previewFrameLogged;
	private boolean textureFrameLogged;
	/**
	 * Guarded by this controller. opening holds from openCamera until its callback; while it does,
	 * stop() leaves the camera thread running, and the callback closes the device and ends the
	 * thread once stopped is set.
	 */
	private boolean stopped;
	private boolean opening;

	Camera2CaptureController(Activity activity, TextureView preview, Listener listener) {
		this.activity = activity;
		this.preview = preview;
		this.listener = listener;
	}

	/**
	 * If the surface is not ready, the texture listener calls start() again from
	 * onSurfaceTextureAvailable, so the camera thread is created only once the surface exists.
	 */
	void start() {
		if (!preview.isAvailable()) {
			preview.setSurfaceTextureListener(textureListener);
			return;
		}
		startOnCameraThread();
	}

	private void startOnCameraThread() {
		thread = new HandlerThread("Vision3D-Camera2");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(() -> {
			try {
				CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
				String id = selectRearCamera(manager); // use a single camera ID for preview and capture
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				// A null sensor orientation falls back to 90, which getJpegRotationDegrees then
				// uses as if the device reported it.
				sensorOrientation = orientation != null ? orientation : 90; // clockwise sensor natural orientation
				lensFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_BACK;
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size jpegSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG));
				previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class)); // same camera, lower bandwidth preview
				configurePreviewTransform(preview.getWidth(), preview.getHeight());
				// maxImages is 2. Every acquired image is closed, either at once when dropped or
				// in the executor's finally block, so the reader does not run out of buffers.
				reader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
						ImageFormat.JPEG, 2);
				reader.setOnImageAvailableListener(r -> {
					// Only consume an image after capture() has been submitted by requestCapture().
					if (!requested.compareAndSet(true, false)) {
						Image dropped = r.acquireLatestImage(); // frees the reader slot if no capture was requested
						if (dropped != null) dropped.close();
						return;
					}
					Image image = r.acquireLatestImage(); // copy JPEG bytes outside the callback thread
					if (image == null) return;
					// Closing in finally frees the reader buffer even if the listener throws.
					imageExecutor.execute(() -> {
						try {
							listener.onJpeg(readBytes(image), image.getTimestamp());
						} finally {
							image.close();
						}
					});
				}, handler);
				// Without the permission the method returns after building the reader, camera
				// stays null, and requestCapture always returns early.
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) return;
				synchronized (Camera2CaptureController.this) {
					// stop() came first and has ended the thread, so nothing may open on it.
					if (stopped) {
						reader.close();
						return;
					}
					opening = true;
				}
				// All callbacks run on the camera handler. createSession needs the opened device,
				// so it is called from onOpened.
				manager.openCamera(id, new CameraDevice.StateCallback() {
					@Override public void onOpened(CameraDevice opened) { // wait for onOpened before session
						Log.d("Vision3D.Camera", "Camera opened: " + id);
						camera = opened;
						if (openSettled()) { // stop() came first
							opened.close();
							thread.quitSafely();
							return;
						}
						createSession();
					}
					// Clearing camera makes requestCapture reject new captures; session is left as
					// it is.
					@Override public void onDisconnected(CameraDevice opened) {
						Log.e("Vision3D.Camera", "Camera disconnected: " + id);
						opened.close();
						camera = null;
						if (openSettled()) thread.quitSafely();
					}
					@Override public void onError(CameraDevice opened, int error) {
						Log.e("Vision3D.Camera", "Camera error " + error + ": " + id);
						opened.close();
						camera = null;
						if (openSettled()) thread.quitSafely();
					}
				}, handler);
			} catch (Exception e) {
				Log.e("Vision3D.Camera", "Camera2 start failed", e);
				if (openSettled()) thread.quitSafely();
			}
		});
	}

	void requestCapture() {
		// The compareAndSet lets only one capture be pending. A second call returns before its
		// image is taken, because the flag is still true.
		if (camera == null || session == null || !requested.compareAndSet(false, true)) return;
		handler.post(() -> {
			try {
				CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				builder.addTarget(reader.getSurface()); // JPEG output surface
				// The JPEG arrives through the reader listener, which clears the flag; a capture
				// that ends without one clears it here.
				session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
					@Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure failure) {
						if (!failure.wasImageCaptured()) requested.set(false);
					}
					@Override public void onCaptureBufferLost(CameraCaptureSession s, CaptureRequest r, Surface target, long frameNumber) {
						requested.set(false);
					}
					@Override public void onCaptureSequenceAborted(CameraCaptureSession s, int sequenceId) {
						requested.set(false);
					}
				}, handler);
			} catch (Exception e) {
				// Clearing the flag on failure keeps later requestCapture calls from being
				// rejected.
				requested.set(false);
			}
		});
	}

	boolean hasPreviewFrame() {
		// Fails if no preview frame has completed within 2.5 s. Otherwise it samples an 8x8 bitmap
		// and averages R, G and B per pixel. An all-black frame gives max − min = 0 and returns
		// false; the spread must exceed 10.
		if (lastPreviewFrameNanos == 0 || System.nanoTime() - lastPreviewFrameNanos > 2_500_000_000L) return false;
		Bitmap sample = preview.getBitmap(8, 8); // tiny sample catches a black SurfaceTexture
		if (sample == null) return false;
		int min = 255;
		int max = 0;
		for (int y = 0; y < sample.getHeight(); y++) {
			for (int x = 0; x < sample.getWidth(); x++) {
				int pixel = sample.getPixel(x, y);
				int value = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		sample.recycle();
		return max - min > 10;
	}

	int getJpegRotationDegrees() {
		// getRotation() returns 0–3 quarter turns, so 1 becomes 90 degrees.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90; // screen-rotation aware camera mapping
		// Back lens, sensor 90, display 90: (90 − 90 + 360) % 360 = 0. Front lens, sensor 270,
		// display 90: (270 + 90) % 360 = 0. The +360 keeps the back-lens result non-negative.
		return lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? (sensorOrientation + rotation) % 360 : (sensorOrientation - rotation + 360) % 360;
	}

	int getSensorOrientationDegrees() { return sensorOrientation; }

	int getLensFacingValue() { return lensFacing; }

	private void createSession() {
		try {
			SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight()); // fixed preview buffer
			Surface previewSurface = new Surface(surfaceTexture); // viewfinder only; capture still goes to JPEG surface
			// Nulling session first makes requestCapture reject captures until onConfigured
			// publishes the new session.
			session = null;
			// The reader surface must be part of the session for requestCapture's still request to
			// target it, even though the repeating request only targets the preview.
			camera.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override public void onConfigured(CameraCaptureSession configured) {
					session = configured;
					Log.d("Vision3D.Camera", "Preview session configured: " + previewSize);
					try {
						CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						builder.addTarget(previewSurface);
						builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
						builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE); // continuous focus
						builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
						configured.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
							@Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
								// Each completed preview frame refreshes the timestamp that
								// hasPreviewFrame's 2.5 s check compares against.
								lastPreviewFrameNanos = System.nanoTime();
								if (!previewFrameLogged) {
									previewFrameLogged = true;
									Log.d("Vision3D.Camera", "Preview frame received");
								}
							}
						}, handler);
					} catch (Exception e) {
						Log.e("Vision3D.Camera", "Preview failed", e);
					}
				}
				@Override public void onConfigureFailed(CameraCaptureSession failed) {
					Log.e("Vision3D.Camera", "Preview session configuration failed: " + previewSize);
				}
			}, handler);
		} catch (Exception e) {
			Log.e("Vision3D.Camera", "Session failed", e);
		}
	}

	synchronized void stop() {
		stopped = true;
		// Resetting the flag before shutdownNow means any image that still arrives is dropped
		// rather than handed to the listener.
		requested.set(false);
		imageExecutor.shutdownNow();
		try {
			if (session != null) session.close();
			if (camera != null) camera.close();
			if (reader != null) reader.close();
		} catch (Exception ignored) {}
		// quitSafely runs after the closes, so pending handler work can still finish before the
		// looper stops. A pending open keeps the thread for its callback, which ends it.
		if (thread != null && !opening) thread.quitSafely();
	}

	/** Ends a pending open; true when stop() came first, so the caller ends the thread. */
	private synchronized boolean openSettled() {
		opening = false;
		return stopped;
	}

	private static byte[] readBytes(Image image) {
		// A JPEG Image has one plane holding the compressed bytes. remaining() sizes the copy to
		// exactly that data.
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private static Size chooseSize(Size[] options) {
		Size best = null;
		if (options != null) for (Size option : options) // largest JPEG resolution
			if (best == null || (long) option.getWidth() * option.getHeight()
					> (long) best.getWidth() * best.getHeight()) best = option;
		// Widths and heights are multiplied as long before comparing areas. An empty or null list
		// yields 1920x1080.
		return best != null ? best : new Size(1920, 1080); // fallback if the JPEG size list is empty
	}

	/**
	 * Both limits apply as given. From 3840x2160, 1920x1080 and 1280x720 it picks 1920x1080, and a
	 * portrait 1080x1920 is excluded because its height exceeds 1080. No match yields 1280x720.
	 */
	private static Size choosePreviewSize(Size[] options) {
		Size best = null;
		// Cap preview at FHD.
		if (options != null) for (Size option : options)
			if (option.getWidth() <= 1920 && option.getHeight() <= 1080 && (best == null
					|| (long) option.getWidth() * option.getHeight() > (long) best.getWidth() * best.getHeight()))
				best = option; // largest preview not exceeding FHD
		return best != null ? best : new Size(1280, 720);
	}

	private static String selectRearCamera(CameraManager manager) throws Exception {
		for (String id : manager.getCameraIdList()) {
			Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			// Prefer the first rear-facing lens, otherwise the first camera.
			if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
		}
		// An empty ID list throws here, and startOnCameraThread's catch logs the exception.
		return manager.getCameraIdList()[0];
	}

	private void configurePreviewTransform(int viewWidth, int viewHeight) {
		preview.setTransform(new Matrix());
	}

	private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			start();
		}
		@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			configurePreviewTransform(width, height);
		}
		@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			if (!textureFrameLogged) {
				textureFrameLogged = true;
				Log.d("Vision3D.Camera", "TextureView frame displayed");
			}
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
	};
}
