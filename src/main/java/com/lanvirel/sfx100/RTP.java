package com.lanvirel.sfx100;

import java.io.IOException;

import okio.Buffer;

/**
 * Parses an RTP packet held in an okio Buffer. The constructor reads the fixed header, skips any
 * CSRC list and header extension, and strips trailing padding. This leaves the buffer holding only
 * the payload, which getPayload returns as the same object. setRtspTime must be called before
 * getTimestamp or getTick, which convert the 32-bit RTP timestamp into seconds relative to the
 * stream's reference RTP time and clock rate.
 */
class RTP {

    private Buffer rtpData;
    private RTSPTime rtspTime;
    private int headerLength, version, pt, sequence, ssrc, csrc;
    private boolean padding, extension, marker;
    private long timestamp;

    public RTP(Buffer data) throws IOException {

        this.rtpData = data;
        this.headerLength = 0;

        // Fixed RTP Header
        int part1 = (this.rtpData.readByte() & 0xFF);
        // Only the top two bits are checked. Binary 10, as in first byte 0x80, yields version 2,
        // and anything else yields 0.
        this.version = ((part1 & 0xC0) == 128) ? 1 : 0;
        if (this.version == 1) {
            this.version = 2;
        }
        this.padding = (part1 & 0x20) > 0;
        this.extension = (part1 & 0x10) > 0;
        // The low four bits hold the CSRC count, from 0 to 15.
        this.csrc = part1 & 0x0F;

        // Marker and Payload type
        int part2 = (this.rtpData.readByte() & 0xFF);
        this.marker = (part2 & 0x80) > 0;
        this.pt = part2 & 0x7F;

        // Sequence Number (2)
        this.sequence = (this.rtpData.readShort() & 0xFFFF);
        this.headerLength += 4;

        // Timestamp (4)
        this.timestamp = (this.rtpData.readInt() & 0xFFFFFFFFL);
        this.headerLength += 4;

        // Synchronization Source Identifier (32 bits)
        this.ssrc = this.rtpData.readInt();
        this.headerLength += 4;

        // CSRC List (CSRC Count x 32)
        if(this.csrc > 0) {
            try {
                // Each CSRC entry is 4 bytes. An IOException from skip is ignored, while
                // headerLength still counts the full list.
                this.rtpData.skip(4L * this.csrc);
            } catch (IOException e) {}
            this.headerLength += 4 * this.csrc;
        }

        // If extension bit is set then we have extension data
        if(this.extension) {
            long rawExLength = this.rtpData.readInt();
            this.headerLength += 4;
            // The low 16 bits give the extension length in 32-bit words. A value of 2 skips 8
            // bytes, and the upper 16 profile bits are ignored.
            long extensionLength = 4 * (rawExLength & 0xFFFF);

            try {
                this.rtpData.skip(extensionLength);
            } catch (IOException e) {}
            this.headerLength += extensionLength;
        }

        // With the padding bit set, the last byte counts the padding bytes that end the packet
        if(this.padding) {
            // The last byte gives the padding count. With 100 bytes left and a last byte of 4, the
            // first 96 bytes are kept as payload.
            byte[] payload = this.rtpData.readByteArray(this.rtpData.size() - (this.rtpData.getByte(this.rtpData.size() - 1) & 0xFF));
            this.rtpData.clear();
            this.rtpData.write(payload);
        }
    }

    public Buffer getPayload() {
        return this.rtpData;
    }

    public double getTimestamp() {
        if(this.rtspTime.getRangeType().equalsIgnoreCase("ntp")) {
            // Seconds are computed as from plus (timestamp - rtpTime) / clock. With a 90000 Hz
            // clock and a difference of 180000, this adds 2.0 seconds to from.
            return (this.rtspTime.getFrom() * 1.0) + (((this.timestamp - this.rtspTime.getRtpTime()) * 1.0) / (this.rtspTime.getRtpClock() * 1.0));
        } else {
            return ((this.timestamp - this.rtspTime.getRtpTime()) * 1.0) / (this.rtspTime.getRtpClock() * 1.0);
        }
    }

    public long getTick() {
        if(this.rtspTime.getRangeType().equalsIgnoreCase("ntp")) {
            // Integer division truncates. A difference of 135000 at 90000 Hz adds 1, not 1.5.
            return this.rtspTime.getFrom() + (this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock();
        } else {
            return (this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock();
        }
    }

    public void setRtspTime(RTSPTime time) {
        this.rtspTime = time;
    }

    public int getPayloadType() {
        return this.pt;
    }
}
