/*
 * Callback that receives the result of a connectivity check, invoked on the UI thread.
 */
package at.norrador.capticket.loader.internetconnection;

public interface InternetConnectionListener {
	void onInternetConnectionDefined(boolean isConnected);
}
