package com.welterex.androidsdk.sbs;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.welterex.androidsdk.R;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A DisparityModel contains information about a network model.
 * <p>
 *   Input images are scaled to the model size and then padded by {@link #getPad()} pixels
 *   on each side.
 * </p>
 */
public
class DisparityModel {
    public static final int NETWORK_DLC = R.raw.disp_model_dfffaf8_352_192;

    /**
     * Landscape model: inputs are scaled to 352x192 and padded by 16 per side, so the network sees
     * 384x224; the disparity output is 640x360.
     */
    public static final DisparityModel MODEL_DEFAULT_LANDSCAPE = new DisparityModel(
            352, 192,
            640, 360,
            16, NETWORK_DLC
    );

    /**
     * Same model file as landscape with every size swapped. The network is reshaped at load
     * through the input dimensions, and each constant caches its own network.
     */
    public static final DisparityModel MODEL_DEFAULT_PORTRAIT = new DisparityModel(
            192, 352,
            360, 640,
            16, NETWORK_DLC
    );
    /**
     * The IDs for the left camera and right camera input tensors.
     */
    private static final Pair<String, String> INPUT_NAMES = new Pair<>("0", "1");
    /**
     * The IDs for the left camera and right camera output tensors.
     */
    public static final Pair<String, String> LEFT_OUTPUT = new Pair<>("neuron_48", "505");
    /**
     * Output layers are requested by the first name of each pair, but results are looked up by the
     * second name.
     */
    public static final Pair<String, String> RIGHT_OUTPUT = new Pair<>("neuron_49", "506");

    private final int modelResId;
    /**
     * The maximum width (the width of the input images if you don't pad them).
     */
    private final int width;
    /**
     * The maximum height.
     */
    private final int height;
    /**
     * The size of the output disparity.
     */
    private final int outputWidth, outputHeight;
    /**
     * The amount of padding added to the input images.
     */
    private final int pad;
    /**
     * Guards the lazy creation of network, so concurrent callers build it once and share it.
     */
    private final Object lock = new Object();
    /*
     * The network. It is loaded lazily; calling loadNetwork twice returns the same object.
     */
    private NeuralNetwork network;

    private DisparityModel(int width, int height, int outWidth, int outHeight, int pad, int modelResId) {
        this.width = width;
        this.height = height;
        this.outputWidth = outWidth;
        this.outputHeight = outHeight;
        this.pad = pad;
        this.modelResId = modelResId;
    }

    /**
     * Loads the network into memory if it isn't already.
     * @param context The context to load the network from.
     * @return The network.
     */
    NeuralNetwork loadNetwork(Context context) {
        synchronized (lock) {
            if (network != null) return network;
            InputStream dlcStream = context.getResources().openRawResource(modelResId);

            Log.i("SNPE_NET_BUILDER", "Input dimension mismatch, resizing input layers");
            Map<String, int[]> inputDims = new HashMap<>();
            // Shape is batch, padded height, padded width, channels. For landscape this is {1,
            // 224, 384, 3}. Both inputs get the same shape.
            inputDims.put(INPUT_NAMES.first, new int[]{1, height + 2 * pad, width + 2 * pad, 3});
            inputDims.put(INPUT_NAMES.second, new int[]{1, height + 2 * pad, width + 2 * pad, 3});
            // The stream is closed once the network is built, or when building fails.
            try (dlcStream) {
                // Runs on the GPU runtime only. The model size passed is whatever available()
                // reports for the raw resource stream.
                network = new SNPE.NeuralNetworkBuilder(
                        ((Application) context.getApplicationContext())
                ) .setDebugEnabled(false)
                  .setOutputLayers(LEFT_OUTPUT.first, RIGHT_OUTPUT.first)
                  .setRuntimeOrder(NeuralNetwork.Runtime.GPU)
                  .setInputDimensions(inputDims)
                  .setModel(dlcStream, dlcStream.available()).build();
            } catch (IOException e) {
                // On failure network stays null, so the next call tries to build it again.
                throw new RuntimeException(e);
            }
            return network;
        }
    }

    /**
     * Loads the network into memory.
     * @param context The context parameter that we will load from.
     */
    public void preloadNetwork(Context context) {
        loadNetwork(context);
    }


    /**
     * Gets the width of the model. Which is not the width of the input if padded.
     * @return The width the input bitmap will be scaled to before padding.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the model. Which is not the height of the input if padded.
     * @return The height the input bitmap will be scaled to before padding.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the amount of padding pixels added to the image.
     * @return The amount of pad pixels to add to each side.
     */
    public int getPad() {
        return pad;
    }

    /**
     * Gets the real width of the image.
     * @return width + 2*pad, where width is the width param in the constructor,
     * and pad is the pad param in the constructor.
     */
    public int getPaddedWidth() {
        // For example, 352 + 2 * 16 = 384.
        return width + 2 * pad;
    }

    /**
     * Gets the real height of the image.
     * @return height + 2*pad, where height is the height param in the constructor,
     * and pad is the pad param in the constructor.
     */
    public int getPaddedHeight() {
        return height + 2 * pad;
    }

    /**
     * Gets the output width.
     * @return The width of the disparity output.
     */
    public int getOutputWidth() {
        return outputWidth;
    }

    /**
     * Gets the output height.
     * @return The height of the disparity output.
     */
    public int getOutputHeight() {
        return outputHeight;
    }
}
