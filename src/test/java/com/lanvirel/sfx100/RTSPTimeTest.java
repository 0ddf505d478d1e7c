/*
 * Checks what RTSPPlay and RTSPPause replies write into a shared RTSPTime. This covers the range
 * type and ends, the numeric start, and the RTP-Info rtptime that RTP then measures timestamps
 * from.
 */
package com.lanvirel.sfx100;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

import okio.Buffer;

public class RTSPTimeTest {

    @Test
    public void playReplyGivesRangeAndRtpClockReference() throws IOException {
        RTSPTime time = liveTime();
        RTSPPlay play = new RTSPPlay();
        play.setRtspTime(time);
        play.receivedResponse(("RTSP/1.0 200 OK\r\nCSeq: 4\r\nRange: npt=0.000-\r\n"
                + "RTP-Info: url=rtsp://127.0.0.1/h264/video.sdp?camera=12;seq=4;rtptime=123456\r\n\r\n").getBytes(), null);
        // The clock is set after the reply; the timestamp assertions below need it.
        time.setRtpClock(90000);

        assertEquals("npt=0.000-", time.getRangeType() + "=" + time.getRangeFrom() + "-" + time.getRangeTo());
        assertEquals(0, time.getFrom());
        assertEquals(123456, time.getRtpTime());
        // 2.5 s of 90 kHz ticks after the reply's rtptime
        RTP rtp = new RTP(new Buffer().write(RtpPackets.rtp(5, 123456 + 225000, true, new byte[]{0x41})));
        rtp.setRtspTime(time);
        assertEquals(2.5, rtp.getTimestamp(), 1e-9);
        // The tick keeps only the whole seconds of 2.5.
        assertEquals(2, rtp.getTick());

        time.setRange("npt=12.5-30");
        // parse re-reads the range string just set; from 12.5 the whole-number start is 12.
        time.parse();
        assertEquals("12.5", time.getRangeFrom());
        assertEquals("30", time.getRangeTo());
        assertEquals(12, time.getFrom());
    }

    @Test
    public void partsMissingFromAReplyKeepTheirValues() {
        // a live camera may leave out RTP-Info, and a PAUSE reply the Range
        RTSPTime time = liveTime();
        RTSPPlay play = new RTSPPlay();
        play.setRtspTime(time);
        play.receivedResponse("RTSP/1.0 200 OK\r\nCSeq: 4\r\nRange: npt=now-\r\n\r\n".getBytes(), null);

        assertEquals("now", time.getRangeFrom());
        // "now" gives a numeric start of 0, and with no RTP-Info the rtptime keeps its 0.
        assertEquals(0, time.getFrom());
        assertEquals(0, time.getRtpTime());

        RTSPPause pause = new RTSPPause();
        pause.setRtspTime(time);
        pause.receivedResponse("RTSP/1.0 200 OK\r\nCSeq: 5\r\n\r\n".getBytes(), null);

        // A PAUSE reply without Range leaves the whole range as the PLAY reply set it.
        assertEquals("npt=now-", time.getRangeType() + "=" + time.getRangeFrom() + "-" + time.getRangeTo());
    }

    /** As EvoCamera.connect() sets it: the first PLAY asks for "npt=now-". */
    private static RTSPTime liveTime() {
        // The end of the range is empty, so the range reads as an open "npt=now-".
        RTSPTime time = new RTSPTime();
        time.setRangeType("npt");
        time.setRangeFrom("now");
        time.setRangeTo("");
        time.setScale("1.0");
        return time;
    }
}
