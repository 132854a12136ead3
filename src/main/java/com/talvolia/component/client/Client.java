/*
 * Runs a two-thread client over a transport whose doOpen, doSend, doReceive and doClose come from
 * subclasses, while an IExtendClient from initClient does the encoding, decoding, matching and
 * reporting. sendData wraps each message in a DataRequest and queues it. The send thread sends
 * queued responses first, then resends the head request until handlerResponseForRequest matches a
 * reply or its send count runs out. onReceiveData joins received bytes to leftovers and resolves
 * whole frames. Each result passes through sendDataResultInteral, which also wakes callers blocked
 * in a synchronous send, and the threads start only when doOpen returns 0.
 */
package com.talvolia.component.client;

import com.talvolia.scanner.util.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public abstract class Client implements IBaseClient {

    private String mTag = getClass().getSimpleName();
    /**
     * Must be set by initClient before openClient or any send, since the open, send, receive and
     * close paths all dereference it.
     */
    private IExtendClient mIExtendClient = null;
    private ReceiveThread mReceiveThread = null;
    private SendThread mSendThread = null;
    /**
     * Requests waiting for a reply. The head is peeked, not removed, so it stays here across
     * resends until it is matched, timed out or cleared on close.
     */
    private LinkedList<DataRequest> mRequestList = null;
    /**
     * Outgoing responses, each sent once and removed when the send thread polls it; they are
     * served before any request.
     */
    private LinkedList<DataRequest> mResponseList = null;
    /**
     * Bytes received but not yet resolved, kept across onReceiveData calls until a later chunk
     * completes the frame; null when nothing is left.
     */
    private byte[] mRemainBuffer = null;
    /**
     * Serializes openClient and closeClient so the thread fields are not changed by both at once.
     */
    private Object mLock = new Object();

    public Client() {
        mRequestList = new LinkedList<>();
        mResponseList = new LinkedList<>();
    }

    /**
     * Scans in queue order and removes only the first request the extension says matches the
     * response; returns null if none does.
     */
    private DataRequest findAndRemoveRequestFromList(Object response) {
        synchronized (mRequestList) {
            int size = mRequestList.size();
            for (int i = 0; i < size; i++) {
                DataRequest request = mRequestList.get(i);
                if (mIExtendClient.findRequestData(request, response)) {
                    mRequestList.remove(i);
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Picks the next item for the send thread, and a polled response is returned at once.
     * Otherwise the head request is checked. While its resend window is open the loop repeats,
     * re-polling responses on each pass. Once the window has closed and its send count has reached
     * obtainRepeatSendCount, it is reported TIMEOUT and dropped. Example with a repeat count of 3:
     * sends at counts 0, 1 and 2 go out, and when the window after the third closes, 3 > 2 gives
     * TIMEOUT.
     */
    private SendStatus getSendData() {
        DataRequest request;
        boolean waitFlag;
        do {
            waitFlag = false;
            synchronized (mResponseList) {
                request = mResponseList.poll();
            }
            if (request == null) {
                synchronized (mRequestList) {
                    request = mRequestList.peek();
                }
                if (request == null) {
                    return new SendStatus(false, null);
                }
                waitFlag = getWaitTime(request.getSendCount(), request.getSendTime(), request.getTimeout()) > 0;
                // With a repeat count of 0, a new request has 0 > -1 and no wait, so it is
                // reported TIMEOUT before its first send.
                if (request.getSendCount() > mIExtendClient.obtainRepeatSendCount() - 1 && !waitFlag) {
                    sendDataResultInteral(request.getCallback(), request.getMsgCallbak(), ReqeustStatus.TIMEOUT, request.getPacket(), null);
                    synchronized (mRequestList) {
                        mRequestList.remove(request);
                        // If this empties the list, the result carries a null request with hasData
                        // still true, so the send thread loops again instead of waiting.
                        request = mRequestList.peek();
                    }
                }
            }
            if (!waitFlag) {
                mIExtendClient.describeSendingData(request, mRequestList.size(), mResponseList.size());
            }
        } while (waitFlag);
        return new SendStatus(true, request);
    }

    /**
     * Returns the milliseconds left in the current resend window, or 0 if the request was never
     * sent (sendTime 0) or the window has passed. Example: sent at 1000, now 1300, window 500
     * gives 200.
     */
    private long getWaitTime(int sendCount, long sendTime, long timeout) {
        long time = 0;
        if (sendTime != 0) {
            long currentTimeSpace = mIExtendClient.obtainCurrentTimeMillis() - sendTime;
            long timeoutSpace = mIExtendClient.obtainTimeoutSendTime(sendCount, timeout);
            if (currentTimeSpace < timeoutSpace) {
                time = timeoutSpace - currentTimeSpace;
            }
        }
        return time;
    }

    /**
     * Wakes every thread waiting on this client's monitor, which is where sync() blocks.
     */
    private void interrupt() {
        synchronized (this) {
            notifyAll();
        }

    }

    /**
     * Reads the field once so a concurrent close that nulls it cannot cause a null dereference
     * between the check and the call.
     */
    private final void notifySend() {
        SendThread sendThread = mSendThread;
        if (sendThread != null) {
            sendThread.notifyThread();
        }

    }

    /**
     * initSendData runs before queueing and decides the type: PROCESS_REQUEST goes to the request
     * list to await a reply, and anything else goes to the response list.
     */
    private void onSendData(Object msg, Object msgCallback, IRequestCallback callback, long timeout) {
        DataRequest request = DataRequest.obtain(msg, msgCallback, callback, timeout);
        mIExtendClient.initSendData(request);
        if (request.getType() == DataRequest.PROCESS_REQUEST) {
            synchronized (mRequestList) {
                mRequestList.add(request);
            }
        } else {
            synchronized (mResponseList) {
                mResponseList.add(request);
            }
        }
        notifySend();
    }

    /**
     * Single reporting path for SUCCESSED, FAILED and TIMEOUT. Both callbacks are optional, and
     * the final notifyAll releases any caller blocked in a synchronous send, whichever request
     * this result belongs to.
     */
    private void sendDataResultInteral(IRequestCallback callback, Object msgCallback, ReqeustStatus status, Object request, Object response) {
        mIExtendClient.describeSendedData(callback, status, request, response);
        mIExtendClient.describeSendedData(callback, status, request, response);
        if (callback != null) {
            callback.response(status, request, response);
        }
        if (msgCallback != null) {
            mIExtendClient.sendDataResult(msgCallback, status, request, response);
        }
        interrupt();
    }

    /**
     * Blocks until some interrupt() call. An InterruptedException is printed and the method
     * returns as if woken.
     */
    private void sync() {
        try {
            synchronized (this) {
                wait();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns doClose's result, or -1 if it threw. The send thread is signalled and the receive
     * thread is flagged to stop before the transport closes, so the receive thread may finish its
     * current doReceive and one-second sleep after this returns. Queued requests are dropped
     * without any callback.
     */
    public final int closeClient() {
        int result = -1;
        synchronized (mLock) {
            if (mSendThread != null) {
                mSendThread.stopThread();
                mSendThread = null;
            }
            if (mReceiveThread != null) {
                mReceiveThread.stopThread();
                mReceiveThread = null;
            }
            try {
                result = doClose();
            } catch (Exception e) {
                e.printStackTrace();
                onException("close", e);
            }
            mIExtendClient.describeCloseResult(result);
            synchronized (mRequestList) {
                mRequestList.clear();
            }
            synchronized (mResponseList) {
                mResponseList.clear();
            }
            // Callers blocked in sync() on a discarded request return.
            interrupt();
            onCloseDone();
        }
        return result;
    }

    protected abstract int doClose() throws IOException;

    /**
     * Decodes the chunk and appends it to mRemainBuffer, then resolves from offset 0 again and
     * again, trimming consumed bytes on each pass. Example: 3 leftover bytes plus 10 new make 13;
     * if the resolver consumes 8, the 5 left wait for the next call. SUCCESS hands the object on,
     * WAIT keeps the partial frame, and ERROR or EMPTY carry on only while bytes are consumed.
     * Exceptions, including one from the handler, are printed and swallowed.
     */
    protected void onReceiveData(Object msg) {
        try {
            byte[] buffer = mIExtendClient.decodeReceiveData((byte[]) msg);
            int buffer_length = buffer.length;
            int orginal_data_length = 0;
            if (mRemainBuffer == null) {
                mRemainBuffer = buffer;
            } else {
                orginal_data_length = mRemainBuffer.length;
                mRemainBuffer = Arrays.copyOf(mRemainBuffer, orginal_data_length + buffer_length);
                System.arraycopy(buffer, 0, mRemainBuffer, orginal_data_length, buffer_length);
            }
            // When the extension rejects resolving for the current request list, the buffer is
            // resolved once, the result is ignored and the buffer is discarded.
            if (!mIExtendClient.isRejectToResolve(mRequestList)) {
                while (true) {
                    ResolveResult resolveResult = mIExtendClient.resolveReceiveData(mRemainBuffer, 0);
                    if (resolveResult.getPosition() >= mRemainBuffer.length) {
                        mRemainBuffer = null;
                    } else {
                        mRemainBuffer = Arrays.copyOfRange(mRemainBuffer, resolveResult.getPosition(), mRemainBuffer.length);
                    }
                    if (resolveResult.getStatus() == ResolveResult.ResolveStatus.SUCCESS) {
                        try {
                            handlerReceiveData(resolveResult.getObject());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (resolveResult.getStatus() == ResolveResult.ResolveStatus.WAIT) {
                        break;
                    }
                    if (mRemainBuffer == null) {
                        break;
                    }
                    // Nothing was consumed, so another pass would parse the same bytes.
                    if (resolveResult.getPosition() <= 0) {
                        break;
                    }
                }
            } else {
                mIExtendClient.resolveReceiveData(mRemainBuffer, 0);
                mRemainBuffer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected abstract int doOpen() throws IOException;

    protected abstract int doReceive() throws IOException;

    protected abstract int doSend(byte[] data) throws IOException;

    /**
     * Takes a decoded response and returns false when no pending request matches. Otherwise it
     * removes the matching request and reports SUCCESSED with the response attached.
     */
    public boolean handlerResponseForRequest(Object response) {
        DataRequest request = findAndRemoveRequestFromList(response);
        if (request == null) {
            return false;
        }
        sendDataResultInteral(request.getCallback(), request.getMsgCallbak(), ReqeustStatus.SUCCESSED, request.getPacket(), response);
        return true;
    }

    public void initClient(IExtendClient iExtendClient) {
        mIExtendClient = iExtendClient;
    }

    /**
     * Returns doOpen's result, or -1 if it threw. Only a result of 0 starts the send and receive
     * threads and calls onOpenDone.
     */
    public final int openClient() {
        int result = -1;

        synchronized (mLock) {
            try {
                result = doOpen();
            } catch (Exception e) {
                e.printStackTrace();
                onException("open", e);
            }
            mIExtendClient.describeOpenResult(result);
            if (result == 0) {
                mSendThread = new SendThread(this);
                mSendThread.start();
                mReceiveThread = new ReceiveThread(this);
                mReceiveThread.start();
                onOpenDone();
            }
        }

        return result;
    }

    /**
     * This overload and the three below pass a timeout of 0 and send without blocking.
     */
    public final boolean sendData(Object request) {
        return sendData(request, null, null, 0, false);
    }

    public final boolean sendData(Object request, IRequestCallback callback) {
        return sendData(request, null, callback, 0, false);
    }

    public final boolean sendData(Object request, Object msgCallback) {
        return sendData(request, msgCallback, null, 0, false);
    }

    public final boolean sendData(Object request, Object msgCallback, IRequestCallback callback) {
        return sendData(request, msgCallback, callback, 0, false);
    }

    /**
     * If canSend is false, nothing is queued and the callbacks get FAILED at once. With sync set,
     * the caller blocks until some result is reported or the client closes.
     */
    public final boolean sendData(Object request, Object msgCallback, IRequestCallback callback, long timeout, boolean sync) {
        boolean result = true;
        if (canSend()) {
            // Held from queueing until wait(), so a result cannot be delivered in between.
            synchronized (this) {
                onSendData(request, msgCallback, callback, timeout);
                if (sync) {
                    sync();
                }
            }
        } else {
            sendDataResultInteral(callback, msgCallback, ReqeustStatus.FAILED, request, null);
            result = false;
        }
        return result;
    }

    /**
     * Only these overloads block. The timeout reaches the request's resend timing, but the wait
     * itself has no time limit.
     */
    public final boolean sendDataSync(Object msg, IRequestCallback callback) {
        return sendData(msg, null, callback, 0, true);
    }

    public final boolean sendDataSync(Object msg, IRequestCallback callback, long timeout) {
        return sendData(msg, null, callback, timeout, true);
    }

    public final boolean sendDataSync(Object msg, Object msgCallback) {
        return sendData(msg, msgCallback, null, 0, true);
    }

    /**
     * Polls the transport: each pass calls doReceive, sleeps one second, then reports the result,
     * which stays 0 if doReceive threw.
     */
    private class ReceiveThread extends Thread {

        private Client client = null;
        private boolean running = false;


        public ReceiveThread(Client client) {
            this.client = client;
            running = true;
            LogUtil.i("ReceiveThread", "ReceiveThread start ");

        }

        @Override
        public void run() {
            while (running) {

                int result = 0;
                try {
                    result = client.doReceive();
                } catch (Exception e) {
                    e.printStackTrace();
                    onException("ReceiveThread receive Exception", e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    onException("ReceiveThread receive InterruptedException", e);
                }
                mIExtendClient.describeReceiveResult(result);
            }
        }


        /**
         * Only clears the flag, so the loop ends after its current pass; the thread is not woken
         * or interrupted.
         */
        public void stopThread() {
            LogUtil.i("ReceiveThread", "ReceiveThread stop ");
            running = false;
        }
    }

    /**
     * hasData false tells the send thread that both queues were empty and it may wait; request is
     * the item to send and can be null.
     */
    private class SendStatus {

        boolean hasData;
        DataRequest request;

        SendStatus(boolean hasData, DataRequest request) {
            this.hasData = hasData;
            this.request = request;
        }
    }

    private class SendThread extends Thread {

        private Client client = null;
        private boolean running = false;


        public SendThread(Client client) {
            this.client = client;
            running = true;
        }

        /**
         * Wakes the send thread if it is waiting on its own monitor; called after every enqueue.
         */
        public void notifyThread() {
            synchronized (this) {
                notify();
            }
        }

        /**
         * The send time and count are stamped before sending, so the resend window counts from
         * this attempt. Responses are reported SUCCESSED after a positive doSend result, while
         * requests wait for handlerResponseForRequest. The thread waits only when getSendData
         * found nothing queued and nothing was queued since.
         */
        @Override
        public void run() {
            while (running) {
                int result = -1;
                SendStatus status = getSendData();
                if (status.request != null) {
                    status.request.updateSendStatus(mIExtendClient.obtainCurrentTimeMillis());
                    byte[] bytes = mIExtendClient.encodeSendData(status.request.getPacket());
                    try {
                        result = client.doSend(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onException("send", e);
                    }
                    mIExtendClient.describeSendResult(result, status.request.getPacket());
                    if (result > 0 && status.request.getType() == DataRequest.PROCESS_RESPONSE) {
                        sendDataResultInteral(status.request.getCallback(), status.request.getMsgCallbak(), ReqeustStatus.SUCCESSED, status.request.getPacket(), null);
                    }
                }
                if (!status.hasData) {
                    synchronized (this) {
                        try {
                            // A request queued (or a stop) since getSendData looked has notified already.
                            if (running && mRequestList.isEmpty() && mResponseList.isEmpty()) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Clears the flag before notifying, so a thread that wakes, or checks the flag next, sees
         * running false and exits.
         */
        public void stopThread() {
            running = false;
            synchronized (this) {
                notify();
            }
        }
    }
}
