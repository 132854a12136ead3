/*
 * Process-wide serial-port client for the barcode scanner. Outgoing commands are built as request
 * packets and sent with the trigger key held. Incoming packets are routed by op code to typed
 * response objects, each parsed with initPacket then initExpand. All but one are then paired with
 * their pending request through handlerResponseForRequest. Every parsed response is broadcast
 * through BCScannerCommands, where BCScannerHandler registers itself once the port opens. init
 * must run before anything else, because the command hub, the handler and the ScannerExtendClient
 * packet hooks are only wired in there.
 */
package com.talvolia.scanner.client;

import android.content.Context;

import jalleria.TrigerKey;

import com.talvolia.component.serialport.SerialPortV1Client;
import com.talvolia.protocol.datatype.UINT16;
import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;
import com.talvolia.scanner.protocol.client.ServerDecoderAimSwitchRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderCapabilitesRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderDisableRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderIntoSleepModeRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderLedSwitchRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderRevisionRequest;
import com.talvolia.scanner.protocol.client.ServerDecoderWorkingRequest;
import com.talvolia.scanner.protocol.client.ServerDisableAllBarcodeRequest;
import com.talvolia.scanner.protocol.client.ServerFactoryDefaultRequest;
import com.talvolia.scanner.protocol.client.ServerPresentationViewRequest;
import com.talvolia.scanner.protocol.client.ServerUsersPreferencesDoubleParamRequest;
import com.talvolia.scanner.protocol.client.ServerUsersPreferencesRequest;
import com.talvolia.scanner.protocol.server.ServeDecoderCapabilitesResponse;
import com.talvolia.scanner.protocol.server.ServerDecoderParamtesValuesResponse;
import com.talvolia.scanner.protocol.server.ServerDecoderRevisionResponse;
import com.talvolia.scanner.protocol.server.ServerGeneralAbortResponse;
import com.talvolia.scanner.protocol.server.ServerGeneralSuccessResponse;
import com.talvolia.scanner.util.LogUtil;

public final class BCScannerClient extends SerialPortV1Client {

	private static final String TAG = BCScannerClient.class.getSimpleName();
	private static BCScannerClient sClient = null;

	private Context 			mContext = null;
	private BCScannerCommands 	mCommands = null;
	private BCScannerHandler	mHandler = null;
	
	/**
	 * Creates the shared instance on first use and returns it afterwards, so calling init again
	 * reconfigures the same object.
	 */
	public static BCScannerClient getInstance(){
		if( sClient == null ){
			sClient = new BCScannerClient();
		}
		return sClient;
	}
	
	@Override
	public boolean canSend(){
		return isOpen();
	}
	
	private void handlerServerDecoderCapablilitesResponse(Packet response){
		ServeDecoderCapabilitesResponse decoderResult = new ServeDecoderCapabilitesResponse();
		decoderResult.initPacket(response);
		decoderResult.initExpand();
		
		handlerResponseForRequest(decoderResult);
		
		mCommands.notifyServerGeneralResponseRequest(decoderResult.getOpCode(), decoderResult);
	}
	
	private void handlerServerGeneralAbortResponse(Packet response){
		ServerGeneralAbortResponse decoderResult = new ServerGeneralAbortResponse();
		decoderResult.initPacket(response);
		decoderResult.initExpand();
		
		handlerResponseForRequest(decoderResult);
		
		mCommands.notifyServerGeneralResponseRequest(decoderResult.getOpCode(), decoderResult);
	}
	
	private void handlerServerGeneralSuccessResponse(Packet response){
		ServerGeneralSuccessResponse decoderResult = new ServerGeneralSuccessResponse();
		decoderResult.initPacket(response);
		decoderResult.initExpand();
		
		handlerResponseForRequest(decoderResult);
		
		mCommands.notifyServerGeneralResponseRequest(decoderResult.getOpCode(), decoderResult);
	}
	
	private void handlerServerParamvaluesResponse(Packet response){
		// Unlike the other response handlers, this one skips handlerResponseForRequest, so
		// parameter values reach registrants without being paired with a sent request here.
		ServerDecoderParamtesValuesResponse decoderResult = new ServerDecoderParamtesValuesResponse();
		decoderResult.initPacket(response);
		decoderResult.initExpand();
		
		mCommands.notifyServerGeneralResponseRequest(decoderResult.getOpCode(), decoderResult);
	}
	
	private void handlerServerRevisionResponse(Packet response){
		ServerDecoderRevisionResponse decoderResult = new ServerDecoderRevisionResponse();
		decoderResult.initPacket(response);
		decoderResult.initExpand();
		
		handlerResponseForRequest(decoderResult);
		
		mCommands.notifyServerGeneralResponseRequest(decoderResult.getOpCode(), decoderResult);
	}
	
	@Override
	public void handlerReceiveData(Object obj) {
		// The received object is cast to Packet. Op codes outside the five listed cases fall
		// through with no action.
		final Packet response = (Packet) obj;
		switch (response.getOpCode()) {
		case ServeDecoderCapabilitesResponse.PACKET_ID:
			handlerServerDecoderCapablilitesResponse(response);
			break;
		case ServerDecoderParamtesValuesResponse.PACKET_ID:
			handlerServerParamvaluesResponse(response);
			break;
		case ServerDecoderRevisionResponse.PACKET_ID:
			handlerServerRevisionResponse(response);
			break;
		case ServerGeneralSuccessResponse.PACKET_ID:
			handlerServerGeneralSuccessResponse(response);
			break;
		case ServerGeneralAbortResponse.PACKET_ID:
			handlerServerGeneralAbortResponse(response);
			break;
		}
	}

	@Override
	public void onCloseDone() {
		// Drops the registrations made in onOpenDone, so BCScannerHandler gets no responses until
		// the next open.
		mHandler.unregisterNotify();
	}

	@Override
	public void onException(String tag, Exception e) {
		// Exceptions are only logged, with TAG also used as the method label, and are not
		// rethrown.
		LogUtil.e(TAG, TAG, e.toString());
	}

	@Override
	public void onOpenDone() {
		mHandler.registerNotify();
	}

	public final void init(Context context, String portName, int baudrate, int time) {
		// mCommands and mHandler are assigned first because the response handlers and
		// onOpenDone/onCloseDone dereference them. initClient runs ahead of super.init, which
		// receives the port name, baud rate and time.
		mContext = context;
		mCommands = BCScannerCommands.getInstance();
		mHandler = BCScannerHandler.getInstance();
		super.initClient( new ScannerExtendClient(mContext) );
		super.init(portName, baudrate, time);
	}
	
	private void sendHostData(Object data){
		// Each send is bracketed by a press and a release on the shared TrigerKey instance; the
		// release follows right after sendData returns.
		TrigerKey.getInstance().trigerDown();
		sendData(data);
		TrigerKey.getInstance().trigerUp();
	}
	
	/**
	 * Each request method below builds one packet and sends it through sendHostData. Replies
	 * arrive later through handlerReceiveData, not as return values.
	 */
	public void handlerServerLEDSwitchRequest(boolean value) {
		sendHostData(new ServerDecoderLedSwitchRequest(value));
	}
	
	public void handlerServerAimSwitchRequest(boolean value) {
		sendHostData(new ServerDecoderAimSwitchRequest(value));
	}
	
	public void handlerServerDecoderCapabilitesRequest() {
		sendHostData(new ServerDecoderCapabilitesRequest());
	}

	public void handlerServerDecoderDisableRequest(boolean value) {
		sendHostData(new ServerDecoderDisableRequest(value));
	}
	
	public void handlerServerDecoderIntoSleepRequest() {
		sendHostData(new ServerDecoderIntoSleepModeRequest());
	}
	
	public void handlerServerDecoderStartRequest(boolean value) {
		sendHostData(new ServerDecoderWorkingRequest(value));
	}
	
	public void handlerServerDisableAllCodeRequest() {
		sendHostData(new ServerDisableAllBarcodeRequest());
	}
	
	public void handlerServerPresentationViewRequest(int value) {
		ServerPresentationViewRequest request = new ServerPresentationViewRequest();
		// The parameter is a UINT16 parsed from hex text with radix 16, while the caller's value
		// goes into a one-byte UINT8.
		request.setParameter(new UINT16("F161", 16));
		request.setValue(new UINT8(value));
		sendHostData(request);
	}
	
	public void handlerServerRevisionRequest() {
		sendHostData(new ServerDecoderRevisionRequest());
	}
	
	public void handlerUsersPreferenceSettingRequest(int param, int value) {
		// Preference request whose parameter id fits a one-byte UINT8; the double-param variant
		// below wraps the id in UINT16 and uses a different request class.
		ServerUsersPreferencesRequest request = new ServerUsersPreferencesRequest();
		request.setParameter(new UINT8(param));
		request.setValue(new UINT8(value));
		sendHostData(request);
	}
	
	public void handlerUsersPreferenceDoubleParamSettingRequest(int param, int value) {
		ServerUsersPreferencesDoubleParamRequest request = new ServerUsersPreferencesDoubleParamRequest();
		request.setParameter(new UINT16(param));
		request.setValue(new UINT8(value));
		sendHostData(request);
	}
	
	public void handlerServerTriggerModeRequest(int value) {
		// Reuses the one-byte preference request with the parameter fixed, so callers pass only
		// the mode value.
		ServerUsersPreferencesRequest request = new ServerUsersPreferencesRequest();
		// trigger mode parameter
		request.setParameter(new UINT8(138));
		request.setValue(new UINT8(value));
		sendHostData(request);
	}
	
	public void handlerFactoryDefaultRequest() {
		sendHostData(new ServerFactoryDefaultRequest());
	}
}
