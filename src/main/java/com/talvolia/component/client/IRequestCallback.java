package com.talvolia.component.client;

/**
 * Told once the final status of a sent message is known; response is null unless a reply
 * matched.
 */
public interface IRequestCallback {

    void response(ReqeustStatus status, Object request, Object response);
}
