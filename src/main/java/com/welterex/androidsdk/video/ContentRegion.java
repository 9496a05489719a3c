package com.welterex.androidsdk.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Pair;

/** Region of interest within a padded frame. */
public class ContentRegion {

  private final int width;
  private final int height;
  private final Rect contentRect;

  /** Constructs a content region of interest for the given bounds. */
  public ContentRegion(int width, int height, Pair<Double, Double> normRoi) {
    this.width = width;
    this.height = height;
    // Rounded up, and the same margin is used on both sides. For example width 1000 with 0.125
    // gives rect 125..875, 750 wide. Margins of half or more leave an empty or inverted rect.
    final int left = (int) Math.ceil(normRoi.first * width);
    final int top = (int) Math.ceil(normRoi.second * height);

    contentRect = new Rect(left, top, width - left, height - top);
  }

  /** Extracts the content region from the given padded image. */
  public Bitmap getContentImage(Bitmap paddedImage) {
    // paddedImage must cover the rect, or createBitmap throws.
    return Bitmap.createBitmap(
        paddedImage,
        contentRect.left,
        contentRect.top,
        contentRect.width(),
        contentRect.height());
  }

  public int getHeight() {
    return height;
  }

  /** Pads with black pixels, filling in the region of interest area with the given image. */
  public Bitmap getPaddedImage(Bitmap contentImage) {
    Bitmap paddedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(paddedImage);

    canvas.drawColor(Color.BLACK);
    // The content is scaled to fill contentRect, whatever its own size.
    canvas.drawBitmap(contentImage, null, contentRect, null);

    return paddedImage;
  }

  /** Returns the region of interest used in this object. */
  public Rect getRoi() {
    return contentRect;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Returns true if and only if this is a region of interest area smaller than the full frame
   * area.
   */
  public boolean isRoiPresent() {
    // Only left and top are checked. Because the rect is symmetric, zero margins there mean the
    // full frame.
    return (contentRect.left != 0) || (contentRect.top != 0);
  }
}
