// Stand-in for the ShotWatch screenshot detector library (not served by a registry here). It
// watches the media store for new images and reports those whose path or name says screenshot.
package com.abangfadli.shotwatch;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

public class ShotWatch {
    public interface Listener {
        void onScreenShotTaken(ScreenshotData screenshotData);
    }

    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};

    private final ContentResolver contentResolver;
    private final Listener listener;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ScreenshotData data = newestImage();
            if (data != null && data.getPath().toLowerCase(Locale.ROOT).contains("screenshot")) {
                listener.onScreenShotTaken(data);
            }
        }
    };

    public ShotWatch(ContentResolver contentResolver, Listener listener) {
        this.contentResolver = contentResolver;
        this.listener = listener;
    }

    public void register() {
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        contentResolver.unregisterContentObserver(observer);
    }

    private ScreenshotData newestImage() {
        try (Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new ScreenshotData(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        }
    }
}
