/*
 * Sends a keepalive for the stored session and reports whether the server accepted it. keepalive
 * runs in the background: it takes the inherited lock and builds an XML body around the session
 * id. It POSTs that body to getUri and parses rslt and info from the reply into the shared
 * response and success fields. It then calls deliverKeepaliveResult, which runs on the UI thread,
 * hands those fields to the listener and releases the lock.
 */
package at.norrador.capticket.loader.keepalive;

import android.content.Context;
import android.util.Log;

import at.norrador.capticket.loader.NorradorContext;
import at.norrador.capticket.tools.Settings;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@EBean(scope = EBean.Scope.Singleton)
public class KeepaliveContext extends NorradorContext {

	private static final String TAG = KeepaliveContext.class.getName();
	
	@RootContext
	protected Context rootContext;
	
	/**
	 * 1 × 60 × 1000 = 60000 ms, one minute.
	 */
	public final static long INTERVAL_DURATION_MILLIS = 1 * 60 * 1000;
	
	private KeepaliveResponse response;
	
	private boolean success;
	
	@UiThread 
	void deliverKeepaliveResult(KeepaliveListener listener) {
		if (listener != null) {
			listener.keepaliveDone(success, response);
		}
		// The lock is released only after the listener has read response and success, so the span
		// from request to delivery stays under it.
		lock.unlock();
	}
		
	private void downloadKeepaliveData(String uri) {
		
		// A fresh response and success = false are set on each run, so an early return or a caught
		// exception reports failure with rslt "-1".
		response = new KeepaliveResponse();
		
		success = false;
		
		HttpURLConnection httpCon = null;
		try {
			String body = getBody();
			
			// body.length() counts chars, and writeBytes writes one byte per char, so the declared
			// length matches the bytes sent.
			httpCon = openPostConnection(uri, Settings.getHostnameOrIp(rootContext), body.length());
			
			DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();

			if ("close".equalsIgnoreCase(httpCon.getHeaderField("Connection"))) {
				// Only logged; the request carries on regardless of this header.
				Log.e(TAG, "Android Bug!"); //$NON-NLS-1$
			}

			int status = httpCon.getResponseCode();

			Log.d(TAG, "HTTP status code: " + status); //$NON-NLS-1$

			// A non-200 status returns with success still false, and the finally block still
			// disconnects.
			if(status!=HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "http status code=" + status); //$NON-NLS-1$
				return;
			}
				
			Document doc = parseDocument(httpCon.getInputStream());
			if (doc != null) {
		
				Element root = doc.getDocumentElement();
				
				response.rslt = getChildElementValue(root, "rslt");
				response.info = getChildElementValue(root, "info");
				
				// rslt "0" or above counts as success, while "-1" gives false. A non-numeric value
				// makes parseInt throw, which the catch below handles, leaving success false.
				int result = Integer.parseInt(response.rslt);
				
				success = result >= 0;
				
			} else {
				Log.e(TAG, "Failed to get DomElement from XML-String.");
			}

		 
		} catch(final Exception e) {
			e.printStackTrace();
		} finally {
			if (httpCon != null) {
	        	httpCon.disconnect();
			}
		}	
			
	}
	
	private String getBody() {
		StringBuilder bodySB = new StringBuilder();
		
		String seid = Settings.getLoginSeid(rootContext);

		bodySB.append(getSoapHeader());

		bodySB.append("\t\t<reader>\n");
		// The session id read from Settings is the only variable part of the request.
		bodySB.append("\t\t\t<ccKeepAlive seid=\"" + seid + "\"> </ccKeepAlive>");
		bodySB.append('\n');
		bodySB.append("\t\t</reader> \n");

		bodySB.append(getSoapFooter());
		
		return bodySB.toString();
	}	
	
	@Background 
	public void keepalive(final KeepaliveListener listener) {
		lock.lock();
		downloadKeepaliveData(getUri(rootContext));
		deliverKeepaliveResult(listener);
	}
}
