package com.lanvirel.sfx100;

/**
 * Holds one SDP media description: the media name, the port and transport tokens from its m= line,
 * and the attributes object that following a= lines fill in. The port is kept as unparsed text.
 */
class MediaSubsession {

    private String media, clientPort, type;
    private MediaSubsessionAttributes attributes;

    public MediaSubsession() {

    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getClientPort() {
        return clientPort;
    }

    public void setClientPort(String clientPort) {
        this.clientPort = clientPort;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MediaSubsessionAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(MediaSubsessionAttributes attributes) {
        this.attributes = attributes;
    }

}
