/*
 * Base for running a TF8-quantized SNPE network on bitmaps through direct byte buffers. Once
 * mModel is set, prepareInput and prepareOutput allocate native-order buffers per layer, sized
 * from the tensor dimensions, and prepareOutput also creates the output tensor. updateInput scales
 * a bitmap to the model input size, quantizes it natively into the layer's buffer and rebuilds
 * that layer's input tensor. updateOutput dequantizes an output buffer into a bitmap using that
 * tensor's minimum and step size. A layer's buffer must be prepared before either update call uses
 * it.
 */
package com.welterex.androidsdk.video;

import android.graphics.Bitmap;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.TF8UserBufferTensor;
import com.qualcomm.qti.snpe.TensorAttributes;
import com.qualcomm.qti.snpe.UserBufferTensor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/** Wrapper class for functions working with ML Models that use the TF8 quantization type. */
public abstract class SNPEModelTf8 {

  static {
    // Loaded when the class initializes, before any native quantize or dequantize call.
    System.loadLibrary("androidmediasdk");
  }

  protected final int mInputWidth;
  protected final int mInputHeight;
  protected final int mInputChannels;
  protected final int mModelRes;
  protected final NeuralNetwork.Runtime mRuntime;
  protected Map<String, TF8UserBufferTensor> mInputTensors;
  protected Map<String, TF8UserBufferTensor> mOutputTensors;
  protected Map<String, ByteBuffer> mInputBuffers;
  protected Map<String, ByteBuffer> mOutputBuffers;
  protected NeuralNetwork mModel;
  protected boolean mIsMono;
  private byte[] inputBytes;
  private byte[] outputBytes;

  protected SNPEModelTf8(
      int inputWidth,
      int inputHeight,
      int inputChannels,
      int modelRes,
      NeuralNetwork.Runtime runtime,
      boolean isMono) {
    mInputWidth = inputWidth;
    mInputHeight = inputHeight;
    mInputChannels = inputChannels;
    mModelRes = modelRes;
    mRuntime = runtime;
    mIsMono = isMono;

    final int imageSize = mInputWidth * mInputHeight;
    inputBytes = new byte[imageSize * mInputChannels];
    // Outputs are single channel.
    outputBytes = new byte[imageSize];

    mInputTensors = new HashMap<>();
    mOutputTensors = new HashMap<>();
    mInputBuffers = new HashMap<>();
    mOutputBuffers = new HashMap<>();
  }

  private void writeInput(String submodelName, Bitmap inputImage) {
    final TensorAttributes attrs = mModel.getTensorAttributes(submodelName);
    final TensorLayout firstInputLayout = computeLayout(attrs);

    // Quantize bitmap into the input byte buffer
    ByteBuffer inputBuffer = mInputBuffers.get(submodelName);
    quantize(inputImage, inputBytes, mIsMono, firstInputLayout);

    ((Buffer) inputBuffer).rewind();
    // put throws BufferOverflowException unless the layer buffer, sized by prepareInput to the
    // tensor's element count, holds at least width*height*channels bytes.
    inputBuffer.put(inputBytes, 0, inputBytes.length);

    // Each write builds a new tensor and replaces the map entry, releasing the one it replaces.
    // TensorLayout's step fields are zero here, because computeLayout never sets them.
    final TF8UserBufferTensor replaced = mInputTensors.put(
        submodelName,
        mModel.createTF8UserBufferTensor(
            firstInputLayout.size,
            firstInputLayout.strides,
            firstInputLayout.stepExactly0,
            firstInputLayout.stepSize,
            mInputBuffers.get(submodelName)));
    // Releasing the old tensor once the new one is in the map leaves each layer with one live
    // input tensor.
    if (replaced != null) {
      replaced.release();
    }
  }

  public int getChannels() {
    return mInputChannels;
  }

  public int getHeight() {
    return mInputHeight;
  }

  public int getWidth() {
    return mInputWidth;
  }

  protected void prepareInput(String layerName, Map<String, ByteBuffer> buffers) {
    final TensorLayout layout = computeLayout(mModel.getTensorAttributes(layerName));
    buffers.put(
        layerName, ByteBuffer.allocateDirect(layout.size).order(ByteOrder.nativeOrder()));
  }

  protected void prepareOutput(
      String layerName,
      Map<String, TF8UserBufferTensor> tensors,
      Map<String, ByteBuffer> buffers) {
    final TensorLayout layout = computeLayout(mModel.getTensorAttributes(layerName));
    // Output tensors are created with offset zero and step 1.0; dequantization later reads the min
    // and step size back from the tensor itself.
    layout.stepExactly0 = 0;
    layout.stepSize = 1.0f;

    buffers.put(layerName, ByteBuffer.allocateDirect(layout.size).order(ByteOrder.nativeOrder()));
    tensors.put(
        layerName,
        mModel.createTF8UserBufferTensor(
            layout.size,
            layout.strides,
            layout.stepExactly0,
            layout.stepSize,
            buffers.get(layerName)));
  }

  @SafeVarargs
  protected final void releaseTensors(Map<String, ? extends UserBufferTensor> ... tensorMaps) {
    for (Map<String, ? extends UserBufferTensor> pairing : tensorMaps) {
      for (UserBufferTensor tensor : pairing.values()) {
        tensor.release();
      }
    }
  }

  protected void updateInput(String subModelName, Bitmap inputBitmap) {
    if (inputBitmap.getWidth() != mInputWidth || inputBitmap.getHeight() != mInputHeight) {
      // filter=false gives nearest-neighbour scaling; the scaled copy is recycled only after
      // writeInput has put its quantized bytes into the direct buffer.
      Bitmap resized =
          Bitmap.createScaledBitmap(inputBitmap, mInputWidth, mInputHeight, /* filter= */ false);
      writeInput(subModelName, resized);
      resized.recycle();
    } else {
      writeInput(subModelName, inputBitmap);
    }
  }

  protected void updateOutput(String subModelName, Bitmap outputBitmap) {
    final TF8UserBufferTensor outTensor = mOutputTensors.get(subModelName);
    final ByteBuffer byteBuffer = mOutputBuffers.get(subModelName);

    // Copies the whole output buffer, so its capacity must not exceed width*height, or get throws
    // IndexOutOfBoundsException.
    final int size = byteBuffer.capacity();
    ((Buffer) byteBuffer).rewind();
    byteBuffer.get(outputBytes, 0, size);

    dequantize(
        outputBytes,
        outTensor.getMin(),
        outTensor.getQuantizedStepSize(),
        mIsMono,
        outputBitmap);
  }

  /**
   * Row-major layout: dims [1, 256, 320, 3] give strides [245760, 960, 3, 1] and size 245760.
   */
  private TensorLayout computeLayout(TensorAttributes attrs) {
    final int[] dims = attrs.getDims();
    final int[] strides = new int[dims.length];

    // The last stride value is always 1. Then iterate from right to left and
    // multiply together each dimension to the right to get its stride.
    strides[dims.length - 1] = 1;
    for (int i = dims.length - 1; i > 0; i--) {
      strides[i - 1] = strides[i] * dims[i];
    }

    // Compute size as the product of all dimensions
    int size = 1;
    for (int dim : attrs.getDims()) {
      size *= dim;
    }
    return new TensorLayout(size, strides);
  }
  /**
   * Native; receives the computed layout along with the mono flag, which is also passed to
   * dequantize.
   */
  private native void quantize(Bitmap src, byte[] dst, boolean mono, TensorLayout layout);

  private native void dequantize(byte[] src, float stepOffset, float stepSize, boolean mono,
      Bitmap dst);


  /**
   * Mutable holder passed to tensor creation and to native quantize; only prepareOutput assigns
   * the step fields.
   */
  private class TensorLayout {
    int size;
    int[] strides;
    int stepExactly0;
    float stepSize;

    TensorLayout(int size, int[] strides) {
      this.size = size;
      this.strides = strides;
    }
  }
}
