/*
 * Base for each RTSP request type. A subclass sets its tag and a fresh transaction in its
 * constructor, startWithURL writes the request into that transaction, and receivedResponse stores
 * and reads the reply. Session, auth, cSeq and useHTTP are read when the request or reply is
 * built, so they must be set first.
 */
package com.lanvirel.sfx100;

abstract class RTSPCommand {

    protected String session;
    protected Auth auth;
    protected int cSeq;
    /**
     * Tag number each subclass sets: 0 OPTIONS, 1 DESCRIBE, 2 SETUP, 3 PLAY, 4 PAUSE, 5 TEARDOWN,
     * 16 ANNOUNCE, 17 REDIRECT.
     */
    protected int tag;
    protected boolean useHTTP;
    protected RTSPTransaction transaction;
    protected abstract void startWithURL(RTSPUrl url);
    protected abstract void receivedResponse(byte[] header, byte[] body);

    public RTSPTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(RTSPTransaction transaction) {
        this.transaction = transaction;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getcSeq() {
        return cSeq;
    }

    public void setcSeq(int cSeq) {
        this.cSeq = cSeq;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean isUseHTTP() {
        return useHTTP;
    }

    public void setUseHTTP(boolean useHTTP) {
        this.useHTTP = useHTTP;
    }
}
