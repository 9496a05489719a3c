// Stand-in for SNPE's tensor attributes (vendor runtime, not to be had here).
package com.qualcomm.qti.snpe;

public class TensorAttributes {
    private final int[] dims;

    TensorAttributes(int[] dims) {
        this.dims = dims;
    }

    public int[] getDims() {
        return dims;
    }
}
