/*
 * A Glide bitmap transformation that keeps the left half of a side-by-side image and ignores the
 * requested output size. It identifies itself to Glide's caches by a fixed string, so all
 * instances count as the same transformation.
 */
package com.selvaria.multicamerabasics.util.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Transformation that crops out the right side of a side-by-side image.
 * It ignores the source size
 */
class CropSbsTransformation extends BitmapTransformation
{
  private static final String ID = "com.selvaria.multicamerabasics.util.glide.CropSbsTransformation";
  private static final byte[] ID_BYTES = CropSbsTransformation.class.getName().getBytes(Charset.forName("UTF-8"));

  @Override
  protected Bitmap transform(BitmapPool pool,
                             Bitmap toTransform,
                             int outWidth,
                             int outHeight)
  {
      // Width is halved with integer division: a 3840×1080 frame gives 1920×1080, and an odd width
      // of 1001 gives 500.
      return Bitmap.createBitmap(toTransform,0,0,toTransform.getWidth()/2,toTransform.getHeight());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CropSbsTransformation;
  }

  @Override
  public int hashCode() {
    return ID.hashCode();
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest)
  {
    messageDigest.update(ID_BYTES);
  }
}
