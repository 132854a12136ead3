/*
 * Holds rslt and info from a keepalive reply as strings. The defaults "-1" and "" mark a reply
 * that was never parsed.
 */
package at.norrador.capticket.loader.keepalive;

public class KeepaliveResponse {
	
	public String rslt;
	public String info;
	
	public KeepaliveResponse() {
		rslt = "-1";
		info = "";
	}
}
