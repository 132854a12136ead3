package com.talvolia.component.client;

/**
 * What a concrete client supplies to Client: whether it can send now, what to do with each
 * parsed message, and the open/close/exception notices.
 */
public interface IBaseClient {

    boolean canSend();

    void handlerReceiveData(Object obj);

    void onCloseDone();

    void onException(String tag, Exception e);

    void onOpenDone();
}
