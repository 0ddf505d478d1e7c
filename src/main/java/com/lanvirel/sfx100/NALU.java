package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

import okio.Buffer;

/**
 * Assembles one H.264 NAL unit in Annex B form inside an okio Buffer. It adds the start code and
 * header byte as needed and lets more payload be appended, for example from fragments.
 * getSampleBuffer then copies the whole unit into a VideoFrameBuffer with its key-frame flag,
 * timestamp, tick and byte size, and empties the unit. The type must be set before that call,
 * because the key-frame flag is derived from it.
 */
class NALU {

    private MediaSession session;
    private Buffer nData;
    private int nri, type;
    private double timestamp;
    private long tick;

    public NALU(byte[] data, int header, boolean hasHeader, boolean hasStartCode) {
        this.nData = new Buffer();

        // The 00 00 00 01 start code is written only when the input lacks one.
        if (!hasStartCode) {
            nData.write(new byte[]{0x00, 0x00, 0x00, 0x01});
        }

        if (hasHeader) {
            // Only the low 8 bits of the int are written, right after the start code and before
            // the payload.
            nData.writeByte(header);
        }

        nData.write(data);

    }

    public void appendData(byte[] data) {
        nData.write(data);
    }

    public byte[] getDataBuffer() {
        // readByteArray consumes the buffer, so a later getSampleBuffer sees no data.
        return nData.readByteArray();
    }

    public VideoFrameBuffer getSampleBuffer() {
        Buffer cBuffer = this.nData.clone();   // Cloned so the original size is still available below
        ByteBuffer bf = ByteBuffer.allocate((int) cBuffer.size());
        bf.put(cBuffer.readByteArray());
        ((java.nio.Buffer) bf).flip();
        // The size is taken from the original before it is cleared, and equals the byte count
        // copied into bf.
        VideoFrameBuffer vBuffer = new VideoFrameBuffer(bf, this.isKeyFrame(), this.getTimestamp(), this.getTick(), (int) this.nData.size());
        cBuffer.clear();
        // Clearing empties this unit, so each call hands its bytes to one frame only.
        this.nData.clear();
        return vBuffer;
    }

    public boolean isKeyFrame() {
        // H.264 NAL unit type 5 is an IDR slice, so only that type counts as a key frame.
        return type == 5;
    }

    /* Getters/Setters */
    public MediaSession getSession() {
        return session;
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

    public int getNri() {
        return nri;
    }

    public void setNri(int nri) {
        this.nri = nri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

}
