package com.talvolia.scanner.dispatcher;

import com.talvolia.component.client.ReqeustStatus;

/**
 * Receives each result on the dispatcher's thread: stateObj is a BCScannerDispatcher.SCAN_STATE,
 * dataObj the read code bytes, the version string or the setting result.
 */
public interface IServerResponseListener {

	void handlerServerResponse(ReqeustStatus status, Object stateObj, Object dataObj);
}
