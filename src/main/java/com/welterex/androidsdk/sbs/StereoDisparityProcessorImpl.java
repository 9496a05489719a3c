/*
 * Computes per-view disparity maps for a two-view MultiviewImage, then hands the image to a
 * DisparityInfoProvider to fill in the remaining disparity info. populateDisparityMap first
 * normalizes the two albedo bitmaps; without the neural option it marks the source LEIA_STEREO and
 * delegates at once. With the neural option and a recompute request, it shrinks both views to
 * about 230400 pixels and waits for the background task that builds the StereoDisparityEstimator.
 * It then runs the estimator in a layout set by the image's DisparityOrientation and stores both
 * maps before delegating. initFuture and disparityEstimator are shared between the calling thread
 * and that initialization task.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Pair;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class StereoDisparityProcessorImpl implements StereoDisparityProcessor {

  /**
   * Held weakly so this object does not keep the Context alive; if the Context has been collected
   * when initialization runs, the estimator stays null and a recompute fails with
   * IllegalStateException.
   */
  private WeakReference<Context> contextRef;
  private StereoDisparityEstimator disparityEstimator;
  private CompletableFuture<Void> initFuture;
  private DisparityInfoProvider infoProvider;

  StereoDisparityProcessorImpl(Context context, DisparityInfoProvider provider) {
    infoProvider = provider;
    contextRef= new WeakReference<>(context);
  }
  private void initEstimator(){
    Context context = contextRef.get();
    if(context!=null)
      disparityEstimator =new StereoDisparityEstimator(context);
  }

  @Override
  public void initializeStereoDisparityNN() {
    // Starts initEstimator asynchronously and returns at once; calling it again replaces
    // initFuture and builds another estimator.
    initFuture =  CompletableFuture.runAsync(this::initEstimator);
  }

  @Override
  public MultiviewImage populateDisparityMap(MultiviewImage leiaImage, boolean neuralStereoOption, boolean requestRecompute) {
    Bitmap albedoImageLeftBitmap = leiaImage.getViewPoints().get(0).getAlbedo();
    Bitmap albedoImageRightBitmap = leiaImage.getViewPoints().get(1).getAlbedo();
    DisparityBitmapUtils.normalizeBitmaps(albedoImageLeftBitmap, albedoImageRightBitmap);
    if (!neuralStereoOption) {
      leiaImage.setDisparitySource(DisparitySource.LEIA_STEREO);
      infoProvider.populateDisparityInfo(leiaImage, false);
      return leiaImage;
    }

    // With the neural option set but no recompute requested, the disparities already on the
    // viewpoints are kept and only the provider step at the end runs.
    if (requestRecompute) {
      ViewPoint leftImage = leiaImage.getViewPoints().get(0);
      ViewPoint rightImage = leiaImage.getViewPoints().get(1);

      Bitmap leftImgBitmap = leftImage.getAlbedo();
      Bitmap rightImgBitmap = rightImage.getAlbedo();

      int originalWidth = leftImgBitmap.getWidth();
      int originalHeight = leftImgBitmap.getHeight();
      // Target pixel count of the estimator input.
      float maxBitmapSize =  230400;
      float imageSize = originalWidth * originalHeight;
      // The square root of the pixel ratio shrinks both sides equally: a 1920x1080 view gives
      // sqrt(230400/2073600) = 1/3, hence 640x360. Views below the target are scaled up instead.
      float bitmapResizeFactor = (float) Math.sqrt((maxBitmapSize / imageSize));
      int resizedWidth = (int) (originalWidth * bitmapResizeFactor);
      int resizedHeight = (int) (originalHeight * bitmapResizeFactor);

      Bitmap resizedLeftBitmap = Bitmap.createScaledBitmap(leftImgBitmap, resizedWidth,
              resizedHeight, true);

      // The right view is scaled to the resized left dimensions rather than its own, so both
      // estimator inputs match in size.
      Bitmap resizedRightBitmap = Bitmap.createScaledBitmap(rightImgBitmap,
              resizedLeftBitmap.getWidth(), resizedLeftBitmap.getHeight(), true);

      Pair<Bitmap, Bitmap> monoDisparitiesBitmap;
      DisparityOrientation orientation = DisparityOrientation.getDisparityOrientationForImage(leiaImage);
      // Starts initialization lazily if initializeStereoDisparityNN was never called, then blocks
      // until it ends; an interrupt or an exception from building the estimator surfaces as a
      // RuntimeException.
      if (initFuture == null) {
        initializeStereoDisparityNN();
      }
      try {
        initFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new RuntimeException(e);
      }
      if (disparityEstimator != null) {
          // Every branch returns the left view's map as first.
          switch (orientation) {
            case RIGHT:
              monoDisparitiesBitmap = disparityEstimator
                      .estimateDisparity(resizedLeftBitmap, resizedRightBitmap);
              break;

            // Both views are rotated by the negated orientation angle and passed in swapped order;
            // the outputs are rotated back and swapped again.
            case ABOVE:
              Pair<Bitmap, Bitmap> rotatedSwapped = disparityEstimator
                      .estimateDisparity(rotateBitmap(resizedRightBitmap, -orientation.rotationDegrees),
                              rotateBitmap(resizedLeftBitmap, -orientation.rotationDegrees));
              monoDisparitiesBitmap = new Pair<>(
                      rotateBitmap(rotatedSwapped.second, orientation.rotationDegrees),
                      rotateBitmap(rotatedSwapped.first, orientation.rotationDegrees)
              );

              break;

            // Inputs are swapped without rotation, and the outputs swapped back.
            case LEFT:
              Pair<Bitmap, Bitmap> swapped = disparityEstimator
                      .estimateDisparity(resizedRightBitmap, resizedLeftBitmap);
              monoDisparitiesBitmap = new Pair<>(swapped.second, swapped.first);

              break;

            // Rotated by the positive angle without swapping, then rotated back by the negative
            // angle.
            case BELOW:
              Pair<Bitmap, Bitmap> rotated = disparityEstimator.estimateDisparity(
                      rotateBitmap(resizedLeftBitmap, orientation.rotationDegrees),
                      rotateBitmap(resizedRightBitmap, orientation.rotationDegrees));
              monoDisparitiesBitmap = new Pair<>(
                      rotateBitmap(rotated.first, -orientation.rotationDegrees),
                      rotateBitmap(rotated.second, -orientation.rotationDegrees)
              );
              break;

            default:
              monoDisparitiesBitmap = disparityEstimator
                      .estimateDisparity(resizedLeftBitmap, resizedRightBitmap);
              break;
          }
      } else {
        throw new IllegalStateException("Stereo Disparity Estimator not initialized");
      }

      Bitmap leftDisparityResizeBitmap;
      Bitmap rightDisparityResizeBitmap;
      // Outputs already at the resized input size are copied into mutable ARGB_8888 bitmaps;
      // otherwise both are scaled to that size. In either case the stored disparities match the
      // resized views, not the originals.
      if ((monoDisparitiesBitmap.first.getHeight() == resizedLeftBitmap.getHeight())
              && (monoDisparitiesBitmap.first.getWidth() == resizedLeftBitmap.getWidth())) {
        leftDisparityResizeBitmap = monoDisparitiesBitmap.first.copy(Bitmap.Config.ARGB_8888, true);
        rightDisparityResizeBitmap = monoDisparitiesBitmap.second.copy(Bitmap.Config.ARGB_8888, true);
      } else {
        leftDisparityResizeBitmap = Bitmap.createScaledBitmap(monoDisparitiesBitmap.first,
                resizedLeftBitmap.getWidth(), resizedLeftBitmap.getHeight(), true);
        rightDisparityResizeBitmap = Bitmap.createScaledBitmap(monoDisparitiesBitmap.second,
                resizedLeftBitmap.getWidth(), resizedLeftBitmap.getHeight(), true);
      }

      DisparityBitmapUtils.normalizeBitmaps(resizedLeftBitmap, leftDisparityResizeBitmap);
      DisparityBitmapUtils.normalizeBitmaps(resizedRightBitmap, rightDisparityResizeBitmap);

      // Checked before storing, so a recycled bitmap is not attached to the viewpoints.
      if(leftDisparityResizeBitmap.isRecycled() || rightDisparityResizeBitmap.isRecycled()){
        throw new IllegalStateException("bitmaps recycled");
      }
      leftImage.setDisparity(leftDisparityResizeBitmap);
      rightImage.setDisparity(rightDisparityResizeBitmap);

      leiaImage.setDisparitySource(DisparitySource.NEURAL_STEREO);
    }

    // Reached by both the recompute and the keep-existing paths, with neural disparity flagged.
    infoProvider.populateDisparityInfo(leiaImage, true);
    return leiaImage;
  }


  /**
   * createBitmap applies the rotation and places the result in a new bitmap, so a 90-degree turn
   * swaps width and height.
   */
  private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
