/*
 * Builds a PAUSE request for the current session and reads the Range header of the reply into an
 * RTSPTime. setRtspTime must be called before a reply arrives, because receivedResponse writes the
 * range into that object and calls its parse.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RTSPPause extends RTSPCommand{

    private String range;
    private RTSPTime rtspTime;

    public RTSPPause() {
        setTag(4);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {
        // The Session header is always sent. OPTIONS, DESCRIBE and SETUP add it only when a
        // session is set.
        String msgSession = String.format("Session: %s", getSession());
        String msgAuthorization = null;

        if(getAuth() != null) {
            Map<String, String> params = new HashMap<>();

            params.put("method", "PAUSE");
            params.put("uri", url.getUri());

            if(getAuth().isDigest())
                msgAuthorization = getAuth().encodeDigest(params);
            else
                msgAuthorization = getAuth().encodeBasic();
        }

        ArrayList<String> msgFields = new ArrayList<>();

        msgFields.add(msgSession);
        msgFields.add("User-Agent: (LanviRel) SFX100 -v1.0");
        if(msgAuthorization!=null)
            msgFields.add(msgAuthorization);

        getTransaction().setRequest(new RTSPMessage("PAUSE", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void receivedResponse(byte[] header, byte[] body)
    {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));

        for(String line : getTransaction().getResponse().getMessageHeaders())
        {
            // "Range: " is 7 characters, so "Range: npt=5.0-" keeps "npt=5.0-". If the reply has
            // no Range line, range keeps its earlier value (null at first), and that value is what
            // the time object receives.
            if(line.startsWith("Range"))
                this.range = line.substring(7);
        }

        rtspTime.setRange(range);
        rtspTime.parse();
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }
}
