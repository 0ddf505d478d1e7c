package com.quabera.onvu360.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class RGBAFrameTest
{
    @Test
    public void nv12ConvertsWithTheShadersCoefficients()
    {
        // 4 x 2: the left 2 x 2 block Y 126, U 100, V 160; the right one Y 100, U 180, V 110.
        byte[] nv12 = { 126, 126, 100, 100,  126, 126, 100, 100,  100, (byte)160, (byte)180, 110 };
        ByteBuffer[] inputs = { ByteBuffer.allocateDirect(nv12.length), ByteBuffer.allocate(nv12.length) };
        for (ByteBuffer input : inputs)
        {
            input.put(nv12).flip();
            ByteBuffer rgba = new RGBAFrame(input, 4, 2).getImageData();
            // Pixel (0, 1) and pixel (3, 1) as R, G, B, A.
            assertEquals(0xb47049ff, rgba.getInt(4 * 4));
            assertEquals(0x465cccff, rgba.getInt(7 * 4));
        }
    }
}
