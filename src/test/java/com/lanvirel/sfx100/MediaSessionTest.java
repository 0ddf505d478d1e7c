/*
 * Parses a two-track SDP with MediaSession and checks that each attribute line lands on the
 * subsession whose m= line it follows. It also checks that the video MediaFormat is built only
 * when sprop-parameter-sets are present, and only once.
 */
package com.lanvirel.sfx100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    /**
     * The session-level a=control:* comes before any m= line, so neither subsession's control
     * should take it.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Live\r\nt=0 0\r\n"
            + "a=control:*\r\n"
            + "m=video 0 RTP/AVP 96\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1; profile-level-id=42001e; sprop-parameter-sets=Z0IAHpWoLQQ=,aM48gA==\r\n"
            + "a=framerate:29.97\r\n"
            + "a=framesize:96 1280-720\r\n"
            + "a=control:trackID=1\r\n"
            + "m=audio 0 RTP/AVP 0\r\n"
            + "a=control:trackID=2\r\n";

    @Test
    public void sdpLinesFillTheSubsessionTheyFollow() {
        MediaSession session = new MediaSession(SDP);

        MediaSubsessionAttributes video = session.getSubsessions().get("video").getAttributes();
        assertEquals(96, video.getPayload());
        assertEquals("90000", video.getRtpMap().get("CLOCK"));
        assertEquals("H264", video.getRtpMap().get("CODEC"));
        // fmtp keys come back upper-cased, and the space after each ";" is not part of the next
        // key.
        assertEquals("Z0IAHpWoLQQ=,aM48gA==", video.getFmtp().get("SPROP-PARAMETER-SETS"));
        assertEquals("42001e", video.getFmtp().get("PROFILE-LEVEL-ID"));
        // The fractional rate 29.97 comes back as 29.
        assertEquals(29, video.getFrameRate());
        assertEquals(1280, video.getWidth());
        assertEquals(720, video.getHeight());
        assertEquals("trackID=1", video.getControl());
        // The audio section's control line must not overwrite the video's, which came earlier.
        assertEquals("trackID=2", session.getSubsessions().get("audio").getAttributes().getControl());
    }

    @Test
    public void formatIsHandedOutOnceAndNeedsParameterSets() {
        MediaSession session = new MediaSession(SDP);

        MediaFormat format = session.getVFD();
        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, format.getInteger(MediaFormat.KEY_HEIGHT));
        // A second call returns null, so a caller gets the format once.
        assertNull(session.getVFD());

        MediaSession withoutSets = new MediaSession(SDP.replace("; sprop-parameter-sets=Z0IAHpWoLQQ=,aM48gA==", ""));
        assertNull(withoutSets.getVFD());
        assertFalse(withoutSets.isVfdCreated());
    }

    @Test
    public void framesizeOfAThreeDigitPayloadTypeSizesTheFormat() {
        // Replacing "96" changes only the payload type, in the m=, rtpmap, fmtp and framesize
        // lines, so the size must still be matched to a three-digit payload number.
        MediaFormat format = new MediaSession(SDP.replace("96", "100")).getVFD();

        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, format.getInteger(MediaFormat.KEY_HEIGHT));
    }
}
