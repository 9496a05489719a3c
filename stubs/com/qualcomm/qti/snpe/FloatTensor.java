// Stand-in for SNPE's float tensor (vendor runtime, not to be had here): a flat NHWC array.
package com.qualcomm.qti.snpe;

public class FloatTensor {
    private final int[] shape;
    float[] data;

    FloatTensor(int[] shape) {
        this.shape = shape.clone();
        int size = 1;
        for (int dim : shape) size *= dim;
        data = new float[size];
    }

    public int getSize() {
        return data.length;
    }

    /** Writes length values from v[offset] at the flat position given (the first index of a 1-D position). */
    public void write(float[] v, int offset, int length, int... position) {
        System.arraycopy(v, offset, data, position.length == 0 ? 0 : position[0], length);
    }

    public int read(float[] v, int offset, int length, int... position) {
        int from = position.length == 0 ? 0 : position[0];
        int count = Math.min(length, data.length - from);
        System.arraycopy(data, from, v, offset, count);
        return count;
    }

    public void release() {
    }
}
