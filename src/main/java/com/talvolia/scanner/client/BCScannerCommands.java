/*
 * Process-wide hub that fans server responses out to Android Handlers. Any number of registrants
 * can subscribe to general responses, each with its own what value. The event-set channel holds a
 * single registrant, replaced on each setServerEventSetRequest call.
 */
package com.talvolia.scanner.client;

import android.os.Handler;

import com.talvolia.component.android.os.Registrant;
import com.talvolia.component.android.os.RegistrantList;

public class BCScannerCommands {

	private static final String TAG = BCScannerCommands.class.getSimpleName();
	private static BCScannerCommands sCommands = null;

	protected 		Registrant 		serverEventSetRegistrant 				= null;
	protected		Registrant		secondaryRegistrant						= null;
	protected 		RegistrantList 	serverGeneralResponseRegistrants 		= new RegistrantList();
	
	public static BCScannerCommands getInstance(){
		if( sCommands == null ){
			sCommands = new BCScannerCommands();
		}
		return sCommands;
	}
	
	public void notifyServerEventSetRequest(Object data){
		// With no registrant set, the event is dropped silently.
		if( serverEventSetRegistrant != null ){
			serverEventSetRegistrant.notifyResult(data);
		}
	}
	
	public void notifyServerGeneralResponseRequest(int opCode, Object obj){
		// The op code travels with the response; BCScannerHandler registers with each op code as
		// its what and switches on msg.what.
		serverGeneralResponseRegistrants.notifyResult(opCode, obj);
	}
	
	public void registerForServerGeneralResponse(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		serverGeneralResponseRegistrants.add(r);
	}
	
	public void setServerEventSetRequest(Handler h, int what, Object obj){
		serverEventSetRegistrant = new Registrant(h, what, obj);
	}
	
	public void unSetServerEventSetRequest(Handler h){
		if( serverEventSetRegistrant != null ){
			serverEventSetRegistrant.clear();
		}
	}
	
	/**
	 * Removal works two ways, by what code or by Handler; BCScannerHandler.unregisterNotify uses
	 * the Handler form.
	 */
	public void unregisterForServerGeneralResponse(int what) {
		serverGeneralResponseRegistrants.remove(what);
	}

	public void unregisterForServerGeneralResponse(Handler handler) {
		serverGeneralResponseRegistrants.remove(handler);
	}

}
