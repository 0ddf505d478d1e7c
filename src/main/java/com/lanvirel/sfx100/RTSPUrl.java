package com.lanvirel.sfx100;

/**
 * Where and as whom to connect: host and port open the socket, user and pass feed Auth, uri is the
 * path signed by Digest and url the full "rtsp://host:port/path" of the request line.
 */
public class RTSPUrl {

    private String host;
    private int port;
    private String user;
    private String pass;
    private String uri;
    private String url;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
