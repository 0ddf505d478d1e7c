package com.quabera.onvu360.model;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodecInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class YUVFrameTest
{
    private static byte[] bytes( ByteBuffer plane )
    {
        byte[] b = new byte[plane.capacity()];
        ByteBuffer d = plane.duplicate();
        d.clear();
        d.get(b);
        return b;
    }

    @Test
    public void nv12SplitsIntoPlanesFromTheBufferPosition()
    {
        // 4 x 2: eight Y bytes, then U,V pairs for the two 2 x 2 blocks; two bytes before the
        // frame, as a decoder's output offset leaves them.
        byte[] nv12 = { 99, 99,  1, 2, 3, 4, 5, 6, 7, 8,  10, 20, 11, 21 };
        ByteBuffer[] inputs = { ByteBuffer.allocateDirect(nv12.length), ByteBuffer.allocate(nv12.length) };
        for (ByteBuffer input : inputs)
        {
            input.put(nv12).position(2);
            YUVFrame frame = new YUVFrame(input, 4, 2,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, bytes(frame.getyPlane()));
            assertArrayEquals(new byte[] { 10, 11 }, bytes(frame.getuPlane()));
            assertArrayEquals(new byte[] { 20, 21 }, bytes(frame.getvPlane()));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPlanarBufferShorterThanItsFrameIsRefused()
    {
        // 4 x 2 planar takes 8 + 2 + 2 bytes; the decoder's buffer holds one fewer.
        new YUVFrame(ByteBuffer.allocate(11), 4, 2, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }
}
