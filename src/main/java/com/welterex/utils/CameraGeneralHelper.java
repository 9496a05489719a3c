/*
 * Finds the front camera ids by facing and depth capability, and installs the stabiliser's
 * configuration from the assets into the app's files directory. Both finders go through
 * findFrontCamera, which scans the ids in list order and returns the first front-facing one whose
 * depth-output capability matches the flag, or null. checkEISConfigFiles copies only when the file
 * is absent, so after one successful copy later calls return at once.
 */
package com.welterex.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Finds the device's cameras and puts the stabiliser's configuration in place. */
public class CameraGeneralHelper {
    private static final String EIS_CONFIG_ASSET = "vstab/vstab_config.txt";

    private CameraGeneralHelper() {
    }

    /** The front time-of-flight camera: front-facing, with depth output. */
    @Nullable
    public static String findTofCamera(CameraManager cameraManager) {
        return findFrontCamera(cameraManager, true);
    }

    /** The front colour camera: front-facing, without depth output. */
    @Nullable
    public static String findFrontRgbCamera(CameraManager cameraManager) {
        return findFrontCamera(cameraManager, false);
    }

    @Nullable
    private static String findFrontCamera(CameraManager cameraManager, boolean depth) {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no LENS_FACING is skipped; if two front cameras have the
                // same depth capability, the one earlier in getCameraIdList wins.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && hasDepthOutput(characteristics) == depth) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            // An access failure in the middle of the scan gives null, just as no match does, so
            // callers cannot tell the two apart.
            return null;
        }
        return null;
    }

    private static boolean hasDepthOutput(CameraCharacteristics characteristics) {
        // A null capability list counts as having no depth output, so such a camera can match only
        // the colour search.
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where the stabiliser reads its configuration (the setting of its sessions). */
    public static File getEISConfigFile(Context context) {
        // The asset path is reused under the files directory, e.g. files/vstab/vstab_config.txt.
        return new File(context.getFilesDir(), EIS_CONFIG_ASSET);
    }

    /** Copies the stabiliser's configuration from the assets where it is read, unless it is there. */
    public static void checkEISConfigFiles(Context context) {
        File config = getEISConfigFile(context);
        // Only existence is checked, so a file already there is kept as it is, whatever the asset
        // now holds.
        if (config.exists()) {
            return;
        }
        // The vstab directory must exist before FileOutputStream can create the file inside it.
        config.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(EIS_CONFIG_ASSET); OutputStream out = new FileOutputStream(config)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Removing the partly written file makes the next call's exists() check fail, so the
            // copy is tried again rather than a truncated configuration being kept.
            config.delete();
            throw new IllegalStateException("Cannot install the stabiliser configuration", e);
        }
    }
}
