/*
 * Builds a TEARDOWN request for the current session. The Session header is always sent, even when
 * no session is set, and an Authorization line is added from digest or basic encoding when auth is
 * set. Replies are ignored: receivedResponse stores nothing, so the transaction keeps no response.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RTSPTeardown extends RTSPCommand {

    public RTSPTeardown()
    {
        setTag(5);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url)
    {
        String msgSession = String.format("Session: %s", getSession());
        String msgAuthorization = null;

        if(getAuth() != null) {
            Map<String, String> params = new HashMap<String, String>();

            // Digest encoding gets method TEARDOWN and the uri; basic encoding uses neither.
            params.put("method", "TEARDOWN");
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

        getTransaction().setRequest(new RTSPMessage("TEARDOWN", url.getUrl(), getcSeq(), msgFields, isUseHTTP()));
    }

    public void receivedResponse(byte[] header, byte[] body) {

    }
}
