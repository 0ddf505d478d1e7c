/*
 * Reads a REDIRECT message, taking the target from its Location header and a range; it builds no
 * request of its own.
 */
package com.lanvirel.sfx100;

public class RTSPRedirect extends RTSPCommand {

    private String location;
    private String range;

    public RTSPRedirect() {
        setTag(17);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {

    }

    public void receivedResponse(byte[] header, byte[] body) {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
        // Reset on each message, so a redirect without a Range header reports "now".
        this.range = "now";
        for (String line : getTransaction().getResponse().getMessageHeaders()) {
            if (line.startsWith("Range"))
                this.range = line.substring(11, line.length() - 12);
            if (line.startsWith("Location"))
                this.location = line.substring(10);
        }
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
