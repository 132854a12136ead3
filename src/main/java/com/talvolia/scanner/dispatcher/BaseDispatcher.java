/*
 * Declares one call that passes a scanner result on and two calls that add or remove the listeners
 * that receive it.
 */
package com.talvolia.scanner.dispatcher;

import com.talvolia.component.client.ReqeustStatus;

/**
 * Hands the scanner's results to registered listeners.
 */
public interface BaseDispatcher {

	boolean dispatchServerResponse(ReqeustStatus status, Object stateObj, Object dataObj);

	void registerServerResponseListener(IServerResponseListener listener);

	void unregisterServerResponseListener(IServerResponseListener listener);
}
