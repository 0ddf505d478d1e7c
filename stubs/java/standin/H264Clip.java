package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * STAND-IN, part of the camera stand-in (see CameraStandIn): an Annex-B H.264 file split into NAL units and grouped into frames: each frame is the NAL units
 * up to and including one picture slice (types 1 to 5), as the clip in stubs/data has one slice
 * a picture. The first SPS and PPS go into the SDP.
 */
class H264Clip {

    final List<List<byte[]>> frames = new ArrayList<>();
    byte[] sps;
    byte[] pps;

    H264Clip(Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        List<byte[]> frame = new ArrayList<>();
        for (byte[] nal : splitAnnexB(data)) {
            int type = nal[0] & 0x1F;
            if (type == 7 && sps == null) {
                sps = nal;
            } else if (type == 8 && pps == null) {
                pps = nal;
            }
            frame.add(nal);
            if (type >= 1 && type <= 5) {
                frames.add(frame);
                frame = new ArrayList<>();
            }
        }
        if (sps == null || pps == null || frames.isEmpty()) {
            throw new IOException("no SPS, PPS or picture in " + file);
        }
    }

    /** "packetization-mode=1;profile-level-id=...;sprop-parameter-sets=<sps>,<pps>" */
    String fmtp() {
        Base64.Encoder b64 = Base64.getEncoder();
        return String.format("packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s",
                sps[1], sps[2], sps[3], b64.encodeToString(sps), b64.encodeToString(pps));
    }

    /** NAL units between 00 00 01 / 00 00 00 01 start codes, without the codes. */
    static List<byte[]> splitAnnexB(byte[] d) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < d.length) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) {
                    nals.add(trimmed(d, start, i));
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < d.length) {
            nals.add(trimmed(d, start, d.length));
        }
        return nals;
    }

    // Drops the zero bytes before the next start code (the first byte of a 4-byte code).
    private static byte[] trimmed(byte[] d, int from, int to) {
        while (to > from && d[to - 1] == 0) {
            to--;
        }
        byte[] nal = new byte[to - from];
        System.arraycopy(d, from, nal, 0, nal.length);
        return nal;
    }
}
