/*
 * Callback, run on the UI thread, that receives whether the login was accepted and the parsed
 * reply.
 */
package at.norrador.capticket.loader.login;

public interface LoginListener {
	void loginDone(boolean loginAccepted, LoginResponse response);
}
