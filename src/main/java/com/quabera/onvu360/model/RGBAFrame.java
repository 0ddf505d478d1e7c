/*
 * Converts an NV12 frame into a newly allocated direct RGBA buffer through a native routine,
 * keeping the width and height it was built with.
 */
package com.quabera.onvu360.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RGBAFrame {

    int width;
    int height;
    ByteBuffer imageData;

    static {
        // Runs once at class initialization; if the library cannot load, the class cannot be used.
        System.loadLibrary("native-lib");
    }

    private static ByteBuffer cloneByteBuffer(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocateDirect(original.capacity());
        ((Buffer) original).rewind(); //copy from the beginning
        clone.put(original);
        ((Buffer) original).rewind();
        ((Buffer) clone).flip();
        return clone;
    }

    public RGBAFrame(ByteBuffer YuvImage, int width, int height) {
        this.width = width;
        this.height = height;
        // Four bytes per pixel: a 1280x720 frame needs 3,686,400 bytes.
        imageData = ByteBuffer.allocateDirect(width * height * 4);
        NV12TORGB(YuvImage, imageData, width, height);
    }

    public ByteBuffer getImageData() {
        return imageData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private static native void NV12TORGB(ByteBuffer input, ByteBuffer output, int Width, int Height);

}
