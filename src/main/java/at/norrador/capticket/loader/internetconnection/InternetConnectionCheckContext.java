/*
 * Reports in the background whether the internet can be reached. It first asks ConnectivityManager
 * for a connected active network, then tries a TCP connect to the host and port from Settings, and
 * hands the boolean to an InternetConnectionListener on the UI thread. Both public
 * checkInternetConnection overloads run isInternetAvailable with the 9000 ms timeout and then call
 * notifyListener, whose hop to the UI thread comes from the override in the underscore subclass.
 */
package at.norrador.capticket.loader.internetconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import at.norrador.capticket.tools.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class InternetConnectionCheckContext {

	@RootContext
	protected Context rootContext;
	
	/**
	 * Connect timeout in milliseconds: 9000 is 9 seconds. A probe that gets no handshake by then
	 * counts as offline.
	 */
	private int TIMOUT_MILLIS = 9000;
	
	private boolean isInternetAvailable(String url, int timeoutMillis) {
        String errorText;        
        // Without a connected active network the socket probe is skipped and false is returned at
        // once.
        if (isNetworkAvailable())
        {
	    	try {
	    		// the url is not used; reachability is probed at the address the settings name
	    		Socket soc = new Socket();
	    		
	    		// Success means only that a TCP handshake completed within the timeout; nothing is
	    		// sent.
	    		soc.connect(new InetSocketAddress(Settings.getInternetProbeHost(rootContext), Settings.getInternetProbePort(rootContext)), timeoutMillis);
	    		soc.close();
	    		return true;
			} catch (IOException e) {
				// Any IOException, a connect timeout included, falls through to the log line and
				// false.
				errorText="MATH internet check exception";
			}
        }
        else
        {
        	errorText="No network available!";
        }

        Log.d("Helper", errorText);
        return false;
    }
        

	 /**
	  * Returns false when getActiveNetworkInfo yields null (no active network) or when that
	  * network exists but is not connected.
	  */
	 private boolean isNetworkAvailable() {
	        ConnectivityManager connectivityManager 
	        = (ConnectivityManager) rootContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }
	
	/**
	 * The subclass override runs this body on the UI thread, so listeners may touch views.
	 */
	@UiThread
	void notifyListener(InternetConnectionListener listener, boolean isConnected) {
		// A null listener lets the check run with its result discarded.
		if (listener != null) {
			listener.onInternetConnectionDefined(isConnected);
		}
	}
	
	@AfterInject
	protected void initialize() {
	}

	@Background
	public void checkInternetConnection(InternetConnectionListener listener) {
		boolean isConnected = isInternetAvailable("http://www.google.com", TIMOUT_MILLIS);
		notifyListener(listener, isConnected);		
	}

	@Background
	public void checkInternetConnection(InternetConnectionListener listener, String url) {
		boolean isConnected = isInternetAvailable(url, TIMOUT_MILLIS);
		notifyListener(listener, isConnected);
	}

}
