// Stand-in for SNPE's user-buffer tensor (vendor runtime, not to be had here).
package com.qualcomm.qti.snpe;

public abstract class UserBufferTensor {
    public void release() {
    }
}
