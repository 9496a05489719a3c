package com.welterex.androidsdk.video;

import android.util.Log;

import java.util.LinkedList;

public class FpsMeter {
  private final LinkedList<Long> timestamps = new LinkedList<>();
  private int frameCount;
  private String tag;
  private final Object lock = new Object();

  public FpsMeter(String tag) {
    this.tag = tag;
  }

  public void logFrame() {
    synchronized (lock) {
      // Trims to 20 before adding, so the window holds at most 21 timestamps.
      while (timestamps.size() > 20) {
        timestamps.remove();
      }
      timestamps.add(System.currentTimeMillis());
    }
    // Logs on the first call and on every 60th after it. frameCount is updated outside the lock.
    if (frameCount % 60 == 0) {
      Log.i("FpsMeter", "'" + tag + "' fps: " + computeFps());
    }
    frameCount++;
  }

  private float computeFps() {
    long duration;
    synchronized (lock) {
      if (timestamps.size() == 0) {
        return 0;
      }
      // With a single timestamp the duration is 0 and float division gives Infinity.
      duration = timestamps.getLast() - timestamps.getFirst();
      float seconds = (float) duration / 1000.0f;
      return ((float) timestamps.size() / seconds);
    }
  }
}
