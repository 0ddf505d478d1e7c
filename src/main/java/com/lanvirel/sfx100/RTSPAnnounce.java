/*
 * Turns a reply into a media session. The reply is wrapped as a response message and marked
 * failed; only when the transaction check passes is it marked succeeded and its body parsed.
 * startWithURL builds no request, so the transaction holds only a response.
 */
package com.lanvirel.sfx100;

class RTSPAnnounce extends RTSPCommand {

    private MediaSession mediaSession;

    public RTSPAnnounce()
    {
        setTag(16);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {

    }

    public void receivedResponse(byte[] header, byte[] body)
    {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
        getTransaction().setTransactionSucceeded(false);

        if(getTransaction().checkTransaction())
        {
            getTransaction().setTransactionSucceeded(true);
            parseSDP();
        }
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
}
