package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

/**
 * One NAL unit in start-code form, ready for the decoder's input. The sample buffer is flipped, so
 * its capacity is the unit's size.
 */
public class VideoFrameBuffer {

    private ByteBuffer sampleBuffer;
    private boolean keyFrame;
    private long tick;

    /**
     * timestamp and size are not kept: callers read the tick, and size equals the capacity.
     */
    public VideoFrameBuffer(ByteBuffer sampleBuffer, boolean keyFrame, double timestamp, long tick, int size) {
        this.sampleBuffer = sampleBuffer;
        this.keyFrame = keyFrame;
        this.tick = tick;
    }

    public ByteBuffer getSampleBuffer() {
        return sampleBuffer;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public long getTick() {
        return tick;
    }
}
