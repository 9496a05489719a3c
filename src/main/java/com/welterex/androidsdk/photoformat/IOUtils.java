package com.welterex.androidsdk.photoformat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class IOUtils {
    private IOUtils() {
    }

    /** Reads the whole stream, or returns null when it holds more than maxBytes. */
    static byte[] readBytes(InputStream is, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (out.size() > maxBytes) {
                return null;
            }
        }
        return out.toByteArray();
    }
}
