package com.talvolia.component.client;

/**
 * Final outcome of a queued message.
 */
public enum ReqeustStatus {
    SUCCESSED, FAILED, TIMEOUT
}
