/*
 * Builds a PLAY request and reads timing back from the reply. The Range header is formatted from
 * the RTSPTime set by setRtspTime. The reply's Range, RTP-Info and Scale values are written back
 * into that same RTSPTime before its parse runs, so the object must be set before both
 * startWithURL and receivedResponse.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RTSPPlay extends RTSPCommand {

    private String range;
    private String rangeFrom;
    private String rangeTo;
    private String rtpInfo;
    private String scale;
    private RTSPTime rtspTime;

    public RTSPPlay()
    {
        setTag(3);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url) {
        String msgSession = String.format("Session: %s", getSession());
        // With range type "npt", from "0.000" and an empty to, this gives "Range: npt=0.000-". The
        // value comes from rtspTime, not from the rangeFrom and rangeTo fields.
        String msgRange = String.format("Range: %s=%s-%s", rtspTime.getRangeType(), rtspTime.getRangeFrom(), rtspTime.getRangeTo());
        String msgAuthorization = null;

        if(getAuth() != null) {
            Map<String, String> params = new HashMap<String, String>();

            params.put("method", "PLAY");
            params.put("uri", url.getUri());

            if(getAuth().isDigest())
                msgAuthorization = getAuth().encodeDigest(params);
            else
                msgAuthorization = getAuth().encodeBasic();
        }

        ArrayList<String> msgFields = new ArrayList<String>();

        msgFields.add(msgSession);
        msgFields.add(msgRange);
        msgFields.add("User-Agent: (LanviRel) SFX100 -v1.0");
        if(msgAuthorization!=null)
            msgFields.add(msgAuthorization);

        getTransaction().setRequest(new RTSPMessage("PLAY", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void receivedResponse(byte[] header, byte[] body) {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
        // The substring offsets match the prefix lengths: "Range: " and "Scale: " are 7 characters
        // and "RTP-Info: " is 10. A header missing from the reply leaves its field at the earlier
        // value.
        for(String line : getTransaction().getResponse().getMessageHeaders()) {
            if(line.startsWith("Range"))
                this.range = line.substring(7);
            if(line.startsWith("RTP-Info"))
                this.rtpInfo = line.substring(10);
            if(line.startsWith("Scale"))
                this.scale = line.substring(7);
        }

        // All three values are handed over before parse runs, so it sees them together.
        rtspTime.setRange(range);
        rtspTime.setRtpInfo(rtpInfo);
        rtspTime.setScale(scale);
        rtspTime.parse();
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(String rangeTo) {
        this.rangeTo = rangeTo;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public String getRtpInfo() {
        return rtpInfo;
    }

    public void setRtpInfo(String rtpInfo) {
        this.rtpInfo = rtpInfo;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }
}
