/*
 * Reads a raw resource into one String, appending '\n' after every line including the last, and
 * turns read failures into an unchecked RuntimeException.
 */
package com.welterex.androidsdk.video.mono;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

    public static String readTextFileFromRawResource(final Context context, final int resourceId) {
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;
        final StringBuilder body = new StringBuilder();

        // Closing the reader closes the resource stream under it.
        try (bufferedReader) {
            while((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // readLine strips \n, \r\n or \r, so "a\r\nb" comes back as "a\nb\n", and an empty
                // resource gives an empty string.
                body.append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return body.toString();
    }
}
