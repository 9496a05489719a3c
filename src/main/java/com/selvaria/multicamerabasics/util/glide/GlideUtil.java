/*
 * Loads a thumbnail for a media URI into an ImageView through Glide. It crops to the left half,
 * center-crops to the view and rounds the corners, with a cross-fade and a caller-supplied
 * listener.
 */
package com.selvaria.multicamerabasics.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class GlideUtil
{
  /**
   * Corner radius passed to RoundedCorners, in pixels.
   */
  static private int roundedCornersRadius = 8;

  private GlideUtil() {}

  public static void loadVideo(final Uri uri,
                               ImageView into,
                               final RequestListener<Drawable> listener)
  {
    // A null URI throws here, before any Glide work starts.
    Objects.requireNonNull(uri);

    List<Transformation<Bitmap>> transforms = new ArrayList<>();

    Context context = into.getContext();
    // With no context the load is skipped after a log line, and the listener is never called.
    if (context == null) {
        Timber.i("context is null");
        return;
    }

    RequestBuilder<Drawable> request = Glide.with(context)
                                            .load(uri);

    RequestOptions requestOptions = new RequestOptions();

    // Transform order matters: the half crop runs first, CenterCrop then fits that half to the
    // view, and the corners are rounded last on the final shape.
    request
        .transition(DrawableTransitionOptions.withCrossFade())
        .apply(requestOptions.transforms(
            new CropSbsTransformation(),
            new CenterCrop(),
            new RoundedCorners(roundedCornersRadius)))
        .listener(listener)
        .into(into);

  }
}
