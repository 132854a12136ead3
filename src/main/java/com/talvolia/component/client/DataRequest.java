/*
 * Holds one queued outgoing message with its two optional callbacks, a timeout that goes to the
 * extension's resend timing, and the send time and count that Client reads to decide when to
 * resend or give up.
 */
package com.talvolia.component.client;

public class DataRequest {

    public static final int PROCESS_REQUEST = 0;
    public static final int PROCESS_RESPONSE = 1;
    private IRequestCallback callback = null;
    private Object msgCallbak;
    private Object packet = null;
    private int sendCount = 0;
    /**
     * Stays 0 until the first send; Client treats 0 as never sent and applies no resend wait.
     */
    private long sendTime = 0;
    private long timeout;
    /**
     * Starts as a request awaiting a reply. initSendData may switch it to PROCESS_RESPONSE, which
     * is sent once and never matched against replies.
     */
    private int type = PROCESS_REQUEST;


    public static DataRequest obtain(Object msg, Object msgCallback, IRequestCallback callback, long timeout) {
        DataRequest request = new DataRequest();
        request.packet = msg;
        request.callback = callback;
        request.msgCallbak = msgCallback;
        request.timeout = timeout;
        return request;
    }

    public IRequestCallback getCallback() {
        return callback;
    }

    public void setCallback(IRequestCallback callback) {
        this.callback = callback;
    }

    public Object getMsgCallbak() {
        return msgCallbak;
    }

    public void setMsgCallbak(Object msgCallbak) {
        this.msgCallbak = msgCallbak;
    }

    public Object getPacket() {
        return packet;
    }

    public void setPacket(Object msg) {
        this.packet = msg;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Called just before each send. It stamps the time and counts the attempt, so after n sends
     * sendCount is n.
     */
    public void updateSendStatus(long sendTime) {
        this.sendTime = sendTime;
        sendCount++;
    }
}
