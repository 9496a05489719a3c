// Stand-in for the device's eye-tracking service client (a device service, not to be had here).
// It hands out the ToF module's calibration file as the service does, written before it returns.
package com.selvaria.eyetrackingservice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EyeTrackingServiceManager {
    private static EyeTrackingServiceManager instance;

    public static synchronized EyeTrackingServiceManager getManagerInstance(Context context) {
        if (instance == null) {
            instance = new EyeTrackingServiceManager();
        }
        return instance;
    }

    /** Writes opnous_tof_flash.bin, the module's depth offset in millimetres, into directory. */
    public boolean getCaliFile(String directory) {
        File file = new File(directory, "opnous_tof_flash.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("OPNOUS-TOF\noffset_mm=12\n".getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
