/*
 * Holds one ARGB_8888 bitmap allocated once at a fixed size, plus a timestamp that starts at zero;
 * callers draw into the same bitmap across frames.
 */
package com.welterex.androidsdk.video;

import android.graphics.Bitmap;
import android.util.Size;

public class Frame {

  private long timestamp = 0L;
  private final Bitmap bitmap;

  public Frame(Size dimen) {
    bitmap = Bitmap.createBitmap(dimen.getWidth(), dimen.getHeight(), Bitmap.Config.ARGB_8888);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
