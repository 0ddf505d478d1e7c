/*
 * Builds a SETUP request that asks for either UDP transport on fixed client ports or interleaved
 * TCP, then reads the reply. The reply's Session value is stored in the inherited session field.
 * In UDP mode the client and server port pairs are also taken from the Transport header. setUDP
 * must be called before startWithURL and left unchanged until the reply, since both read it.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RTSPSetup extends RTSPCommand {

    private int clientRTPPort;
    private int clientRTCPPort;
    private int serverRTPPort;
    private int serverRTCPPort;
    /**
     * Chooses the transport; false, the default, means interleaved TCP.
     */
    private boolean UDP;

    public RTSPSetup()
    {
        setTag(2);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {
        String msgAuthorization = null;

        if(getAuth() != null) {
            Map<String, String> params = new HashMap<String, String>();

            params.put("method", "SETUP");
            params.put("uri", url.getUri());

            if(getAuth().isDigest())
                msgAuthorization = getAuth().encodeDigest(params);
            else
                msgAuthorization = getAuth().encodeBasic();
        }

        ArrayList<String> msgFields = new ArrayList<>();

        // UDP asks for client port 8000 for RTP and 8001 for RTCP. TCP asks for interleaved
        // channels 0 and 1 on the RTSP connection.
        if(UDP)
            msgFields.add("Transport: RTP/AVP;unicast;client_port=8000-8001");
        else
            msgFields.add("Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
        msgFields.add("User-Agent: (LanviRel) SFX100 -v1.0");
        // The Session header is sent only when a session is already set.
        if(getSession()!=null)
            msgFields.add(String.format("Session: %s", getSession()));
        if(msgAuthorization!=null)
            msgFields.add(msgAuthorization);
        getTransaction().setRequest(new RTSPMessage("SETUP", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void receivedResponse(byte[] header, byte[] body)
    {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
        for(String line : getTransaction().getResponse().getMessageHeaders())
        {

            if(line.startsWith("Session"))
                setSession(line.split("[ ;]")[1]);

            // In TCP mode the port fields keep their previous values, which are 0 at first.
            if(UDP && line.startsWith("Transport")) {

                for (String part : line.split("[ ;]")) {

                    if (part.startsWith("client_port")) {
                        // "client_port=" is 12 characters, so "client_port=8000-8001" leaves
                        // "8000-8001", which is split at the dash into 8000 and 8001.
                        String[] ports = part.substring(12).split("-");
                        this.clientRTPPort = Integer.parseInt(ports[0]);
                        this.clientRTCPPort = Integer.parseInt(ports[1]);
                    }

                    if (part.startsWith("server_port")) {
                        // The server pair is read the same way, so "server_port=6970-6971" gives
                        // 6970 and 6971.
                        String[] ports = part.substring(12).split("-");
                        this.serverRTPPort = Integer.parseInt(ports[0]);
                        this.serverRTCPPort = Integer.parseInt(ports[1]);
                    }
                }
            }
        }
    }

    public int getClientRTPPort() {
        return clientRTPPort;
    }

    public void setClientRTPPort(int clientRTPPort) {
        this.clientRTPPort = clientRTPPort;
    }

    public int getClientRTCPPort() {
        return clientRTCPPort;
    }

    public void setClientRTCPPort(int clientRTCPPort) {
        this.clientRTCPPort = clientRTCPPort;
    }

    public int getServerRTPPort() {
        return serverRTPPort;
    }

    public void setServerRTPPort(int serverRTPPort) {
        this.serverRTPPort = serverRTPPort;
    }

    public int getServerRTCPPort() {
        return serverRTCPPort;
    }

    public void setServerRTCPPort(int serverRTCPPort) {
        this.serverRTCPPort = serverRTCPPort;
    }

    public boolean isUDP() {
        return UDP;
    }

    public void setUDP(boolean UDP) {
        this.UDP = UDP;
    }
}
