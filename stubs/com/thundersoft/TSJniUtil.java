// Stand-in for the ToF sensor's depth engine (a vendor JNI library, not to be had here). It reads
// each raw frame as 12-bit distance codes, two pixels in three bytes, rows at the given stride:
// the code is the distance in millimetres less the module's calibrated offset. IR brightness
// falls with the square of the distance. Register blocks (exposure, frame length) use the format
// CamRegisterPatcher reads: a little-endian 16-bit count, then (16-bit address, 16-bit value)
// pairs. Depth and IR buffers use the raw layout.
package com.thundersoft;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TSJniUtil {
    public static final int REG_EXPOSURE = 0x3012;
    public static final int REG_FRAME_LENGTH = 0x300A;
    private static final int LINE_TIME_US = 25;

    private static int width;
    private static int height;
    private static int rowStride;
    private static int offsetMm;
    private static int horizontalFov = 70;
    private static int verticalFov = 50;
    private static boolean depthCorrect;
    private static int temperatureOffsetMm;
    private static int exposureUs = 400;
    private static int frameRate = 30;
    private static boolean aeDue;
    private static boolean blank;
    private static int[] depthMm = new int[0];

    public static synchronized int opnousTofInit(int w, int h, int stride, float pixelStride, String calibrationPath) {
        width = w;
        height = h;
        rowStride = stride;
        depthMm = new int[w * h];
        try {
            String calibration = new String(Files.readAllBytes(Paths.get(calibrationPath)), StandardCharsets.US_ASCII);
            offsetMm = Integer.parseInt(calibration.replaceAll("(?s).*offset_mm=(-?\\d+).*", "$1"));
            return 0;
        } catch (IOException | NumberFormatException e) {
            offsetMm = 0;
            return -1;
        }
    }

    public static synchronized void opnousTofSetHorizontalFov(int degrees) {
        horizontalFov = degrees;
    }

    public static synchronized void opnousTofSetVerticalFov(int degrees) {
        verticalFov = degrees;
    }

    public static synchronized void opnousTofSetDepthCorrectOn(int on) {
        depthCorrect = on != 0;
    }

    public static synchronized void opnousTofGetRegSettings(ByteBuffer out) {
        writeBlock(out, new int[]{REG_EXPOSURE, exposureUs / LINE_TIME_US, REG_FRAME_LENGTH, 1_000_000 / frameRate / LINE_TIME_US});
    }

    public static synchronized void opnousTofSetFrameRate(int fps, ByteBuffer out) {
        frameRate = fps;
        writeBlock(out, new int[]{REG_FRAME_LENGTH, 1_000_000 / fps / LINE_TIME_US});
    }

    /** The sensor's temperature compensation: (high, low) bytes of a signed offset in millimetres. */
    public static synchronized void opnousTofSetTempOffset(int high, int low) {
        temperatureOffsetMm = (short) ((high << 8) | (low & 0xff));
    }

    /** Decodes one raw frame; 0 when it could be read. */
    public static synchronized int opnousTofProccess(ByteBuffer raw) {
        if (raw.capacity() < rowStride * height) {
            return -1;
        }
        long irSum = 0;
        blank = true;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int code = unpack(raw, x, y);
                blank &= code == 0;
                int mm = code == 0 ? 0 : code + offsetMm + (depthCorrect ? temperatureOffsetMm : 0);
                depthMm[y * width + x] = mm;
                irSum += ir(mm);
            }
        }
        int meanIr = (int) (irSum / (width * height));
        // auto exposure keeps the mean IR in the middle of the range
        if (meanIr < 60 || meanIr > 190) {
            exposureUs = Math.max(50, Math.min(2000, exposureUs * 128 / Math.max(1, meanIr)));
            aeDue = true;
        }
        return 0;
    }

    /** 0 and an exposure block when auto exposure has a change due. */
    public static synchronized int opnousTofGetAeData(ByteBuffer out) {
        if (!aeDue) {
            return -1;
        }
        aeDue = false;
        writeBlock(out, new int[]{REG_EXPOSURE, exposureUs / LINE_TIME_US});
        return 0;
    }

    /** 0 for a good frame; 1 when the sensor sent an empty frame and must be restarted. */
    public static synchronized int opnousTofGetTofStartStatus() {
        return blank ? 1 : 0;
    }

    /** The depth of the last frame into buffer and as grey (near bright, 0 none) into bitmap. */
    public static synchronized void opnousTofGetDepthBitmap(ByteBuffer depth, Bitmap out, int mode) {
        opnousTofGetDepthBuffer(depth);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int mm = depthMm[i];
            int grey = mm == 0 ? 0 : Math.max(1, 255 - mm * 255 / 4096);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static synchronized void opnousTofGetDepthBuffer(ByteBuffer out) {
        pack(out, depthMm);
    }

    /** The IR brightness of the last frame (0 to 255) into buffer, in the raw layout. */
    public static synchronized void opnousTofGetIRBuffer(ByteBuffer out) {
        int[] ir = new int[depthMm.length];
        for (int i = 0; i < ir.length; i++) {
            ir[i] = ir(depthMm[i]);
        }
        pack(out, ir);
    }

    public static synchronized void opnousTofGetIRBitmap(Bitmap out) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = ir(depthMm[i]);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The depth in millimetres at (x, y) of a depth buffer. */
    public static synchronized int opnousTofGetCroodDepthValue(ByteBuffer depth, int x, int y) {
        return unpack(depth, x, y);
    }

    /** Byte 0, then the 3x3 camera matrix as little-endian floats, from the fields of view. */
    public static synchronized void opnousTofGetCamParams(ByteBuffer out) {
        float fx = (float) (width / 2.0 / Math.tan(Math.toRadians(horizontalFov / 2.0)));
        float fy = (float) (height / 2.0 / Math.tan(Math.toRadians(verticalFov / 2.0)));
        ByteBuffer params = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        params.put(0, (byte) 0);
        float[] matrix = {fx, 0, width / 2f, 0, fy, height / 2f, 0, 0, 1};
        for (int i = 0; i < 9; i++) {
            params.putFloat(1 + 4 * i, matrix[i]);
        }
    }

    public static synchronized void opnousTofTerm() {
        depthMm = new int[0];
        width = 0;
        height = 0;
    }

    private static int ir(int mm) {
        return mm == 0 ? 0 : (int) Math.min(255, 255.0 * 250_000 / ((double) mm * mm) * exposureUs / 400);
    }

    private static int unpack(ByteBuffer buffer, int x, int y) {
        int at = y * rowStride + x / 2 * 3;
        int b0 = buffer.get(at) & 0xff;
        int b1 = buffer.get(at + 1) & 0xff;
        int b2 = buffer.get(at + 2) & 0xff;
        return x % 2 == 0 ? b0 | (b1 & 0x0f) << 8 : (b1 >> 4) | b2 << 4;
    }

    private static void pack(ByteBuffer out, int[] values) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 2) {
                int a = Math.min(4095, values[y * width + x]);
                int b = x + 1 < width ? Math.min(4095, values[y * width + x + 1]) : 0;
                int at = y * rowStride + x / 2 * 3;
                out.put(at, (byte) a);
                out.put(at + 1, (byte) ((a >> 8) | (b << 4)));
                out.put(at + 2, (byte) (b >> 4));
            }
        }
    }

    private static void writeBlock(ByteBuffer out, int[] pairs) {
        ByteBuffer block = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        block.putShort(0, (short) (pairs.length / 2));
        for (int i = 0; i < pairs.length; i++) {
            block.putShort(2 + 2 * i, (short) pairs[i]);
        }
    }
}
