/*
 * Callback, run on the UI thread, that receives the keepalive outcome and the parsed reply.
 */
package at.norrador.capticket.loader.keepalive;

public interface KeepaliveListener {
	void keepaliveDone(boolean success, KeepaliveResponse response);
}
