// Stand-in for SNPE's 8-bit quantised user-buffer tensor (vendor runtime, not to be had here): a
// byte q stands for stepSize * (q - stepExactly0); after a run an output holds its own range.
package com.qualcomm.qti.snpe;

import java.nio.ByteBuffer;

public class TF8UserBufferTensor extends UserBufferTensor {
    private final int size;
    private final ByteBuffer buffer;
    private int stepExactly0;
    private float stepSize;

    TF8UserBufferTensor(int size, int stepExactly0, float stepSize, ByteBuffer buffer) {
        this.size = size;
        this.stepExactly0 = stepExactly0;
        this.stepSize = stepSize;
        this.buffer = buffer;
    }

    public float getMin() {
        return -stepExactly0 * stepSize;
    }

    public float getQuantizedStepSize() {
        return stepSize;
    }

    float[] values() {
        float[] values = new float[size];
        for (int i = 0; i < size; i++) {
            values[i] = stepSize * ((buffer.get(i) & 0xff) - stepExactly0);
        }
        return values;
    }

    /** Quantises values over [min(0, lowest), highest] into the buffer. */
    void quantize(float[] values) {
        float min = 0;
        float max = 1e-6f;
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        stepSize = (max - min) / 255f;
        stepExactly0 = Math.round(-min / stepSize);
        for (int i = 0; i < size && i < values.length; i++) {
            buffer.put(i, (byte) Math.round((values[i] - min) / stepSize));
        }
    }
}
