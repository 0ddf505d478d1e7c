package com.lanvirel.sfx100;

import android.media.MediaFormat;

import java.io.IOException;

import okio.Buffer;

/**
 * Turns RTP payloads into NAL units and hands each finished one to delegate. A fragmented unit is
 * held in nalFragment across calls until its stop bit arrives. Both delegate and session must be
 * set before packets are processed.
 */
class RTPFrame {

    //RTP payload types for aggregated and fragmented NAL units
    public static final int STAP_A = 24;
    public static final int FU_A = 28;
    public static final int FU_B = 29;

    private NALU nalFragment;

    private MediaSession session;
    private boolean sendJPEGDetails;
    public OnRTSPFrameListener delegate;

    public RTPFrame() {
    }

    //Parse an RTP packet into NAL units, reassembling fragmented NALUs
    public void processRTP(RTP rtp) throws IOException {

        if(rtp.getPayload() == null) {
            return;
        }

        Buffer frame = rtp.getPayload();

        // The first payload byte is split into the unshifted top three bits and a five-bit type.
        // For example, 0x7C gives nri 0x60 and type 28, which is FU_A.
        int frameHeader = rtp.getPayload().getByte(0) & 0xff;

        int nri = frameHeader & 0xE0;
        int packetType = frameHeader & 0x1F;

        //Check is this is a single NALUnit packet
        if (23 >= packetType && packetType > 0) {

            if(!(packetType == 7 || packetType == 8)) {

                // readByteArray consumes the whole buffer, so the header byte stays at index 0 of
                // data.
                handOnUnit(frame.readByteArray(), nri, packetType, rtp);
            }

            //Ignore these NALU type but destroy frame resources
            frame.clear();

            return;
        }

        //An aggregation packet holds whole NAL units, each after its 16-bit size
        if (packetType == STAP_A) {
            frame.skip(1);
            while (frame.size() > 2) {
                byte[] data = frame.readByteArray(frame.readShort() & 0xFFFF);
                int unitType = data[0] & 0x1F;
                if(!(unitType == 7 || unitType == 8)) {
                    handOnUnit(data, data[0] & 0xE0, unitType, rtp);
                }
            }
            frame.clear();
            return;
        }

        //This part is used only if this is a fragmented NALU
        if (packetType == FU_A || packetType == FU_B) {

            // The second byte holds start (bit 7), stop (bit 6) and the original type (low five
            // bits). For example, 0x85 gives start 1, stop 0 and type 5.
            int typeHeader = frame.getByte(1) & 0xFF;
            int startBit = (typeHeader & 128) >> 7;
            int stopBit = (typeHeader & 64) >> 6;
            int nalUnitType = typeHeader & 0x1F;

            int pos = 2;

            if(packetType == FU_B) {
                pos += 2; //skip frameHeader and typeHeader (2 bytes) and two more for decoding order number (DON)
            }

            // Skipping leaves only fragment payload to read.
            frame.skip(pos);

            if(startBit == 1) //Start of a fragmented NAL unit
            {
                // Because nri is unshifted, nri + nalUnitType rebuilds the original header byte.
                // For example, 0x60 + 5 = 0x65.
                nalFragment = new NALU(frame.readByteArray(), nri + nalUnitType, true, false);

                nalFragment.setNri(nri);
                nalFragment.setType(nalUnitType);
                nalFragment.setTimestamp(rtp.getTimestamp());
                nalFragment.setTick(rtp.getTick());
                nalFragment.setSession(session);

            } else if(nalFragment != null) {
                // Continuation packets arriving with no started fragment are dropped.
                nalFragment.appendData(frame.readByteArray());
            }

            //If this is end of this nal "stop bit" then...
            if (stopBit == 1) {

                //After inital SPS and PPS if media format not created
                //do it now
                if(!session.isVfdCreated())
                {
                    // mediaFormatReady is sent only when the session reports the format created
                    // after getVFD has run.
                    MediaFormat vfd = session.getVFD();
                    if(session.isVfdCreated()) {
                        delegate.mediaFormatReady(vfd, session.getCurrentSI());
                    }
                }

                if(nalFragment != null) {
                    delegate.newNALUnit(nalFragment.getSampleBuffer(), nalFragment.isKeyFrame(), nalFragment.getTimestamp());
                    // After delivery, only a packet with the start bit begins the next fragmented
                    // unit.
                    nalFragment = null;
                }
            }

            //Release frame resources
            frame.clear();
        }
    }

    /** Hands on one whole NAL unit, its header byte at index 0 of data. */
    private void handOnUnit(byte[] data, int unitNri, int unitType, RTP rtp) {
        NALU nalUnit = new NALU(data, 0, false, false);

        nalUnit.setNri(unitNri);
        nalUnit.setType(unitType);
        nalUnit.setTimestamp(rtp.getTimestamp());
        nalUnit.setTick(rtp.getTick());
        nalUnit.setSession(session);

        delegate.newNALUnit(nalUnit.getSampleBuffer(), nalUnit.isKeyFrame(), nalUnit.getTimestamp());
    }

    public MediaSession getSession() {
        return session;
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

    public interface OnRTSPFrameListener
    {
        void mediaFormatReady(MediaFormat format, StreamInfo streamInfo);
        void jpegDetails(StreamInfo streamInfo);
        void newNALUnit(VideoFrameBuffer vfb, boolean isKeyFrame, double timestamp);
    }
}
