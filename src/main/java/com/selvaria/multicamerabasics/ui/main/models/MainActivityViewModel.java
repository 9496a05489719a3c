/*
 * Keeps the camera screen's state (capture mode, camera, recording, open menus) and applies each
 * change to both the portrait and the landscape layout, showing only the one that matches the
 * current rotation. A shutter press goes through captureMedia. For a photo, the camera fragment
 * fills a deferred thumbnail and byte array, which a background coroutine receives together with
 * this model. A video recording starts asynchronously and ends through stopRecording and
 * endRecording. extraOutput and intentSource decide whether a capture is saved as a gallery file
 * or handed back to the calling app. View changes that can come from camera or timer threads are
 * posted to the main thread.
 */
package com.selvaria.multicamerabasics.ui.main.models;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.multicamerabasics.R;
import com.selvaria.multicamerabasics.ui.main.BaseUILayout;
import com.selvaria.multicamerabasics.ui.main.IntentSource;
import com.selvaria.multicamerabasics.ui.main.LandscapeFrameView;
import com.selvaria.multicamerabasics.ui.main.MainActivity;
import com.selvaria.multicamerabasics.ui.main.PortraitFrameView;
import com.selvaria.multicamerabasics.ui.main.camera.LeiaCameraFragment;
import com.selvaria.multicamerabasics.ui.main.camera.MaxVideoFileSizeReachedListener;
import com.selvaria.multicamerabasics.util.BitmapUtilsKt;
import com.selvaria.multicamerabasics.util.FilenameUtilKt;
import com.selvaria.multicamerabasics.util.MediaFetchUtil;
import com.selvaria.multicamerabasics.util.OrientationManager;
import com.selvaria.multicamerabasics.util.SharedPreferenceUtilKt;
import com.selvaria.multicamerabasics.util.StorageUtil;
import com.selvaria.multicamerabasics.util.glide.GlideUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import timber.log.Timber;

/**
 * The camera screen's model: the capture mode and camera in use, and every control of the two
 * layouts (portrait and landscape, the one shown following the device's rotation). It runs
 * photo capture and saving, video recording, camera and preview switches, and answers the
 * capture intents of other apps.
 */
public class MainActivityViewModel implements MaxVideoFileSizeReachedListener {
    /**
     * Prefix of every Timber message this class logs.
     */
    public final String TAG = "LeiaCam";
    /** Photo files a capture intent gets back without EXTRA_OUTPUT: a small picture in "data". */
    private static final int RESULT_THUMBNAIL_SIZE = 320;
    /**
     * Milliseconds passed to switchCameraMode when the preview changes between 3D and 2D.
     */
    private static final long CAMERA_MODE_SWITCH_MS = 700;
    /**
     * How long, in milliseconds, showCaptureType keeps its label visible.
     */
    private static final long LABEL_MS = 2000;

    public final AudioManager mAudioManager;
    /**
     * resetUI enables the controls only while this is true.
     */
    public boolean mFirstFrameAvailable;
    /**
     * endRecording cancels this and sets it to null.
     */
    public Timer storageCheckTimer;
    /**
     * The countdown of startVoiceTimer; null while no countdown runs.
     */
    public Timer timer;

    private final MainActivity activity;
    private final LeiaCameraFragment leiaCameraFragment;
    /**
     * Treated as the caller's output Uri only when it is a Uri; any other value, null included,
     * means the capture goes to a file of the app's own.
     */
    private final Object extraOutput;
    private final IntentSource intentSource;
    private final PortraitFrameView portraitView;
    private final LandscapeFrameView landscapeView;
    /**
     * Posts work to the main thread: rotation changes, delayed hides and the failure dialog.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer mediaPlayer;
    private BaseUILayout currentUILayout;
    /**
     * The constructor replaces this default with the fragment's value.
     */
    private boolean usingRearCamera = true;
    private boolean photoEnabled = true;
    private boolean recording;
    private boolean thumbnailPressed;
    /**
     * True while the photo failure dialog is open; cleared when the user presses OK.
     */
    private boolean restartRequired;
    private boolean flashViewDisplayed;
    private boolean settingViewDisplayed;
    /**
     * Restored by setDefaultAudioValue; it stays 0 until setDefaultVolume is called.
     */
    private int defaultVolume;

    public MainActivityViewModel(MainActivity activity, LeiaCameraFragment leiaCameraFragment, OrientationManager orientationManager,
                                 Object extraOutput, IntentSource intentSource, PortraitFrameView portraitView,
                                 LandscapeFrameView landscapeView) {
        this.activity = activity;
        this.leiaCameraFragment = leiaCameraFragment;
        this.extraOutput = extraOutput;
        this.intentSource = intentSource;
        this.portraitView = portraitView;
        this.landscapeView = landscapeView;
        mAudioManager = activity.getSystemService(AudioManager.class);
        // MediaPlayer.create returns null if the notification sound cannot be prepared.
        mediaPlayer = MediaPlayer.create(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        usingRearCamera = leiaCameraFragment.getUsingRearCamera();
        // A layout is chosen before the listener is added, so currentUILayout is set from
        // construction on.
        followRotation(orientationManager.getRotation());
        // The new rotation arrives as degrees and is mapped back to a Rotation; the change is
        // posted so the views are touched only on the main thread.
        orientationManager.addOrientationChangeListener((oldRotation, newRotation) ->
                mainHandler.post(() -> followRotation(rotationOf(newRotation))));
        // Both layouts start with photo selected, matching photoEnabled's default of true.
        for (BaseUILayout layout : layouts()) {
            layout.capturePhoto.setSelected(true);
            layout.captureVideo.setSelected(false);
        }
    }

    private List<BaseUILayout> layouts() {
        return Arrays.asList(portraitView, landscapeView);
    }

    /**
     * Degrees that match no rotation, for example 45, fall back to LANDSCAPE.
     */
    private static OrientationManager.Rotation rotationOf(int degrees) {
        for (OrientationManager.Rotation rotation : OrientationManager.Rotation.values()) {
            if (rotation.toDegrees() == degrees) {
                return rotation;
            }
        }
        return OrientationManager.Rotation.LANDSCAPE;
    }

    /** Shows the layout of the rotation (portrait for upright and upside down) and tells both. */
    private void followRotation(OrientationManager.Rotation rotation) {
        // Any rotation other than PORTRAIT or REVERSE_PORTRAIT uses the landscape view.
        boolean portrait = rotation == OrientationManager.Rotation.PORTRAIT || rotation == OrientationManager.Rotation.REVERSE_PORTRAIT;
        BaseUILayout shown = portrait ? portraitView : landscapeView;
        for (BaseUILayout layout : layouts()) {
            layout.setCurrentOrientation(rotation);
            // Both layouts are given the rotation so the hidden one is already correct when it is
            // shown; GONE means the hidden layout takes no space.
            layout.setVisibility(layout == shown ? View.VISIBLE : View.GONE);
        }
        currentUILayout = shown;
    }

    public LeiaCameraFragment getLeiaCameraFragment() {
        return leiaCameraFragment;
    }

    public BaseUILayout getCurrentUILayout() {
        return currentUILayout;
    }

    public boolean getUsingRearCamera() {
        return usingRearCamera;
    }

    public void setUsingRearCamera(boolean usingRearCamera) {
        this.usingRearCamera = usingRearCamera;
    }

    public boolean isPhotoEnabled() {
        return photoEnabled;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Returns the same flag as isRecording.
     */
    public boolean checkIfRecording() {
        return recording;
    }

    public boolean isThumbnailPressed() {
        return thumbnailPressed;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    // ------------------------------------------------------------------ capture

    /** The shutter: a photo, or in video mode the start or the end of a recording. */
    public void captureMedia() {
        // In video mode the shutter toggles recording; the storage check happens inside
        // startVideoRecording.
        if (!photoEnabled) {
            if (recording) {
                stopRecording();
            } else {
                startVideoRecording();
            }
            return;
        }
        if (!isStorageSufficient()) {
            return;
        }
        // Controls are disabled before the capture so a second press cannot start another one;
        // normalSave and the failure dialog turn them back on.
        setPhotoCapturing(true);
        // The fragment completes this with the thumbnail bitmap; the null parent means no parent
        // Job.
        CompletableDeferred<Bitmap> thumbnail = CompletableDeferredKt.CompletableDeferred(null);
        // The rear camera path fills this holder later, through the callback; the front camera
        // returns its deferred at once. The coroutine receives the holder in both cases.
        Ref.ObjectRef<Deferred<byte[]>> photo = new Ref.ObjectRef<>();
        if (usingRearCamera) {
            leiaCameraFragment.takePictureUsingRearCameraAsync(thumbnail, new TakePictureCallback(photo));
        } else {
            photo.element = leiaCameraFragment.takePictureUsingFrontCameraAsync(thumbnail);
        }
        // Runs on the Default dispatcher in GlobalScope, off the main thread, so it is not tied to
        // the screen's lifetime.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getDefault(), CoroutineStart.DEFAULT,
                (scope, continuation) -> TakePictureWithThumbnailKt.takePictureWithThumbnail(this, thumbnail, photo, continuation));
    }

    /** While a photo is taken the controls are off and the thumbnail shows it loading. */
    private void setPhotoCapturing(boolean capturing) {
        leiaCameraFragment.setCapturing(capturing);
        enableUIButton(!capturing);
        for (BaseUILayout layout : layouts()) {
            layout.thumbnailLoadingAnimation.setVisibility(capturing ? View.VISIBLE : View.GONE);
        }
    }

    /** The rear camera with the 3D preview. */
    private boolean isThreeD() {
        // The front camera always counts as 2D, whatever preview mode is saved.
        return usingRearCamera && SharedPreferenceUtilKt.getPreviewMode(activity) == LeiaDisplayManager.BacklightMode.MODE_3D;
    }

    private void startVideoRecording() {
        if (!isStorageSufficient()) {
            return;
        }
        // Set before the asynchronous start so that another shutter press stops the recording
        // instead of starting a second one.
        recording = true;
        leiaCameraFragment.setCapturing(true);
        enableUIButton(false);
        // The caller's Uri, or null when there is none.
        Uri uri = extraOutput instanceof Uri ? (Uri) extraOutput : null;
        // 2 when isThreeD is true, otherwise 1; passed unchanged to the fragment.
        int type = isThreeD() ? 2 : 1;
        Ref.ObjectRef<Deferred<Unit>> started = new Ref.ObjectRef<>();
        for (BaseUILayout layout : layouts()) {
            // The timer views start counting before the recording has actually begun.
            layout.recordingTimeView.startTimer();
        }
        // The fragment's start call is made on the main thread; onStarted stands in for the
        // suspend call's continuation.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (scope, continuation) -> {
            kotlin.coroutines.Continuation<Deferred<Unit>> onStarted = new kotlin.coroutines.Continuation<Deferred<Unit>>() {
                // No Job: the launching coroutine ends right after the call, and the start goes on without it.
                @Override
                public kotlin.coroutines.CoroutineContext getContext() {
                    return Dispatchers.getMain();
                }

                @Override
                public void resumeWith(Object result) {
                    // On failure the error is logged and endRecording(null) undoes the recording
                    // state, so no result reaches a calling app.
                    if (result instanceof kotlin.Result.Failure) {
                        Timber.e(((kotlin.Result.Failure) result).exception, "%s - recording did not start", TAG);
                        mainHandler.post(() -> endRecording(null));
                        return;
                    }
                    // The success value is a Deferred that completes when recording really begins;
                    // awaitRecordingStart waits on it on the Default dispatcher.
                    started.element = (Deferred<Unit>) result;
                    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getDefault(), CoroutineStart.DEFAULT,
                            (s, c) -> AwaitRecordingStartKt.awaitRecordingStart(MainActivityViewModel.this, started, c));
                }
            };
            // A suspend call that finishes without suspending returns (or throws) its outcome here
            // instead of resuming onStarted.
            Object result;
            try {
                // A RuntimeException thrown before the call suspends is wrapped as a failure, so
                // it takes the same path as an asynchronous failure.
                result = leiaCameraFragment.startVideoRecording(uri, type, onStarted);
            } catch (RuntimeException e) {
                result = kotlin.ResultKt.createFailure(e);
            }
            // COROUTINE_SUSPENDED means the fragment will resume onStarted itself; resuming it
            // here as well would handle the outcome twice.
            if (result != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                onStarted.resumeWith(result);
            }
            return Unit.INSTANCE;
        });
    }

    /** Ends the recording: the file or the caller's Uri is kept, scanned and shown as the thumbnail. */
    public void stopRecording() {
        // Calls made while not recording do nothing.
        if (!recording) {
            return;
        }
        Uri result = null;
        try {
            if (extraOutput instanceof Uri) {
                // With a caller Uri the fragment hands back that Uri, and the last captured file
                // is left unchanged.
                result = leiaCameraFragment.stopVideoRecording();
            } else {
                File file = leiaCameraFragment.stopVideoRecordingAndReturnFile();
                SharedPreferenceUtilKt.setLastCapturedFile(activity, file);
                result = Uri.fromFile(file);
            }
        } catch (RuntimeException e) {
            // A failed stop is only logged; endRecording still runs with a null result, so the UI
            // is reset and no intent result is sent.
            Timber.e(e, "%s - recording could not be stopped", TAG);
        }
        endRecording(result);
    }

    private void endRecording(Uri result) {
        // Storage checks end together with the recording.
        if (storageCheckTimer != null) {
            storageCheckTimer.cancel();
            storageCheckTimer = null;
        }
        recording = false;
        leiaCameraFragment.setCapturing(false);
        for (BaseUILayout layout : layouts()) {
            layout.recordingTimeView.stopTimer();
        }
        enableUIButton(true);
        // The thumbnail comes from the newest media file, not from result.
        updateThumbnail(MediaFetchUtil.Companion.getLatestMediaFile(activity), activity);
        // Only a video capture intent with a non-null result gets an answer here.
        if (intentSource == IntentSource.VIDEO_SOURCE && result != null) {
            activity.returnResult(new Intent().setData(result));
        }
    }

    public void updateThumbnailOnCapturedPhoto(Bitmap thumbnail) {
        for (BaseUILayout layout : layouts()) {
            layout.previewImageView.setImageBitmap(thumbnail);
        }
    }

    /**
     * Writes the encoded photo to the caller's EXTRA_OUTPUT, or to a new file in DCIM/Camera that
     * is media-scanned; a capture intent then gets its result.
     */
    public void normalSave(byte[] photo) {
        File saved = null;
        try {
            if (extraOutput instanceof Uri) {
                // The stream is closed by try-with-resources; a failure is caught below.
                try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) extraOutput)) {
                    out.write(photo);
                }
            } else {
                saved = FilenameUtilKt.getImageFile(activity);
                try (OutputStream out = new FileOutputStream(saved)) {
                    out.write(photo);
                }
                MediaScannerConnection.scanFile(activity, new String[]{saved.getPath()}, null, null);
                SharedPreferenceUtilKt.setLastCapturedFile(activity, saved);
            }
        } catch (IOException | RuntimeException e) {
            // A failed save is only logged: the controls are still re-enabled and a capture intent
            // still gets its result.
            Timber.e(e, "%s - photo could not be saved", TAG);
        }
        setPhotoCapturing(false);
        if (intentSource == IntentSource.PHOTO_SOURCE) {
            if (extraOutput instanceof Uri) {
                // With EXTRA_OUTPUT the picture is already in the caller's Uri, so the result
                // carries no data.
                activity.returnResult(null);
            } else {
                // Without it, the photo is decoded with a size of 320 by 320 and returned under
                // the "data" extra.
                Bitmap small = BitmapUtilsKt.decodeWithSize(photo, RESULT_THUMBNAIL_SIZE, RESULT_THUMBNAIL_SIZE);
                activity.returnResult(new Intent().putExtra("data", small));
            }
        }
    }

    @Override
    public void onVideoFileReachedLimitSize() {
        // When the video file hits its size limit, the thumbnail is refreshed from the newest
        // media file.
        updateThumbnail(MediaFetchUtil.Companion.getLatestMediaFile(activity), activity);
    }

    public void displayPhotoFailureDialog() {
        // Posted so callers off the main thread can use it. The dialog cannot be cancelled, so
        // only OK clears restartRequired and resumes the camera.
        mainHandler.post(() -> {
            restartRequired = true;
            setPhotoCapturing(false);
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.photo_failure_title)
                    .setMessage(R.string.photo_failure_msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        restartRequired = false;
                        leiaCameraFragment.resumeCamera();
                    })
                    .show();
        });
    }

    /** Whether there is room for the current mode's capture; if not, a tooltip says so. */
    public boolean isStorageSufficient() {
        // The check matches the current mode; the tooltip is shown on the current layout, for its
        // orientation.
        boolean sufficient = photoEnabled ? StorageUtil.Companion.isStorageSufficientToTakePicture()
                : StorageUtil.Companion.isStorageSufficientToTakeVideo();
        if (!sufficient) {
            currentUILayout.tooltipManager.showUnSuffucientStorageToolTip(currentUILayout.getCurrentOrientation(),
                    photoEnabled ? R.string.storage_insufficient_photo : R.string.storage_insufficient_video);
        }
        return sufficient;
    }

    /** The newest media file as the thumbnail (videos through Glide), or none. */
    public void updateThumbnail(File file, android.content.Context context) {
        // Only names ending in .mp4, in any case, count as video; any other file is decoded as an
        // image.
        boolean video = file != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".mp4");
        Bitmap picture = null;
        if (file != null && !video) {
            try {
                // The whole file is read into memory, then decoded with a size of 320 by 320.
                picture = BitmapUtilsKt.decodeWithSize(java.nio.file.Files.readAllBytes(file.toPath()),
                        RESULT_THUMBNAIL_SIZE, RESULT_THUMBNAIL_SIZE);
            } catch (IOException e) {
                // unreadable: no thumbnail
            }
        }
        for (BaseUILayout layout : layouts()) {
            if (video) {
                GlideUtil.loadVideo(Uri.fromFile(file), layout.previewImageView, null);
            } else if (picture == null) {
                // No file, or a file that cannot be read, clears the thumbnail.
                layout.previewImageView.setImageDrawable(null);
            } else {
                layout.previewImageView.setImageBitmap(picture);
            }
        }
    }

    /** Opens the last capture in a viewer. */
    public void previewInLeiaPlayer() {
        // The saved last capture comes first; if it is unset or deleted, the newest media file is
        // used.
        File file = SharedPreferenceUtilKt.getLastCapturedFile(activity);
        if (file == null || !file.exists()) {
            file = MediaFetchUtil.Companion.getLatestMediaFile(activity);
        }
        if (file == null) {
            return;
        }
        // The authority is the package name plus ".provider"; FileProvider needs it to match the
        // provider the app declares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        // .mp4 files open as video/mp4 and every other file as image/jpeg.
        String type = file.getName().toLowerCase(Locale.ROOT).endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Set before the viewer starts; if no app can handle the intent, it is reset to false.
        thumbnailPressed = true;
        try {
            activity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            thumbnailPressed = false;
            Timber.w("%s - no viewer for %s", TAG, uri);
        }
    }

    // ------------------------------------------------------------------ modes

    public void setEnablePhoto(boolean photo) {
        setEnablePhoto(photo, false);
    }

    /** Photo or video mode; a tap of the user (userAction) also shows the mode's tooltip. */
    public void setEnablePhoto(boolean photo, boolean userAction) {
        // This only records the mode and updates the controls; the preview configuration changes
        // in updatePreview.
        photoEnabled = photo;
        leiaCameraFragment.onCaptureModeChange(photo);
        for (BaseUILayout layout : layouts()) {
            layout.capturePhoto.setSelected(photo);
            layout.captureVideo.setSelected(!photo);
            // The flash button shows the saved flash setting of the chosen mode.
            layout.settingView.UpdateSettingOnPhotoVideoSwitch(photo, usingRearCamera);
            if (photo) {
                layout.updateFlashButtonInPhotoMode(SharedPreferenceUtilKt.getPhotoFlashMode(activity));
            } else {
                layout.updateFlashButtonInVideoMode(SharedPreferenceUtilKt.getVideoFlashMode(activity));
            }
        }
    }

    /** After a mode change: the camera's preview settings and the mode's tooltip. */
    public void updatePreview() {
        leiaCameraFragment.updatePreviewConfiguration();
        boolean threeD = isThreeD();
        // For example, the front camera in photo mode gets the selfie photo tooltip whatever the
        // saved preview mode.
        if (photoEnabled) {
            if (!usingRearCamera) {
                currentUILayout.show2DSelfiePhotoTooltip();
            } else if (threeD) {
                currentUILayout.show3DPhotoTooltip();
            } else {
                currentUILayout.show2DPhotoTooltip();
            }
        } else if (!usingRearCamera) {
            currentUILayout.show2DSelfieVideoTooltip();
        } else if (threeD) {
            currentUILayout.show3DVideoTooltip();
        } else {
            currentUILayout.show2DVideoTooltip();
        }
    }

    /** Names the capture type (3D/2D photo or video) for a moment. */
    public void showCaptureType() {
        boolean threeD = isThreeD();
        int text = photoEnabled ? (threeD ? R.string._3d_capture_photo : R.string._2d_capture_photo)
                : (threeD ? R.string._3d_recording : R.string._2d_recording);
        // Keeping this layout lets the delayed hide reach the same label even if the rotation
        // changes within the 2 seconds.
        BaseUILayout layout = currentUILayout;
        layout.currentCaptureType.setText(text);
        layout.currentCaptureType.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(() -> layout.currentCaptureType.setVisibility(View.GONE), LABEL_MS);
    }

    /** The other camera: the fragment switches with a blur, the controls follow. */
    public void switchCamera() {
        // Tells the fragment a switch is under way; usingRearCamera flips only after the fragment
        // call.
        leiaCameraFragment.setCameraSwitch(true);
        if (usingRearCamera) {
            leiaCameraFragment.switchToFrontCamera();
        } else {
            leiaCameraFragment.switchToRearCamera();
        }
        usingRearCamera = !usingRearCamera;
        changeFlashButtonVisibility();
        for (BaseUILayout layout : layouts()) {
            layout.settingView.UpdateSettingOnPhotoVideoSwitch(photoEnabled, usingRearCamera);
        }
        // A tooltip is shown here only when switching to the front camera.
        if (!usingRearCamera) {
            currentUILayout.tooltipManager.hideTooltipOnFrontCamera();
            if (photoEnabled) {
                currentUILayout.show2DSelfiePhotoTooltip();
            } else {
                currentUILayout.show2DSelfieVideoTooltip();
            }
        }
    }

    /**
     * Rear 3D (true) or 2D preview; refused (false) on the front camera, while recording, or when
     * the preview is that already.
     */
    public boolean setRearCamera3DEnabled(boolean enabled) {
        LeiaDisplayManager.BacklightMode mode = enabled ? LeiaDisplayManager.BacklightMode.MODE_3D : LeiaDisplayManager.BacklightMode.MODE_2D;
        // For example, rear camera, not recording, saved mode MODE_2D and enabled true: the mode
        // differs, so the switch goes ahead.
        if (!usingRearCamera || recording || SharedPreferenceUtilKt.getPreviewMode(activity) == mode) {
            return false;
        }
        // The preference is saved first, so isThreeD and the fragment's mode switch both see the
        // new mode.
        SharedPreferenceUtilKt.setPreviewMode(activity, mode);
        leiaCameraFragment.switchCameraMode(CAMERA_MODE_SWITCH_MS);
        LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(activity);
        // With no display manager only the camera side changes.
        if (displayManager != null) {
            displayManager.requestBacklightMode(mode);
        }
        if (enabled) {
            currentUILayout.show3DSnackbarTooltip();
        } else {
            currentUILayout.show2DSnackbarTooltip();
        }
        return true;
    }

    // ------------------------------------------------------------------ controls

    /** Camera callbacks reach this on the camera thread: the views change on the main thread. */
    public void enableUIButton(boolean enabled) {
        activity.runOnUiThread(() -> {
            for (BaseUILayout layout : layouts()) {
                layout.captureImageButton.setEnabled(enabled);
                // The camera switch and the thumbnail stay disabled while recording, even when
                // enabled is true; recording is read when the runnable runs, not when it is
                // queued.
                layout.switchCamera.setEnabled(enabled && !recording);
                layout.previewImageView.setEnabled(enabled && !recording);
                layout.flashView.setFlashButtonClick(enabled);
            }
        });
    }

    /** The flash is for the rear camera only. */
    public void changeFlashButtonVisibility() {
        for (BaseUILayout layout : layouts()) {
            // On the front camera the flash button is GONE and its menu is closed.
            layout.setFlashButtonVisibility(usingRearCamera ? View.VISIBLE : View.GONE);
            if (!usingRearCamera) {
                layout.displayFlashView(false);
            }
        }
    }

    public void flashButtonClick() {
        currentUILayout.flashButtonClick();
    }

    public boolean isFlashViewDisplayed() {
        return flashViewDisplayed;
    }

    public void setFlashViewDisplayed(boolean displayed) {
        flashViewDisplayed = displayed;
    }

    public void toggleDisplaySetting() {
        // Only the current layout's setting view is toggled, but the flag is shared by both
        // layouts.
        boolean show = !settingViewDisplayed;
        currentUILayout.settingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            currentUILayout.settingView.updateSettingUI();
        }
        setSettingViewDisplayed(show);
    }

    public void setSettingViewDisplayed(boolean displayed) {
        settingViewDisplayed = displayed;
    }

    public void updateGridButton(boolean gridOn) {
        for (BaseUILayout layout : layouts()) {
            layout.gridShapeView.setVisibility(gridOn ? View.VISIBLE : View.GONE);
        }
    }

    public void setFocusViewVisibility(int visibility) {
        currentUILayout.focusView.setVisibility(visibility);
    }

    public void enableAutoFocus() {
        leiaCameraFragment.cancelManualFocus();
        leiaCameraFragment.hideFocusRectangle();
    }

    public void enableManualFocus() {
        leiaCameraFragment.showManualFocusRectangle();
    }

    public void hideFocusViewAfter5Seconds() {
        // Each call queues its own hide after 5000 ms; earlier ones are not cancelled.
        mainHandler.postDelayed(() -> setFocusViewVisibility(View.GONE), 5000);
    }

    /** The 3-2-1 countdown, then the shutter. */
    public void startVoiceTimer() {
        // Any running countdown is stopped first, so only one timer exists at a time.
        cancelDelayedPhotoCapture();
        timer = new Timer();
        // The task runs at once and then every 1000 ms, on the Timer's own thread.
        timer.scheduleAtFixedRate(new TakePhotoTimerTask(this), 0, 1000);
    }

    public void cancelDelayedPhotoCapture() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        for (BaseUILayout layout : layouts()) {
            layout.countdownView.setVisibility(View.GONE);
            layout.countDownTimer.setVisibility(View.GONE);
        }
    }

    /** After a later resume: menus and the countdown closed, controls as the preview allows. */
    public void resetUI() {
        for (BaseUILayout layout : layouts()) {
            layout.settingView.setVisibility(View.GONE);
            layout.displayFlashView(false);
            layout.focusView.setVisibility(View.GONE);
            layout.countdownView.setVisibility(View.GONE);
            layout.countDownTimer.setVisibility(View.GONE);
        }
        settingViewDisplayed = false;
        flashViewDisplayed = false;
        thumbnailPressed = false;
        // Controls are enabled only once a first preview frame is available.
        enableUIButton(mFirstFrameAvailable);
    }

    public void enableTooltipsIfNecessary() {
        currentUILayout.enableTooltipsIfNecessary();
    }

    public void setDefaultVolume(int volume) {
        defaultVolume = volume;
    }

    /** Puts the music volume back to what it was when the screen started. */
    public void setDefaultAudioValue() {
        // Flags of 0 change the volume without showing any volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defaultVolume, 0);
    }
}
