package com.lanvirel.sfx100;

/**
 * A request and the response it got.
 */
class RTSPTransaction {

    private RTSPMessage request;
    private RTSPMessage response;
    private boolean transactionSucceeded;

    /**
     * True when the response's status is 2xx. Needs a response.
     */
    public boolean checkTransaction() {
        int code = response.getCode();
        return code >= 200 && code < 300;
    }

    public RTSPMessage getRequest() {
        return request;
    }

    public void setRequest(RTSPMessage request) {
        this.request = request;
    }

    public RTSPMessage getResponse() {
        return response;
    }

    public void setResponse(RTSPMessage response) {
        this.response = response;
    }

    public void setTransactionSucceeded(boolean transactionSucceeded) {
        this.transactionSucceeded = transactionSucceeded;
    }
}
