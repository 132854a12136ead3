/*
 * Android Handler singleton that turns scanner responses into dispatcher calls. registerNotify
 * subscribes it to five response op codes through BCScannerCommands, using each op code as the
 * message what. handleMessage unpacks the AsyncResult and reparses the packet into a fresh
 * response object. It then forwards the revision's version, or a success or abort outcome, to
 * BCScannerDispatcher. Capability and parameter-value responses are parsed but nothing is
 * forwarded. BCScannerClient calls registerNotify from onOpenDone and unregisterNotify from
 * onCloseDone.
 */
package com.talvolia.scanner.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talvolia.component.android.os.AsyncResult;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher;
import com.talvolia.scanner.protocol.Packet;
import com.talvolia.scanner.protocol.server.ServeDecoderCapabilitesResponse;
import com.talvolia.scanner.protocol.server.ServerDecoderParamtesValuesResponse;
import com.talvolia.scanner.protocol.server.ServerDecoderRevisionResponse;
import com.talvolia.scanner.protocol.server.ServerGeneralAbortResponse;
import com.talvolia.scanner.protocol.server.ServerGeneralSuccessResponse;

public class BCScannerHandler extends Handler {

	private static final String TAG = BCScannerHandler.class.getSimpleName();
	private static BCScannerHandler sHandler = null;
	private Context mContext = null;

	public static BCScannerHandler getInstance() {
		if( sHandler == null ){
			// The no-argument Handler constructor binds to the Looper of the thread that first
			// calls getInstance, so that thread must have a Looper, and messages are handled
			// there.
			sHandler = new BCScannerHandler();
		}
		return sHandler;
	}

	private void handlerServerDecoderCapablitesReport(Object obj){
		ServeDecoderCapabilitesResponse decoderResult = new ServeDecoderCapabilitesResponse();
		decoderResult.initPacket((Packet) obj);
		decoderResult.initExpand();
	}
	

	private void handlerServerParametesValues(Object obj){
		ServerDecoderParamtesValuesResponse decoderResult = new ServerDecoderParamtesValuesResponse();
		decoderResult.initPacket((Packet) obj);
		decoderResult.initExpand();
	}

	private void handlerServerRevisionReport(Object obj){
		ServerDecoderRevisionResponse decoderResult = new ServerDecoderRevisionResponse();
		decoderResult.initPacket((Packet) obj);
		decoderResult.initExpand();
		
		BCScannerDispatcher.getInstance().dispatchServerReportVersionHandler(decoderResult.getVersion());
	}
	
	@Override
	public void handleMessage(Message msg) {
		// msg.obj must be an AsyncResult whose result is the response packet. The first three
		// cases read ar.result, while success and abort never touch ar.
		AsyncResult ar = (AsyncResult) msg.obj;
		switch (msg.what) {
			case ServeDecoderCapabilitesResponse.PACKET_ID:
				handlerServerDecoderCapablitesReport(ar.result);
				break;
			case ServerDecoderParamtesValuesResponse.PACKET_ID:
				handlerServerParametesValues(ar.result);
				break;
			case ServerDecoderRevisionResponse.PACKET_ID:
				handlerServerRevisionReport(ar.result);
				break;
			case ServerGeneralSuccessResponse.PACKET_ID:
				// Success maps to true and abort to false on the same dispatcher call, so
				// listeners get one boolean outcome.
				BCScannerDispatcher.getInstance().dispatchServerUserSettingResultHandler(true);
				break;
			case ServerGeneralAbortResponse.PACKET_ID:
				BCScannerDispatcher.getInstance().dispatchServerUserSettingResultHandler(false);
				break;
			default:
				// Any what value not subscribed in registerNotify is treated as a programming
				// error and thrown out of the Looper.
				throw new RuntimeException("unexpected event not handled");
		}
	}

	public void init(Context context) {
		mContext = context;
	}
	
	public void registerNotify() {
		BCScannerCommands.getInstance().registerForServerGeneralResponse(this, ServerDecoderParamtesValuesResponse.PACKET_ID, null);
		BCScannerCommands.getInstance().registerForServerGeneralResponse(this, ServerGeneralSuccessResponse.PACKET_ID, null);
		BCScannerCommands.getInstance().registerForServerGeneralResponse(this, ServerGeneralAbortResponse.PACKET_ID, null);
		BCScannerCommands.getInstance().registerForServerGeneralResponse(this, ServerDecoderRevisionResponse.PACKET_ID, null);
		BCScannerCommands.getInstance().registerForServerGeneralResponse(this, ServeDecoderCapabilitesResponse.PACKET_ID, null);
	}
	
	public void unregisterNotify() {
		BCScannerCommands.getInstance().unregisterForServerGeneralResponse(this);
	}
}
