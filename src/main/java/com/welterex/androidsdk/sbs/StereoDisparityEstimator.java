package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.util.Collections;
import java.util.Map;

/**
 * Creates a disparity map from two stereo pictures.
 */
public class StereoDisparityEstimator {
    /*
     * These buffers store intermediate values for memory arrays.
     * They are allocated here avoid reallocating them every single time.
     */
    private float[] inputBuffer;
    /**
     * Sized from the landscape model, which also fits portrait because padded areas match: 384x224
     * = 224x384 = 86016 floats, times 3 for the input buffer.
     */
    private float[] leftDisparityBuffer;
    private float[] rightDisparityBuffer;

    private DisparityModel landscapeModel = DisparityModel.MODEL_DEFAULT_LANDSCAPE;
    private NeuralNetwork landscapeNetwork;

    private final DisparityModel portraitModel;
    private final NeuralNetwork portraitNetwork;
    private Map<String, FloatTensor> landscapeInputs;
    private Map<String, FloatTensor> portraitInputs;


    /*
     * Preallocated output bitmaps for the left and right disparity.
     */
    private Bitmap leftBitmap, rightBitmap;

    /**
     * Both models are static and cache their networks, so every estimator instance shares the same
     * two networks.
     */
    public StereoDisparityEstimator(Context context) {
        landscapeNetwork = landscapeModel.loadNetwork(context);
        portraitModel = DisparityModel.MODEL_DEFAULT_PORTRAIT;
        portraitNetwork = portraitModel.loadNetwork(context);
        // If either network is missing, construction aborts with a NullPointerException.
        if (landscapeNetwork == null || portraitNetwork == null) throw new NullPointerException();
        allocateBuffers();
    }

    /**
     * Writes an input into the network's input to be run.
     * @param bitmap The bitmap to write in.
     * @param tensor The network to write it in.
     */
    private void writeInput(Bitmap bitmap, FloatTensor tensor, DisparityModel model) {
        // For landscape: 384 * 224 * 3 = 258048 floats.
        int bufferSize = model.getPaddedWidth() * model.getPaddedHeight() * 3;

        // The input bitmap must be scaled to be exactly the size specified in the constructor.
        // If it is, we can avoid rescaling.
        if (bitmap.getWidth() != model.getWidth() || bitmap.getHeight() != model.getHeight()) {
            // estimateDisparity already passes bitmaps at model size, so from there this branch is
            // skipped. Here scaling is unfiltered, and padding is added during conversion.
            Bitmap scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    model.getWidth(),
                    model.getHeight(),
                    false
            );

            // Converts the bitmap into an rgb array, then into the network.
            NNDisparityEstimatorJni.convertBitmapToFloatArray(scaled, inputBuffer, model.getPad());
            scaled.recycle();
        } else {
            NNDisparityEstimatorJni.convertBitmapToFloatArray(bitmap, inputBuffer, model.getPad());
        }
        tensor.write(inputBuffer, 0, bufferSize, 0);
    }


    /**
     * Takes a stereo pair and produces a disparity pair.
     * @param left A bitmap depicting the left half of a stereopair.
     * @param right A bitmap depicting the right half of a stereopair.
     * @return A pair; the first element of the pair is a bitmap signifying the disparity of the
     *         left image, and the second element is the disparity of the right.
     */
    public Pair<Bitmap, Bitmap> estimateDisparity(Bitmap left, Bitmap right) {
        // Portrait is chosen only when the left image is taller than wide, so a square image uses
        // landscape. The right image's shape is not checked.
        boolean mirrored = left.getWidth() < left.getHeight();
        DisparityModel model = mirrored ? portraitModel : landscapeModel;
        Map<String, FloatTensor> inputs = mirrored ? portraitInputs : landscapeInputs;
        NeuralNetwork network = mirrored ? portraitNetwork : landscapeNetwork;

        Bitmap leftCopy, rightCopy;

        // We must have bitmaps of size getOutputWidth() x getOutputHeight()
        if (left.getWidth() != model.getOutputWidth() || left.getHeight() != model.getOutputHeight()) {
            leftCopy = Bitmap.createScaledBitmap(
                    left, model.getOutputWidth(), model.getOutputHeight(), true
            );

            rightCopy = Bitmap.createScaledBitmap(
                    right, model.getOutputWidth(), model.getOutputHeight(), true
            );
        } else {
            leftCopy = left.copy(Bitmap.Config.ARGB_8888, true);
            rightCopy = right.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Avoid reallocating each time.
        if (
                leftBitmap.getWidth() != model.getOutputWidth()
                || leftBitmap.getHeight() != model.getOutputHeight()
        ) {
            leftBitmap = Bitmap.createBitmap(
                    model.getOutputWidth(),
                    model.getOutputHeight(),
                    Bitmap.Config.ARGB_8888
            );

            rightBitmap = Bitmap.createBitmap(
                    model.getOutputWidth(),
                    model.getOutputHeight(),
                    Bitmap.Config.ARGB_8888
            );
        }

        // Scaled to model size, e.g. 352x192; the pad is added during conversion to the float
        // buffer.
        Bitmap leftScaled = Bitmap.createScaledBitmap(
                left, model.getWidth(), model.getHeight(), true
        );

        Bitmap rightScaled = Bitmap.createScaledBitmap(
                right, model.getWidth(), model.getHeight(), true
        );

        if (network == null) return null;
        writeInput(leftScaled, inputs.get("0"), model);
        writeInput(rightScaled, inputs.get("1"), model);

        Map<String, FloatTensor> outputBuffers;
        // Locked on the network because the networks are shared across instances through the
        // static models.
        synchronized (network) {
            outputBuffers = network.execute(inputs);
        }

        // Exactly the two requested outputs are expected; they are then looked up by their second
        // names.
        if (outputBuffers.size() != 2) {
            throw new RuntimeException();
        }

        FloatTensor leftDisparityTensor = outputBuffers.get(
                DisparityModel.LEFT_OUTPUT.second
        );
        readDisparity(leftDisparityTensor, leftCopy, leftBitmap, leftDisparityBuffer, model);

        FloatTensor rightDisparityTensor = outputBuffers.get(
                DisparityModel.RIGHT_OUTPUT.second
        );
        readDisparity(
                rightDisparityTensor, rightCopy, rightBitmap, rightDisparityBuffer, model
        );

        // A release failure is only logged, since the data has already been read into the buffers.
        try {
            leftDisparityTensor.release();
            rightDisparityTensor.release();
        } catch (IllegalStateException e) {
            Log.w("StereoDisparityEstimator", e);
        }

        // Immutable copies are returned, so the next call, which overwrites leftBitmap and
        // rightBitmap, cannot change earlier results.
        return new Pair<>(
                leftBitmap.copy(Bitmap.Config.ARGB_8888, false),
                rightBitmap.copy(Bitmap.Config.ARGB_8888, false)
        );
    }

    /**
     * Reads a float buffer from the neural network and converts it into a bitmap.
     * @param tensor The output tensor from the network.
     */
    private void readDisparity(
            FloatTensor tensor, Bitmap image, Bitmap depthImage, float[] deviceDisparityBuffer, DisparityModel model
    ) {
        // One float per padded pixel, e.g. 384 * 224 = 86016.
        tensor.read(deviceDisparityBuffer,
                0,
                model.getPaddedWidth() * model.getPaddedHeight(),
                0
        );
        NNDisparityEstimatorJni.convertDisparitytoBitmap(
                deviceDisparityBuffer,
                model.getPaddedWidth(), model.getPaddedHeight(),
                model.getOutputWidth(), model.getOutputHeight(),
                model.getPad(),
                image,
                depthImage
        );
    }

    /**
     * Called once from the constructor. Each network gets its own pair of input tensors, and the
     * maps are made unmodifiable.
     */
    private void allocateBuffers() {
        /*
         * The disparity input buffers.
         *
         * The strategy is to allocate these in advance so that we don't spend tons of time doing
         * allocations if we don't need to.
         */
        inputBuffer = new float[landscapeModel.getPaddedWidth() * landscapeModel.getPaddedHeight() * 3];
        leftDisparityBuffer = new float[landscapeModel.getPaddedWidth() * landscapeModel.getPaddedHeight()];
        rightDisparityBuffer = new float[landscapeModel.getPaddedWidth() * landscapeModel.getPaddedHeight()];

        // The disparity pair of inputs to the neural network.
        Map<String, FloatTensor> disparityInputs = new ArrayMap<>();
        disparityInputs.put(
                "0", landscapeNetwork.createFloatTensor(
                        1, landscapeModel.getPaddedHeight(), landscapeModel.getPaddedWidth(), 3
                )
        );
        disparityInputs.put(
                "1", landscapeNetwork.createFloatTensor(
                        1, landscapeModel.getPaddedHeight(), landscapeModel.getPaddedWidth(), 3
                )
        );
        landscapeInputs = Collections.unmodifiableMap(disparityInputs);

        Map<String, FloatTensor> mirroredDisparityInputs = new ArrayMap<>();
        mirroredDisparityInputs.put(
                "0", portraitNetwork.createFloatTensor(
                        1, portraitModel.getPaddedHeight(), portraitModel.getPaddedWidth(), 3
                )
        );
        mirroredDisparityInputs.put(
                "1", portraitNetwork.createFloatTensor(
                        1, portraitModel.getPaddedHeight(), portraitModel.getPaddedWidth(), 3
                )
        );
        portraitInputs = Collections.unmodifiableMap(mirroredDisparityInputs);

        // Avoid reallocating each time.
        leftBitmap = Bitmap.createBitmap(
                landscapeModel.getOutputWidth(),
                landscapeModel.getOutputHeight(),
                Bitmap.Config.ARGB_8888
        );

        rightBitmap = Bitmap.createBitmap(
                landscapeModel.getOutputWidth(),
                landscapeModel.getOutputHeight(),
                Bitmap.Config.ARGB_8888
        );
    }

}
