/*
 * Builds a DESCRIBE request that asks for SDP, then reads the reply. A reply that passes the
 * transaction check yields a MediaSession built from its body. A 401 reply instead sets needAuth
 * and keeps the server's authentication challenge, which getAuthHeader returns.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RTSPDescribe extends RTSPCommand {

    private boolean needAuth;
    private String authHeader;
    private MediaSession mediaSession;

    public RTSPDescribe()
    {
        setTag(1);
        setTransaction(new RTSPTransaction());
    }

    public void receivedResponse(byte[] header, byte[] body)
    {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
        getTransaction().setTransactionSucceeded(false);

        // needAuth is cleared on every reply, so a success after a 401 no longer reports it.
        // authHeader is not cleared and keeps its last value.
        needAuth = false;

        if(getTransaction().checkTransaction()) {

            getTransaction().setTransactionSucceeded(true);
            parseSDP();

        } else if( getTransaction().getResponse().getCode() == 401 ) {
            this.needAuth = true;

            // If several WWW-Authenticate lines arrive, the last one wins. substring(18) drops
            // "WWW-Authenticate" (16 characters) plus the colon and space.
            for(String line : getTransaction().getResponse().getMessageHeaders()) {
                if(line.startsWith("WWW-Authenticate"))
                    authHeader = line.substring(18);
            }
        }
    }

    public void startWithURL(RTSPUrl url)
    {
        String msgAuthorization = null;

        if(getAuth() != null) {
            // Digest encoding gets the method name and uri; encodeBasic is given neither.
            Map<String, String> params = new HashMap<String, String>();

            params.put("method", "DESCRIBE");
            params.put("uri", url.getUri());

            if(getAuth().isDigest())
                msgAuthorization = getAuth().encodeDigest(params);
            else
                msgAuthorization = getAuth().encodeBasic();
        }

        ArrayList<String> msgFields = new ArrayList<>();

        msgFields.add("Accept: application/sdp");
        msgFields.add("User-Agent: (LanviRel) SFX100 -v1.0");
        // The Session header is added only when a session is set, so a command with no session
        // sends none.
        if(getSession()!=null)
            msgFields.add(String.format("Session: %s", getSession()));
        if(msgAuthorization!=null)
            msgFields.add(msgAuthorization);

        getTransaction().setRequest(new RTSPMessage("DESCRIBE", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void parseSDP() {
        setMediaSession(new MediaSession(getTransaction().getResponse().getMessageBody()));
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }
}
