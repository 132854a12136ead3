package com.talvolia.component.android.os;

import android.os.Message;

import com.talvolia.component.client.ReqeustStatus;

/**
 * The outcome of an asynchronous call as carried in Message.obj: the object the receiver put on
 * the message (userObj), the status, the result and an exception if one occurred.
 */
public class AsyncResult {

    public Object userObj;
    public ReqeustStatus status;
    public Object result;
    public Throwable exception;

    public AsyncResult(Object userObj, ReqeustStatus status, Object result, Throwable exception) {
        this.userObj = userObj;
        this.status = status;
        this.result = result;
        this.exception = exception;
    }

    /**
     * Wraps the message's current obj as userObj and puts the new AsyncResult in its place.
     */
    public static AsyncResult forMessage(Message m, ReqeustStatus status, Object result, Throwable exception) {
        AsyncResult ret = new AsyncResult(m.obj, status, result, exception);
        m.obj = ret;
        return ret;
    }
}
