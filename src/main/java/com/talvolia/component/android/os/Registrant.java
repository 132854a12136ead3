package com.talvolia.component.android.os;

import android.os.Handler;
import android.os.Message;

import com.talvolia.component.client.ReqeustStatus;

/**
 * One registration for a notification: the handler, the what of its messages and the object to
 * hand back with each. After clear() nothing is sent.
 */
public class Registrant {

    private volatile Handler handler;
    private final int what;
    private final Object userObj;

    public Registrant(Handler handler, int what, Object userObj) {
        this.handler = handler;
        this.what = what;
        this.userObj = userObj;
    }

    public void clear() {
        handler = null;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getWhat() {
        return what;
    }

    /**
     * Sends what with an AsyncResult (userObj, SUCCESSED, result) to the handler.
     */
    public void notifyResult(Object result) {
        Handler h = handler;
        if (h != null) {
            Message msg = Message.obtain(h, what, userObj);
            AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, result, null);
            h.sendMessage(msg);
        }
    }
}
