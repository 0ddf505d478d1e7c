/*
 * Splits a 4:2:0 frame into three direct buffers, a full-size Y plane and quarter-size U and V
 * planes, and records per-plane strides for later readers. A byte array is read as a Y plane
 * followed by interleaved U/V pairs; a ByteBuffer is copied plane by plane when the format is
 * YUV420 planar, and otherwise handed to a native NV12 converter loaded at class initialization.
 */
package com.quabera.onvu360.model;

import android.media.MediaCodecInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class YUVFrame {

    ByteBuffer yPlane;
    ByteBuffer uPlane;
    ByteBuffer vPlane;
    int YStride;
    int UStride;
    int VStride;
    int w;
    int h;

    static {
        System.loadLibrary("native-lib");
    }

    public YUVFrame(byte[] imageByteArray, int width, int height) {

        w = width;
        h = height;

        yPlane = ByteBuffer.allocateDirect(h * w);
        uPlane = ByteBuffer.allocateDirect((h * w) / 4);
        vPlane = ByteBuffer.allocateDirect((h * w) / 4);

        YStride = w;
        // Rounds up, so a width of 5 gives a chroma stride of 3, while the ByteBuffer constructor
        // uses w / 2 and would give 2.
        UStride = (w + 1) / 2;
        VStride = UStride;

        byte[] ytmp = new byte[h * w];

        // The array must hold at least w*h bytes, or the copy throws IndexOutOfBoundsException.
        System.arraycopy(imageByteArray, 0, ytmp, 0, ytmp.length);

        byte[] utmp = new byte[(h * w) / 4];
        byte[] vtmp = new byte[(h * w) / 4];

        // De-interleave the UV plane that follows the Y plane
        int i = 0;
        // Runs only when chroma bytes follow the Y plane; for w=4, h=2 the Y plane is bytes 0-7,
        // so U takes bytes 8 and 10 and V takes 9 and 11.
        for (int j = ytmp.length; ytmp.length < imageByteArray.length && i < utmp.length; i ++, j+=2) {
            utmp[i] = imageByteArray[j];
            vtmp[i] = imageByteArray[j+1];
        }

        // Each put leaves the plane's position at its end, so consumers must rewind or read by
        // absolute index.
        yPlane.put(ytmp);
        uPlane.put(utmp);
        vPlane.put(vtmp);

    }

    public YUVFrame(ByteBuffer input, int width, int height, int format) {

        try {

            w = width;
            h = height;

            YStride = w;
            UStride = w / 2;
            VStride = w / 2;

            yPlane = ByteBuffer.allocateDirect(h * w);
            uPlane = ByteBuffer.allocateDirect((h * w) / 4);
            vPlane = ByteBuffer.allocateDirect((h * w) / 4);

            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {

                byte[] ytmp = new byte[h * w];
                byte[] utmp = new byte[(h * w) / 4];
                byte[] vtmp = new byte[(h * w) / 4];


                // Relative gets advance the input's position and throw when too few bytes remain;
                // the frame is then refused with an exception rather than left partly filled.
                input.get(ytmp, 0, ytmp.length);
                input.get(utmp, 0, utmp.length);
                input.get(vtmp, 0, vtmp.length);

                yPlane.put(ytmp);
                uPlane.put(utmp);
                vPlane.put(vtmp);

            } else {

                NV12TOYUVP(input, yPlane, uPlane, vPlane, w, h);
            }

        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Too few bytes for a " + w + "x" + h + " planar frame", e);
        }

    }

    public ByteBuffer getyPlane() {
        return yPlane;
    }

    public ByteBuffer getuPlane() {
        return uPlane;
    }

    public ByteBuffer getvPlane() {
        return vPlane;
    }

    public int getYStride() {
        return YStride;
    }

    public int getUStride() {
        return UStride;
    }

    public int getVStride() {
        return VStride;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    private static native void NV12TOYUVP(ByteBuffer input, ByteBuffer y, ByteBuffer u, ByteBuffer v, int Width, int Height);
    private static native void Unpack(ByteBuffer input, ByteBuffer y, ByteBuffer u, ByteBuffer v, int Width, int Height);

}
