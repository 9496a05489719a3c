/*
 * Preallocates a fixed ring of equally sized Frame objects for reuse in turn: get returns the
 * current frame, and advance steps to the next, wrapping to zero after the last.
 */
package com.welterex.androidsdk.video;

import android.util.Size;

public class CircularFrameBuffer {

  private final int capacity;
  private final Frame[] frames;
  private int currentIndex = 0;

  public CircularFrameBuffer(int capacity, Size dimens) {
    this.capacity = capacity;
    frames = new Frame[capacity];

    for (int i = 0; i < this.capacity; i++) {
      frames[i] = new Frame(dimens);
    }
  }

  public void advance() {
    currentIndex = (currentIndex + 1) % capacity;
  }

  public Frame get() {
    return frames[currentIndex];
  }
}
