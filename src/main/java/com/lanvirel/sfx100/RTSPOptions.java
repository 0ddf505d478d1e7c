/*
 * Builds an OPTIONS request and keeps the reply. The headers are the user agent, the session when
 * one is set, and an Authorization line from digest or basic encoding when auth is set. The reply
 * is stored with no transaction check and no field parsing.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RTSPOptions extends RTSPCommand {

    public RTSPOptions()
    {
        setTag(0);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {
        String msgAuthorization = null;

        // Digest encoding gets the method name and uri; basic encoding takes neither.
        if(getAuth() != null) {
            Map<String, String> params = new HashMap<String, String>();

            params.put("method", "OPTIONS");
            params.put("uri", url.getUri());

            if(getAuth().isDigest())
                msgAuthorization = getAuth().encodeDigest(params);
            else
                msgAuthorization = getAuth().encodeBasic();
        }

        ArrayList<String> msgFields = new ArrayList<>();
        msgFields.add("User-Agent: (LanviRel) SFX100 -v1.0");
        if(getSession()!=null)
            msgFields.add(String.format("Session: %s", getSession()));
        if(msgAuthorization!=null)
            msgFields.add(msgAuthorization);

        getTransaction().setRequest(new RTSPMessage("OPTIONS", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void receivedResponse(byte[] header, byte[] body)
    {
        getTransaction().setResponse(new RTSPMessage(header, body, isUseHTTP()));
    }
}
