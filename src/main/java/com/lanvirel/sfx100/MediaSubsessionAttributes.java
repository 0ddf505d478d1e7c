package com.lanvirel.sfx100;

import java.util.Map;

/**
 * Holds the attribute values that MediaSession parses from the a= lines under one m= line, plus
 * the payload number from that m= line. Fields not found in the SDP keep their Java defaults: null
 * for objects and 0 for numbers.
 */
class MediaSubsessionAttributes {

    private int payload;
    /**
     * Raw maps. The rtpMap holds "PAYLOAD_TYPE", "CODEC" and "CLOCK" as strings. The fmtp map
     * holds "PAYLOAD_TYPE" and upper-cased parameter names, such as "SPROP-PARAMETER-SETS", with
     * string values.
     */
    private Map rtpMap, fmtp;
    private String control, mimeType, info;
    /**
     * width and height come from a=framesize and frameRate from a=framerate, truncated to an int.
     * tag equals payload when built from an m= line.
     */
    private int width, height, frameRate, fraction, tag;
    private float bufferDelay;
    private boolean isNative;

    public MediaSubsessionAttributes() {

    }

    public Map getRtpMap() {
        return rtpMap;
    }

    public void setRtpMap(Map rtpMap) {
        this.rtpMap = rtpMap;
    }

    public Map getFmtp() {
        return fmtp;
    }

    public void setFmtp(Map fmtp) {
        this.fmtp = fmtp;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFraction() {
        return fraction;
    }

    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getPayload() {
        return payload;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }

    public float getBufferDelay() {
        return bufferDelay;
    }

    public void setBufferDelay(float bufferDelay) {
        this.bufferDelay = bufferDelay;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }

}
