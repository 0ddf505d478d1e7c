/*
 * Holds one RTSP message in one of two directions. The byte-array constructor takes a received
 * header block and an optional body, then parses the header for the status code, the CSeq and the
 * list of header lines. The other constructor formats an outgoing request as a request line, CSeq,
 * the given headers and a blank line, and encodes it in Base64 when useHTTP is set. getData
 * returns the stored text as bytes for sending.
 */
package com.lanvirel.sfx100;

import android.util.Base64;

import java.util.ArrayList;

class RTSPMessage {

    private String method;
    private String session;
    private String url;
    private int code;
    private int cSeq;
    private String message;
    private String messageBody;
    private ArrayList<String> messageHeaders;
    private boolean useHTTP;

    public RTSPMessage(byte[] httpMessage, byte[] responseBody, boolean useHTTP) {

        // With a null header, message and messageHeaders stay null and code stays 0.
        if(httpMessage != null)
            this.message = new String(httpMessage);
        if(responseBody != null)
            this.messageBody = new String(responseBody);
        this.useHTTP = useHTTP;

        System.out.println("RTSPMessage = " + this.message);
        if (messageBody != null)
            System.out.println("RTSPMessage = " + this.messageBody);

        if(message != null)
            this.parseMessage();
    }

    public RTSPMessage(String method, String urlString, int cSeq, ArrayList<String> headers, boolean useHTTP) {

        this.method = method;
        this.url = urlString;
        this.cSeq = cSeq;
        this.useHTTP = useHTTP;

        // For example, method DESCRIBE with cSeq 2 starts "DESCRIBE <url> RTSP/1.0\r\nCSeq:
        // 2\r\n", followed by one CRLF-ended line per header.
        StringBuilder sb = new StringBuilder(String.format("%s %s RTSP/1.0\r\nCSeq: %d\r\n", this.method, this.url, this.cSeq));

        if(headers!=null) {
            for(String header : headers) {
                sb.append(String.format("%s\r\n", header ));
            }
        }
        // The trailing empty line marks the end of the header block.
        sb.append("\r\n");

        //Only the method and sequence are logged so credentials stay out of the log
        System.out.println(String.format("RTSPMessage = %s CSeq: %d", this.method, this.cSeq));

        // NO_WRAP keeps the whole Base64 text on one line with no inserted line breaks.
        if(this.useHTTP)
            this.message = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
        else
            this.message = sb.toString();
    }

    public byte[] getData() {
        // Uses the platform default charset. In HTTP mode these bytes are the Base64 characters,
        // not the raw request.
        return message.getBytes();
    }

    public ArrayList<String> getMessageHeaders() {
        return messageHeaders;
    }

    public void setMessageHeaders(ArrayList<String> messageHeaders) {
        this.messageHeaders = messageHeaders;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getcSeq() {
        return cSeq;
    }

    public void setcSeq(int cSeq) {
        this.cSeq = cSeq;
    }

    public boolean isUseHTTP() {
        return useHTTP;
    }

    public void setUseHTTP(boolean useHTTP) {
        this.useHTTP = useHTTP;
    }

    private void parseMessage() {
        // Splitting on runs of CR and LF drops blank lines, so an empty line yields no entry.
        String [] lines = message.split("[\\r\\n]+");
        messageHeaders = new ArrayList<>(4);

        for(int i=0; i<lines.length; i++) {
            String line = lines[i];
            if(line.length() > 0) {
                // A status line such as "RTSP/1.0 401 Unauthorized" gives code 401, taken from the
                // second space-separated token.
                if(line.startsWith("RTSP"))
                    this.code = Integer.parseInt(line.split(" ")[1]);
                else {
                    messageHeaders.add(line);
                    // Every non-status line, CSeq included, goes into messageHeaders. "CSeq: 7"
                    // gives 7; parseInt succeeds only when the value follows a single space after
                    // the colon.
                    if(line.startsWith("CSeq"))
                        this.cSeq = Integer.parseInt(line.split(" ")[1]);
                }
            }
        }
    }
}
