package com.dorrotec.Vision3D;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * The host's part: the camera's capture session, which, like Robolectric's, takes still captures
 * without answering them, but keeps the last one so that the camera can report it failed.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static Runnable failLast;

    @RealObject
    private CameraCaptureSession session;

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // With no callback to report to, the camera reports nothing.
        failLast = () -> {
            if (callback != null) {
                handler.post(() -> callback.onCaptureFailed(session, request,
                        new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 0, 0, null)));
            }
        };
        return 1;
    }

    /** The camera reports that the last still capture failed and no image was taken. */
    static void failLastStill() {
        failLast.run();
    }
}
