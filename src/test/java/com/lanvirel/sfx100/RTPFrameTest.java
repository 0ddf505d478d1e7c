/*
 * Feeds hand-built RTP packets through RTPFrame, using an H.264 session from a short SDP. Each
 * callback is recorded as a string: "format", or a handed-on unit as its bytes with " key" for a
 * key frame. The cases cover FU-A reassembly, single units and an aggregation packet.
 */
package com.lanvirel.sfx100;

import static com.lanvirel.sfx100.RtpPackets.fuA;
import static com.lanvirel.sfx100.RtpPackets.rtp;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RTPFrameTest {

    private final List<String> events = new ArrayList<>();
    private final RTPFrame framer = new RTPFrame();
    private final RTSPTime time = new RTSPTime();

    @Before
    public void setUp() {
        // The sprop-parameter-sets give the framer its format, so parameter sets arriving in-band
        // are not needed for it.
        framer.setSession(new MediaSession("v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0IAHpWoLQQ=,aM48gA==\r\n"));
        framer.delegate = new RTPFrame.OnRTSPFrameListener() {
            @Override
            public void mediaFormatReady(MediaFormat format, StreamInfo streamInfo) {
                events.add("format");
            }

            @Override
            public void jpegDetails(StreamInfo streamInfo) {
            }

            @Override
            public void newNALUnit(VideoFrameBuffer vfb, boolean isKeyFrame, double timestamp) {
                ByteBuffer sample = vfb.getSampleBuffer();
                byte[] data = new byte[sample.remaining()];
                sample.get(data);
                events.add(Arrays.toString(data) + (isKeyFrame ? " key" : ""));
            }
        };
        // Every packet gets this time, with a 90 kHz clock matching the rtpmap.
        time.setRangeType("npt");
        time.setRtpClock(90000);
    }

    @Test
    public void continuationWithoutStartIsDroppedAndNextUnitReassembled() throws IOException {
        // These two fragments lack a start fragment, so they produce nothing.
        process(rtp(1, 0, false, fuA(false, false, 5, new byte[]{9})));
        process(rtp(2, 0, true, fuA(false, true, 5, new byte[]{9})));
        process(rtp(3, 3000, false, fuA(true, false, 5, new byte[]{1, 2})));
        process(rtp(4, 3000, false, fuA(false, false, 5, new byte[]{3})));
        process(rtp(5, 3000, true, fuA(false, true, 5, new byte[]{4})));

        // The format event comes just before the first key frame. The three fragments are joined
        // after the start code and the rebuilt header byte 101.
        assertEquals(Arrays.asList("format", "[0, 0, 0, 1, 101, 1, 2, 3, 4] key"), events);
    }

    @Test
    public void singleUnitsPassAndInBandParameterSetsAreLeftToTheSdp() throws IOException {
        process(rtp(1, 0, true, new byte[]{0x67, 0x42, 0x00, 0x1e}));
        process(rtp(2, 0, true, new byte[]{0x68, (byte) 0xce}));
        process(rtp(3, 0, true, new byte[]{0x41, 7}));

        // Units 0x67 and 0x68 are not handed on, and with no key frame here no format event comes
        // either.
        assertEquals(Arrays.asList("[0, 0, 0, 1, 65, 7]"), events);
    }

    @Test
    public void aggregationPacketHandsOnEachUnit() throws IOException {
        // After the type byte 24, each unit has a two-byte length: 2 bytes 0x67 0x42, 3 bytes 0x65
        // 1 2, and 2 bytes 0x41 3. The first unit is dropped like the in-band units above.
        process(rtp(1, 0, true, new byte[]{24, 0, 2, 0x67, 0x42, 0, 3, 0x65, 1, 2, 0, 2, 0x41, 3}));

        assertEquals(Arrays.asList("[0, 0, 0, 1, 101, 1, 2] key", "[0, 0, 0, 1, 65, 3]"), events);
    }

    private void process(byte[] packet) throws IOException {
        // Each packet is parsed by RTP from its own okio Buffer and given the shared time before
        // the framer sees it.
        RTP rtp = new RTP(new Buffer().write(packet));
        rtp.setRtspTime(time);
        framer.processRTP(rtp);
    }
}
