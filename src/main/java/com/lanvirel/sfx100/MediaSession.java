/*
 * Parses SDP text once, in the constructor, and turns its video description into an Android H.264
 * MediaFormat. parse walks the lines. Each m= line creates a subsession with its own attributes
 * object, and the a= lines that follow fill in that object, because they are applied to the most
 * recently created subsession. getVFD then reads the "video" subsession and takes the SPS and PPS
 * either from sprop-parameter-sets in its fmtp line or from setters when the stream carries them.
 * It returns a format with codec-specific data only the first time it succeeds.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class MediaSession {

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video

    /**
     * The key is the first token of the m= line, such as "video". A second m= line with the same
     * media name replaces the earlier entry.
     */
    private HashMap<String, MediaSubsession> subsessions;   // Media tag is the key
    private String version, origin, sessionName, time;
    private String sdp;
    private StreamInfo currentSI;
    private MediaFormat mediaFormat;

    /**
     * The a= lines before any m= line are ignored, because parseAttribute returns when this is
     * still null.
     */
    private MediaSubsession lastSubsession;
    private MediaSubsessionAttributes lastPayloadAttributes;
    private String selectedPayload;
    private boolean hasMultiplePayloads;
    /**
     * Raw parameter sets, without a start code. getVFD adds the start code when it builds csd-0
     * and csd-1.
     */
    private byte[] spsData, ppsData;
    /**
     * When true, getVFD skips SDP decoding and relies on spsData and ppsData having been set
     * through the setters.
     */
    private boolean streamBasedPropertySets;
    /**
     * Once set, getVFD returns null on every later call until setVfdCreated(false).
     */
    private boolean vfdCreated;
    private int width, height;

    public MediaSession(String sdp) {
        this.sdp = sdp;
        this.subsessions = new HashMap<>();
        this.parse();
    }

    public MediaFormat getVFD() {
        Log.d("MediaSession", "getVFD() called");
        // Without a subsession keyed "video", no format is produced.
        MediaSubsession vs = this.subsessions.get("video");
        if (vs != null) {
            MediaSubsessionAttributes attr = vs.getAttributes();
            if(!this.streamBasedPropertySets && !this.vfdCreated) {
                /*
                    Some cameras put the Property Set info in the SDP portion of the RTSP response,
                    so we have to decode the SPS and PPS from this part of the SDP response instead.
                 */
                Map fmtp = attr.getFmtp();
                // The key is upper-cased because parseAttribute stores every fmtp key in upper
                // case.
                Object spropValue = (fmtp != null) ? fmtp.get("sprop-parameter-sets".toUpperCase()) : null;
                if (!(spropValue instanceof String)) {
                    return null;
                }
                // The first two comma-separated items are taken as SPS then PPS, and any further
                // items are ignored.
                String[] sprop = ((String) spropValue).split(",");
                if (sprop.length < 2) {
                    return null;
                }
                try {
                    this.spsData = Base64.decode(sprop[0], Base64.DEFAULT);
                    this.ppsData = Base64.decode(sprop[1], Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    this.spsData = null;
                    this.ppsData = null;
                    return null;
                }
            }
            // This is also reached in stream-based mode. It then yields null until both sets have
            // been supplied.
            if(this.ppsData != null && this.spsData != null && !vfdCreated) {
                this.currentSI = new StreamInfo();
                // The frame rate comes from a=framerate and is 0 if the SDP had none.
                this.currentSI.setFps(attr.getFrameRate());
                // The format is created before the csd buffers are attached, and its size comes
                // from a=framesize, or 0 by 0 if absent.
                this.createVFD();
                // csd-0 / csd-1 are SPS / PPS prefixed with an Annex B start code
                ByteBuffer spsBB = ByteBuffer.allocate(this.spsData.length + 4);
                spsBB.put(new byte[]{0x00, 0x00, 0x00, 0x01});
                spsBB.put(this.spsData);
                // flip resets the position to 0 and the limit to the bytes written, so the whole
                // start code and SPS are readable.
                spsBB.flip();
                ByteBuffer ppsBB = ByteBuffer.allocate(this.ppsData.length + 4);
                ppsBB.put(new byte[]{0x00, 0x00, 0x00, 0x01});
                ppsBB.put(this.ppsData);
                ppsBB.flip();
                mediaFormat.setByteBuffer("csd-0", spsBB);
                mediaFormat.setByteBuffer("csd-1", ppsBB);

                System.out.println("getvfd");
                vfdCreated = true;

                return mediaFormat;
            }
        }

        return null;
    }

    public HashMap<String, MediaSubsession> getSubsessions() {
        return subsessions;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public MediaSubsession getLastSubsession() {
        return lastSubsession;
    }

    public void setLastSubsession(MediaSubsession lastSubsession) {
        this.lastSubsession = lastSubsession;
    }

    public MediaSubsessionAttributes getLastPayloadAttributes() {
        return lastPayloadAttributes;
    }

    public void setLastPayloadAttributes(MediaSubsessionAttributes lastPayloadAttributes) {
        this.lastPayloadAttributes = lastPayloadAttributes;
    }

    public byte[] getPpsData() {
        return ppsData;
    }

    public void setPpsData(byte[] ppsData) {
        this.ppsData = ppsData;
    }

    public byte[] getSpsData() {
        return spsData;
    }

    public void setSpsData(byte[] spsData) {
        this.spsData = spsData;
    }

    public boolean isHasMultiplePayloads() {
        return hasMultiplePayloads;
    }

    public void setHasMultiplePayloads(boolean hasMultiplePayloads) {
        this.hasMultiplePayloads = hasMultiplePayloads;
    }

    public boolean isStreamBasedPropertySets() {
        return streamBasedPropertySets;
    }

    public void setStreamBasedPropertySets(boolean streamBasedPropertySets) {
        this.streamBasedPropertySets = streamBasedPropertySets;
    }

    public boolean isVfdCreated() {
        return vfdCreated;
    }

    public void setVfdCreated(boolean vfdCreated) {
        this.vfdCreated = vfdCreated;
    }

    public String getSelectedPayload() {
        return selectedPayload;
    }

    public void setSelectedPayload(String selectedPayload) {
        this.selectedPayload = selectedPayload;
    }

    public StreamInfo getCurrentSI() {
        return this.currentSI;
    }

    /**
     * sessionInfo is the text after "m=". "video 0 RTP/AVP 96" gives media "video", port "0", type
     * "RTP/AVP" and payload 96. Only the first format number is kept.
     */
    private void createSubsession(String sessionInfo) {
        String[] ms = sessionInfo.split(" ");
        // A short or non-numeric m= line creates nothing, so its a= lines attach to the previous
        // subsession instead.
        if (ms.length < 4) {
            return;
        }
        int payload;
        try {
            payload = Integer.parseInt(ms[3]);
        } catch (NumberFormatException e) {
            return;
        }
        MediaSubsession subsession = new MediaSubsession();
        subsession.setMedia(ms[0]);
        subsession.setClientPort(ms[1]);
        subsession.setType(ms[2]);

        MediaSubsessionAttributes attr = new MediaSubsessionAttributes();
        // Tag and payload type are both set to the number from the m= line.
        attr.setTag(payload);
        attr.setPayload(payload);
        subsession.setAttributes(attr);
        this.subsessions.put(ms[0], subsession);
        this.setLastSubsession(subsession);

        this.setLastPayloadAttributes(attr);
    }

    private void createVFD() {
        if(this.mediaFormat != null){
            mediaFormat = null;
        }
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.getWidth(), this.getHeight());
    }

    private void parse() {

        // Splitting on runs of CR and LF handles both CRLF and bare LF and collapses blank lines.
        // A leading newline still leaves one empty first entry, which the isEmpty check skips.
        String[] lines = this.sdp.split("[\\r\\n]+");


        /* Parser */
        for(int i = 0; i < lines.length;i++) {
            if(lines[i].isEmpty()) {
                continue;
            }
            char id = lines[i].charAt(0);
            // Only the text between the first and second "=" reaches v, o, s and t, while a= lines
            // are passed whole. A line with nothing after "=", such as "s=", splits to one element
            // and is skipped.
            String[] prop = lines[i].split("=");
            if(prop.length > 1) {

                // Other line types, such as c=, b= and i=, are ignored.
                switch (id) {
                    case 'v':
                        this.setVersion(prop[1]);
                        break;
                    case 'o':
                        this.setOrigin(prop[1]);
                        break;
                    case 's':
                        this.setSessionName(prop[1]);
                        break;
                    case 't':
                        this.setTime(prop[1]);
                        break;
                    case 'a':
                        this.parseAttribute(lines[i]);
                        break;
                    case 'm':
                        this.createSubsession(prop[1]);
                        break;
                }
            }
        }

    }

    private void parseAttribute(String attribute) {

        // Subsession attributes
        if(this.getLastSubsession() == null)
            return;

        // rtpmap
        if(attribute.startsWith("a=rtpmap:")) {

            // "a=rtpmap:96 H264/90000" gives payload type "96", codec "H264" and clock "90000".
            String[] parts = attribute.split(":");
            if(parts.length < 2) {
                return;
            }
            String[] temp = parts[1].split(" ");
            if(temp.length < 2) {
                return;
            }
            String payloadType = temp[0];
            temp = temp[1].split("/");
            if(temp.length < 2) {
                return;
            }
            String codec = temp[0];
            long clock;
            try {
                // The clock is parsed only to reject non-numeric values. The map stores the
                // original text.
                clock = Long.parseLong(temp[1]);
            } catch (NumberFormatException e) {
                return;
            }

            Map<String, String> rtpmap = new HashMap<>();
            rtpmap.put("PAYLOAD_TYPE", payloadType);
            rtpmap.put("CODEC", codec);
            rtpmap.put("CLOCK", temp[1]);

            this.getLastPayloadAttributes().setRtpMap(rtpmap);

        } else if (attribute.startsWith("a=fmtp:")) {

            // Splitting on colon, space or semicolon turns "a=fmtp:96
            // packetization-mode=1;profile-level-id=42001f" into "a=fmtp", "96",
            // "packetization-mode=1" and "profile-level-id=42001f". Empty tokens from "; " are
            // skipped below.
            String[] temp = attribute.split("[: ;]");
            if(temp.length < 2) {
                return;
            }
            Map<String, String> fmtp = new HashMap<>();
            fmtp.put("PAYLOAD_TYPE", temp[1]);

            for (int i = 2; i < temp.length;i++) {
                if(temp[i].length() > 0) {

                    // The parameter sets get their own branch because Base64 padding can end them
                    // in "=", which split("=") would cut off. The substring keeps everything after
                    // the key and its "=".
                    if (temp[i].startsWith("sprop-parameter-sets")) {
                        fmtp.put("sprop-parameter-sets".toUpperCase(), temp[i].substring("sprop-parameter-sets=".length()));
                    } else {
                        // Normal key/value pair
                        String[] pair = temp[i].split("=");
                        // Pairs with no value, or with more than one "=", are dropped. Keys are
                        // upper-cased for lookup.
                        if (pair.length == 2) {
                            fmtp.put(pair[0].toUpperCase(), pair[1]);
                        }
                    }
                }
            }

            this.getLastPayloadAttributes().setFmtp(fmtp);
        }

        if(attribute.startsWith("a=control:")) {
            // The control value is kept verbatim, for example "trackID=1".
            this.getLastPayloadAttributes().setControl(attribute.substring("a=control:".length()));
        }

        if(attribute.startsWith("a=framerate:")) {
            try {
                // The rate is parsed as a float and truncated, so "29.97" becomes 29.
                this.getLastPayloadAttributes().setFrameRate((int) Float.parseFloat(attribute.substring("a=framerate:".length())));
            } catch (NumberFormatException e) {
                return;
            }
        }

        // The size follows the payload type and a space: "a=framesize:96 1280-720" gives
        // "1280-720".
        if(attribute.startsWith("a=framesize:") && attribute.length() >= 15) {
            // Skips "a=framesize:" plus the payload type field before "width-height"
            String[] temp = attribute.substring(attribute.indexOf(' ') + 1).split("-");
            // Only an exact "width-height" pair is used. It sets both the subsession attributes
            // and the session size, and the last framesize line wins.
            if(temp.length == 2) {
                int parsedHeight, parsedWidth;
                try {
                    parsedHeight = Integer.parseInt(temp[1]);
                    parsedWidth = Integer.parseInt(temp[0]);
                } catch (NumberFormatException e) {
                    return;
                }
                this.getLastPayloadAttributes().setHeight(parsedHeight);
                this.getLastPayloadAttributes().setWidth(parsedWidth);
                this.setHeight(parsedHeight);
                this.setWidth(parsedWidth);
            }

        }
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
}
