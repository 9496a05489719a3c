package com.welterex.utils;

import android.hardware.camera2.CaptureRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the ToF sensor's register settings into its capture requests. The depth engine hands
 * out register blocks: a little-endian 16-bit count, then that many (16-bit address, 16-bit
 * value) pairs. Pending writes go with the next request.
 */
public class CamRegisterPatcher {
    /** The vendor request key that carries register writes, as (address, value) pairs. */
    public static final CaptureRequest.Key<int[]> REGISTER_WRITES = new CaptureRequest.Key<>("org.opnous.tof.register.writes", int[].class);

    /** Pending writes, each {address, value}. */
    public final ArrayDeque<int[]> mRegisterQueue = new ArrayDeque<>();

    /** Queues a block's writes; a frame-rate block goes before what is already pending. */
    public void loadSettings(ByteBuffer settings, boolean isFrameRate) {
        ByteBuffer block = settings.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        block.rewind();
        int count = block.getShort() & 0xffff;
        List<int[]> writes = new ArrayList<>();
        for (int i = 0; i < count && block.remaining() >= 4; i++) {
            writes.add(new int[]{block.getShort() & 0xffff, block.getShort() & 0xffff});
        }
        synchronized (mRegisterQueue) {
            if (isFrameRate) {
                for (int i = writes.size() - 1; i >= 0; i--) {
                    mRegisterQueue.addFirst(writes.get(i));
                }
            } else {
                mRegisterQueue.addAll(writes);
            }
        }
    }

    /** Moves the pending writes into the request. */
    public void setFrameRegis(CaptureRequest.Builder builder) {
        int[] pairs;
        synchronized (mRegisterQueue) {
            if (mRegisterQueue.isEmpty()) {
                return;
            }
            pairs = new int[mRegisterQueue.size() * 2];
            for (int i = 0; !mRegisterQueue.isEmpty(); i += 2) {
                int[] write = mRegisterQueue.poll();
                pairs[i] = write[0];
                pairs[i + 1] = write[1];
            }
        }
        builder.set(REGISTER_WRITES, pairs);
    }
}
