/*
 * Logs in with the member number and PIN from Settings and reports the outcome. login runs in the
 * background under the inherited lock: it POSTs an XML body to getUri, reads the reply's fields
 * into a new LoginResponse and sets accepted from rslt. It then calls deliverLoginResult, which
 * runs on the UI thread, passes accepted and the response to the listener and unlocks. On failure,
 * info carries a reason: the HTTP response message, an exception message, or a fixed text for XML
 * that could not be parsed.
 */
package at.norrador.capticket.loader.login;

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
public class LoginContext extends NorradorContext {

	private static final String TAG = LoginContext.class.getName();
	
	@RootContext
	protected Context rootContext;
	
	/**
	 * These result codes are negative, so a reply carrying any of them is not accepted.
	 */
	public final static int INVALID_SESSION_ID = -20011;
	public final static int SESSION_ID_EXPIRED = -20012;
	public final static int INVALID_LOGIN_PARAM = -20010;
	
	private LoginResponse response;
	
	private boolean accepted;
	
	@UiThread
	void deliverLoginResult(LoginListener listener) {
		if (listener != null) {
			listener.loginDone(accepted, response);
		}
		// Unlocks after the listener returns, ending the span that began in login.
		lock.unlock();
	}
		
	private void downloadLoginData(String uri) {
		
		response = new LoginResponse();
		
		// Reset on each run. Any path that does not reach the parse below leaves accepted false
		// and rslt "-1".
		accepted = false;
		
		HttpURLConnection httpCon = null;
		try {

			String body = getBody();
			
			// The content length is body.length(), and writeBytes sends one byte per char, so the
			// two agree.
			httpCon = openPostConnection(uri, Settings.getHostnameOrIp(rootContext), body.length());
			
			DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();

			if ("close".equalsIgnoreCase(httpCon.getHeaderField("Connection"))) {
				Log.e(TAG, "Android Bug!");
			}
			
			
			int status = httpCon.getResponseCode();

			Log.d(TAG, "HTTP status code: " + status); //$NON-NLS-1$
			
			if(status!=HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "http status code=" + status); //$NON-NLS-1$
				// On a non-200 status the HTTP reason phrase becomes info for the listener.
				response.info = httpCon.getResponseMessage();
				return;
			}
							
			Document doc = parseDocument(httpCon.getInputStream());
			if (doc != null) {
		
				Element root = doc.getDocumentElement();
				
				response.seid = getChildElementValue(root, "seid");
				response.rslt = getChildElementValue(root, "rslt");
				response.name = getChildElementValue(root, "name");
				response.mdgf = getChildElementValue(root, "mdgf");
				response.zspr = getChildElementValue(root, "zspr");
				response.offl = getChildElementValue(root, "offl");
				response.bclen = getChildElementValue(root, "bclen");
				response.start = getChildElementValue(root, "start");
				response.info = getChildElementValue(root, "info");

				Log.d(TAG, "Result="+response.rslt); //$NON-NLS-1$
				// rslt >= 0 means accepted: "0" gives true, while "-20012" (SESSION_ID_EXPIRED)
				// gives false. A non-numeric rslt throws, and the catch below sets info to the
				// exception message.
				accepted = Integer.parseInt(response.rslt)>=0;
				
			} else {
				Log.e(TAG, "Failed to get login-data from XML-String.");
				response.info = "Ungültiges XML-Datenformat";
			}

		 
		} catch(final Exception e) {
			e.printStackTrace();
			response.info = e.getLocalizedMessage();
		} finally {
			if (httpCon != null) {
	        	httpCon.disconnect();
			}
		}	
			
	}
	
	private String getBody() {
		StringBuilder bodySB = new StringBuilder();
		
		String pin = Settings.getCapCornPin(rootContext);
		
		bodySB.append(getSoapHeader());
		
		bodySB.append("       <reader>\n");
		// vers is fixed at 1.00, while ccid and pinc are read from Settings at call time.
		bodySB.append("           <ccLogin ccid=\"" + Settings.getCapCornMitgliedsnummer(rootContext) +"\" pinc=\"" + pin + "\" vers=\"1.00\">\n");
		bodySB.append("           </ccLogin> \n");
		bodySB.append("       </reader>\n");
		
		bodySB.append(getSoapFooter());
		
		return bodySB.toString();
	}
	
	@Background 
	public void login(final LoginListener listener) {
		lock.lock();
		downloadLoginData(getUri(rootContext));
		deliverLoginResult(listener);
	}
}
