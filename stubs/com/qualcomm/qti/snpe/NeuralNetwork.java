// Stand-in for SNPE's network (vendor runtime, not to be had here). Its kind comes from the
// placeholder model: "stereo" matches blocks between its first two inputs and gives disparity in
// input pixels (x in the right view less x in the left: nearer is lower) for each output (left view
// first, then right); "depth" gives a depth (0 far .. 1 near) from the luminance and the height in
// the picture, smoothed.
package com.qualcomm.qti.snpe;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NeuralNetwork {
    public enum Runtime { CPU, GPU, GPU_FLOAT16, DSP, AIP }

    public enum PerformanceProfile { DEFAULT, BALANCED, HIGH_PERFORMANCE, SUSTAINED_HIGH_PERFORMANCE, POWER_SAVER }

    private final String kind;
    private final Map<String, int[]> inputs = new LinkedHashMap<>();
    private final Map<String, int[]> outputs = new LinkedHashMap<>();

    NeuralNetwork(List<String> model, List<String> outputLayers, Map<String, int[]> inputDimensions) {
        String network = null;
        for (String line : model) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "network":
                    network = words[1];
                    break;
                case "input":
                    inputs.put(words[1], dims(words, 2));
                    break;
                case "output":
                    if (outputLayers == null || outputLayers.contains(words[1])) {
                        outputs.put(words[2], dims(words, 3));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Not a model line: " + line);
            }
        }
        if (network == null || (outputLayers != null && outputs.size() != outputLayers.size())) {
            throw new IllegalArgumentException("The model lacks its network or an output layer asked for");
        }
        kind = network;
        if (inputDimensions != null) {
            for (Map.Entry<String, int[]> entry : inputDimensions.entrySet()) {
                if (!inputs.containsKey(entry.getKey())) {
                    throw new IllegalArgumentException("No input " + entry.getKey());
                }
                inputs.put(entry.getKey(), entry.getValue().clone());
            }
            int[] first = inputs.values().iterator().next();
            for (Map.Entry<String, int[]> output : outputs.entrySet()) {
                // Resizing an input here sets every output to {1, H, W, 1} from the first input's
                // height and width, whatever the model line said; SNPE derives resized output
                // dimensions from the network's own layers.
                output.setValue(new int[]{1, first[1], first[2], 1});
            }
        }
    }

    private static int[] dims(String[] words, int from) {
        return Arrays.stream(words, from, words.length).mapToInt(Integer::parseInt).toArray();
    }

    public Set<String> getInputTensorsNames() {
        return inputs.keySet();
    }

    public Set<String> getOutputTensorsNames() {
        return outputs.keySet();
    }

    public TensorAttributes getTensorAttributes(String name) {
        int[] dims = inputs.containsKey(name) ? inputs.get(name) : outputs.get(name);
        if (dims == null) {
            throw new IllegalArgumentException("No tensor " + name);
        }
        return new TensorAttributes(dims.clone());
    }

    public FloatTensor createFloatTensor(int... shape) {
        return new FloatTensor(shape);
    }

    /**
     * The strides argument is ignored in this stub, which reads and writes the buffer as one
     * packed run of size bytes; SNPE's user buffers follow the strides given.
     */
    public TF8UserBufferTensor createTF8UserBufferTensor(int size, int[] strides, int stepExactly0, float stepSize, ByteBuffer buffer) {
        return new TF8UserBufferTensor(size, stepExactly0, stepSize, buffer);
    }

    /** Runs on float tensors of shape {1, H, W, C}; gives a new tensor for each output. */
    public Map<String, FloatTensor> execute(Map<String, FloatTensor> in) {
        List<float[]> planes = new ArrayList<>();
        int[] shape = inputs.values().iterator().next();
        for (String name : inputs.keySet()) {
            planes.add(luminance(in.get(name).data, shape[3]));
        }
        List<float[]> results = run(planes, shape[1], shape[2]);
        Map<String, FloatTensor> out = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<String, int[]> output : outputs.entrySet()) {
            FloatTensor tensor = new FloatTensor(output.getValue());
            tensor.data = results.get(i++);
            out.put(output.getKey(), tensor);
        }
        return out;
    }

    /** Runs on TF8 buffers: inputs dequantised, outputs quantised over their own range. */
    public boolean execute(Map<String, ? extends UserBufferTensor> in, Map<String, ? extends UserBufferTensor> out) {
        List<float[]> planes = new ArrayList<>();
        int[] shape = inputs.values().iterator().next();
        for (String name : inputs.keySet()) {
            planes.add(luminance(((TF8UserBufferTensor) in.get(name)).values(), shape[3]));
        }
        List<float[]> results = run(planes, shape[1], shape[2]);
        int i = 0;
        for (String name : outputs.keySet()) {
            ((TF8UserBufferTensor) out.get(name)).quantize(results.get(i++));
        }
        // This stub always reports success, whereas SNPE's execute returns false when a run fails.
        return true;
    }

    private List<float[]> run(List<float[]> planes, int height, int width) {
        if (kind.equals("depth")) {
            return List.of(depth(planes.get(0), width, height));
        }
        if (kind.equals("stereo")) {
            float[] left = planes.get(0);
            float[] right = planes.get(1);
            int range = Math.max(1, width / 10);
            float[] fromLeft = match(left, right, width, height, range, 1);
            float[] fromRight = match(right, left, width, height, range, -1);
            return outputs.size() == 1 ? List.of(fromLeft) : List.of(fromLeft, fromRight);
        }
        throw new IllegalStateException("Unknown network " + kind);
    }

    private static float[] luminance(float[] nhwc, int channels) {
        float[] plane = new float[nhwc.length / channels];
        for (int i = 0; i < plane.length; i++) {
            plane[i] = channels >= 3
                    ? 0.299f * nhwc[i * channels] + 0.587f * nhwc[i * channels + 1] + 0.114f * nhwc[i * channels + 2]
                    : nhwc[i * channels];
        }
        return plane;
    }

    /**
     * For each pixel of `from`, the shift (-range..range, times `direction` in `to`) with the least
     * mean absolute difference over a 7x7 window; ties go to the smaller shift.
     */
    private static float[] match(float[] from, float[] to, int w, int h, int range, int direction) {
        float[] best = new float[w * h];
        float[] shift = new float[w * h];
        Arrays.fill(best, Float.MAX_VALUE);
        float[] cost = new float[w * h];
        for (int d = -range; d <= range; d++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sx = Math.min(w - 1, Math.max(0, x + direction * d));
                    cost[y * w + x] = Math.abs(from[y * w + x] - to[y * w + sx]);
                }
            }
            float[] window = boxBlur(cost, w, h, 3);
            for (int i = 0; i < w * h; i++) {
                float c = window[i] + 1e-4f * Math.abs(d);
                if (c < best[i]) {
                    best[i] = c;
                    shift[i] = d;
                }
            }
        }
        return shift;
    }

    private static float[] depth(float[] luminance, int w, int h) {
        float[] raw = new float[w * h];
        float max = 1e-6f;
        for (float l : luminance) max = Math.max(max, l);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * w + x] = 0.6f * luminance[y * w + x] / max + 0.4f * y / Math.max(1, h - 1);
            }
        }
        return boxBlur(raw, w, h, 2);
    }

    private static float[] boxBlur(float[] in, int w, int h, int r) {
        float[] tmp = new float[w * h];
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int i = -r; i <= r; i++) sum += in[y * w + Math.min(w - 1, Math.max(0, x + i))];
                tmp[y * w + x] = sum / (2 * r + 1);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int i = -r; i <= r; i++) sum += tmp[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                out[y * w + x] = sum / (2 * r + 1);
            }
        }
        return out;
    }
}
