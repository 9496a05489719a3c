package com.welterex.androidsdk.video.mono;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.welterex.androidsdk.video.SNPEModelTf8;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * helper class to interface with mono to 3D SNPE MiDaS Tf8 implementation
 */
public class MonoSNPEModelTf8 extends SNPEModelTf8 {

  /**
   * Predefined model instances.
   */
  public static final MonoSNPEModelTf8 MODEL_256_256 =
      new MonoSNPEModelTf8(MonoModelDef.MODEL_256_256, NeuralNetwork.Runtime.DSP);
  private static final String logTag = MonoSNPEModelTf8.class.getSimpleName();
  private String inputTensorName;
  private String outputTensorName;

  public MonoSNPEModelTf8(MonoModelDef model, NeuralNetwork.Runtime runtime) {
    // The input has 3 channels at the model's width and height.
    super(model.mInputWidth, model.mInputHeight, 3, model.mModelRes, runtime, true);
  }

  /**
   * Runs the network on the input bitmap and writes the result into the output bitmap.
   *
   * @return true on success, false if the network is not loaded
   */
  public synchronized boolean execute(Bitmap inputMap, Bitmap outputMap) {
    // Returns false until loadNetwork has built the model. Synchronized so concurrent calls do not
    // interleave tensor updates.
    if (mModel == null) return false;
    releaseTensors(mInputTensors);
    updateInput(inputTensorName, inputMap);
    mModel.execute(mInputTensors, mOutputTensors);
    updateOutput(outputTensorName, outputMap);
    return true;
  }

  public void loadNetwork(Context c) {
    // Repeated calls are no-ops once the model exists.
    if (mModel != null) return;
    InputStream is = c.getResources().openRawResource(mModelRes);
    // The stream is closed once the network is built, or when building fails.
    try (is) {
      mModel = new SNPE.NeuralNetworkBuilder((Application) c.getApplicationContext()).setDebugEnabled(
          false)
          .setRuntimeOrder(mRuntime)
          .setModel(is, is.available())
          .setUseUserSuppliedBuffers(true)
          .setPerformanceProfile(NeuralNetwork.PerformanceProfile.SUSTAINED_HIGH_PERFORMANCE)
          .build();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    Set<String> inputs = mModel.getInputTensorsNames();
    Set<String> outputs = mModel.getOutputTensorsNames();
    // Exactly one input and one output tensor are required; their names are kept for execute.
    if (inputs.size() != 1 || outputs.size() != 1) {
      throw new IllegalStateException("Invalid network input and/or output tensors.");
    }
    inputTensorName = inputs.iterator().next();
    outputTensorName = outputs.iterator().next();

    prepareInput(inputTensorName, mInputBuffers);
    prepareOutput(outputTensorName, mOutputTensors, mOutputBuffers);
    Log.i(logTag, "Midas network build successful");
  }
}
