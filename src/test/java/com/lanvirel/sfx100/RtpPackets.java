package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

/**
 * Builds RTP packets by hand: version 2, payload type 96, no CSRC or extension.
 */
final class RtpPackets {

    private RtpPackets() {
    }

    static byte[] rtp(int seq, long timestamp, boolean marker, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(12 + payload.length);
        packet.put((byte) 0x80);
        packet.put((byte) ((marker ? 0x80 : 0) | 96));
        packet.putShort((short) seq);
        packet.putInt((int) timestamp);
        packet.putInt(0x11223344);
        packet.put(payload);
        return packet.array();
    }

    /** An FU-A payload: indicator with NRI 3, then start/end bits and the unit's type. */
    static byte[] fuA(boolean start, boolean end, int type, byte[] fragment) {
        byte[] payload = new byte[fragment.length + 2];
        payload[0] = (byte) (0x60 | 28);
        payload[1] = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | type);
        System.arraycopy(fragment, 0, payload, 2, fragment.length);
        return payload;
    }

    /** The RTSP interleaved frame: '$', channel, 16-bit length, packet. */
    static byte[] interleaved(int channel, byte[] packet) {
        ByteBuffer frame = ByteBuffer.allocate(4 + packet.length);
        frame.put((byte) '$');
        frame.put((byte) channel);
        frame.putShort((short) packet.length);
        frame.put(packet);
        return frame.array();
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer all = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }
}
