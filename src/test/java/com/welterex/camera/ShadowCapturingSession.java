package com.welterex.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.mockito.Mockito;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Robolectric's camera sessions drop single captures. On this test device a session keeps each one,
 * and the test completes it with the result the camera gives, or with null when the capture fails.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCapturingSession extends ShadowCameraCaptureSessionImpl {
    public static final List<Consumer<TotalCaptureResult>> pending = new CopyOnWriteArrayList<>();

    @RealObject private CameraCaptureSession session;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        pending.add(result -> handler.post(() -> {
            if (result == null) {
                callback.onCaptureFailed(session, request, Mockito.mock(CaptureFailure.class));
            } else {
                callback.onCaptureCompleted(session, request, result);
            }
        }));
        return 1;
    }
}
