package com.welterex.androidsdk.video.sbs;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.welterex.androidsdk.video.SNPEModelTf8;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A model which supports the side by side arrangement of 2 video frames */
public class SbsSNPEModelTf8 extends SNPEModelTf8 {

    /**
     * These must match the network's input tensor names. execute() feeds its first bitmap to
     * "left".
     */
    private static final Pair<String, String> INPUT_NAMES = new Pair<>("left", "right");
    private String outputTensorName;

    /**
     * Creates an instance of a model and loads its network.
     * @param context The context of the provided application
     * @param modelDef Specifies the model definitions (input dimensions and model resource)
     * @param runtime Specifies the way by which a neural network is to be run
     */
    public SbsSNPEModelTf8(
            Context context,
            SbsModelDef modelDef,
            NeuralNetwork.Runtime runtime
    ) {
        // Three channels per pixel, matching the last input dimension below.
        super(modelDef.mInputWidth, modelDef.mInputHeight, 3, modelDef.mModelRes, runtime, false);

        loadNetwork(context);
    }

    /**
     * Load weights and network.
     */
    private void loadNetwork(Context applicationContext) {
        // Loading happens once; repeated calls do nothing.
        if (null != mModel) {
            return;
        }
        Resources res = applicationContext.getResources();
        final InputStream is = res.openRawResource(mModelRes);

        // The stream is closed once the network is built, or when building fails.
        try (is) {
            final Map<String, int[]> inputDims = new HashMap<>();
            // Batch, height, width, channels; landscape gives {1, 128, 224, 3}.
            inputDims.put(INPUT_NAMES.first, new int[] {1,mInputHeight,mInputWidth,3});
            inputDims.put(INPUT_NAMES.second, new int[] {1,mInputHeight,mInputWidth,3});

            SNPE.NeuralNetworkBuilder builder = new SNPE.NeuralNetworkBuilder((Application) applicationContext.getApplicationContext())
                    .setDebugEnabled(false)
                    .setRuntimeOrder(mRuntime)
                    .setInputDimensions(inputDims)
                    .setModel(is, is.available())
                    .setUseUserSuppliedBuffers(true)
                    .setPerformanceProfile(NeuralNetwork.PerformanceProfile.SUSTAINED_HIGH_PERFORMANCE)
                    ;            mModel = builder.build();
        } catch (IOException e) {
            // A read failure aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }

        final Set<String> output_tensor_names = mModel.getOutputTensorsNames();
        // Exactly one output tensor is accepted; its name is looked up rather than fixed.
        if(output_tensor_names.size() != 1) { // number of output tensors
            throw new IllegalStateException("Invalid network input and/or output tensors.");
        }
        outputTensorName = output_tensor_names.iterator().next();
        // Needs mModel, so it must come after build().
        prepareInput(INPUT_NAMES.first, mInputBuffers);
        prepareInput(INPUT_NAMES.second, mInputBuffers);
        prepareOutput(outputTensorName, mOutputTensors, mOutputBuffers);
        Log.i("SbsSNPEModelTf8", "go4v network loaded successfully");
    }

    /**
     * Executes the model using the provided bitmaps, and storing the results in the provided output bitmap.
     *
     * @param inputLeftRGBA the primary input bitmap, where outputRGBA should have roughly matching sizes.
     * @param inputRightRGBA the secondary input bitmap, where outputRGBA should have roughly matching sizes.
     * @param outputRGBA the resulting data when executing the model on the parameters above.
     */
    public synchronized void execute(final Bitmap inputLeftRGBA,
                                     final Bitmap inputRightRGBA,
                                     final Bitmap outputRGBA)
    {
        if(mModel == null) {
            return;
        }

        releaseTensors(mInputTensors);

        updateInput(INPUT_NAMES.first, inputLeftRGBA);
        updateInput(INPUT_NAMES.second, inputRightRGBA);

        mModel.execute(mInputTensors, mOutputTensors);
        updateOutput(outputTensorName,outputRGBA);
    }
}
