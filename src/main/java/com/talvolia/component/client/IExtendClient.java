package com.talvolia.component.client;

import java.util.LinkedList;

/**
 * The protocol side of a Client: encoding and parsing, matching replies to requests, the resend
 * timing and the log descriptions.
 */
public interface IExtendClient {

    byte[] decodeReceiveData(byte[] infoData);

    void describeCloseResult(int result);

    void describeOpenResult(int result);

    void describeReceiveResult(int result);

    void describeSendResult(int result, Object packet);

    void describeSendedData(IRequestCallback callback, ReqeustStatus status, Object sendPacket, Object receivePacket);

    void describeSendingData(DataRequest data, int requestCount, int responseCount);

    byte[] encodeSendData(Object obj);

    /**
     * True when receive is the reply that data waits for.
     */
    boolean findRequestData(DataRequest data, Object receive);

    DataRequest initSendData(DataRequest data);

    boolean isRejectToResolve(LinkedList<DataRequest> sendList);

    long obtainCurrentTimeMillis();

    int obtainRepeatSendCount();

    long obtainTimeoutSendTime(int sendCount, long overTime);

    ResolveResult resolveReceiveData(byte[] data, int initPosition);

    /**
     * Delivers the outcome to target, the msgCallback given to sendData.
     */
    void sendDataResult(Object target, ReqeustStatus status, Object reqData, Object result);
}
