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
    final int frame;
    synchronized (lock) {
      // Trims to 20 before adding, so the window holds at most 21 timestamps.
      while (timestamps.size() > 20) {
        timestamps.remove();
      }
      timestamps.add(System.currentTimeMillis());
      frame = frameCount++;
    }
    // Logs on the first call and on every 60th after it.
    if (frame % 60 == 0) {
      Log.i("FpsMeter", "'" + tag + "' fps: " + computeFps());
    }
  }

  private float computeFps() {
    long duration;
    synchronized (lock) {
      // A rate needs at least one interval between two timestamps.
      if (timestamps.size() < 2) {
        return 0;
      }
      duration = timestamps.getLast() - timestamps.getFirst();
      float seconds = (float) duration / 1000.0f;
      // n timestamps span n - 1 frame intervals.
      return ((float) (timestamps.size() - 1) / seconds);
    }
  }
}
