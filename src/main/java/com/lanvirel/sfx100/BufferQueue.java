package com.lanvirel.sfx100;

import java.nio.Buffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferQueue {

    /*
        Class: BufferQueue
        Purpose: Implements a ThreadSafe FIFO buffer for VideoFrameBuffer's
     */

    private BlockingQueue<VideoFrameBuffer> inBuffer;
    private static String TAG = "com.lanvirel.sfx100.BufferQueue";

    public BufferQueue() {
        // Threadsafe
        this.inBuffer = new LinkedBlockingQueue<>();
    }

    /**
     * The queue is unbounded, so offer never fails for capacity; a null buffer throws.
     */
    public boolean add(VideoFrameBuffer buffer) {
        // Thread safe so we can use the return value
        return this.inBuffer.offer(buffer);
    }

    /**
     * Blocks until a buffer arrives. Returns null if the waiting thread is interrupted, so callers
     * must check.
     */
    public VideoFrameBuffer retrieve() {
        try {
            // Thread safe and will wait forever for a buffer
            return this.inBuffer.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    public int bufferCount() {
        return this.inBuffer.size();
    }

    /**
     * Taken buffers get their positions reset for reuse before the queue is emptied.
     */
    public void clearBuffer() {
        for(int i = 0, count = this.inBuffer.size(); i < count; i++) {
            try {
                VideoFrameBuffer buf = this.inBuffer.take();
                // reset the buffer position so it can be re-used
                ((Buffer) buf.getSampleBuffer()).clear();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        this.inBuffer.clear();
    }

}
