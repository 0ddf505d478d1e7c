/*
 * Checks that RTP skips the CSRC list and header extension before the payload, and that it turns
 * the timestamp into a tick.
 */
package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

import okio.Buffer;

public class RTPTest {

    @Test
    public void csrcAndExtensionAreSkippedBeforeThePayload() throws IOException {
        // Before the payload come 12 fixed bytes, 4 for the one CSRC, 4 for the extension header
        // and 8 for its two words: 28 bytes in all.
        Buffer packet = new Buffer()
                .writeByte(0x80 | 0x10 | 1)                  // version 2, extension, one CSRC
                .writeByte(0x80 | 96)                        // marker, payload type 96
                .writeShort(7)
                .writeInt(180000)
                .writeInt(0x11223344)
                .writeInt(0x55667788)                        // CSRC
                .writeShort(0xBEDE).writeShort(2)            // extension of two words
                .writeInt(0xAAAAAAAA).writeInt(0xBBBBBBBB)
                .write(new byte[]{0x41, 1, 2});
        RTSPTime time = new RTSPTime();
        time.setRangeType("npt");
        time.setRtpClock(90000);

        RTP rtp = new RTP(packet);
        rtp.setRtspTime(time);

        assertEquals(96, rtp.getPayloadType());
        assertArrayEquals(new byte[]{0x41, 1, 2}, rtp.getPayload().readByteArray());
        // With no rtptime reference set, 180000 ticks at 90 kHz give tick 2.
        assertEquals(2, rtp.getTick());
    }
}
