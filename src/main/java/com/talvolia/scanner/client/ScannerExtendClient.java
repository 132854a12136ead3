/*
 * Packet hooks that the serial client base calls to frame, match, time and deliver scanner
 * packets. Outgoing packets are rebuilt in initSendData and encoded as their packet buffer.
 * Incoming bytes pass through unchanged and are parsed into a Packet by resolveReceiveData, which
 * maps the parse code to a status. A reply matches a sent request by packet id, and the outcome
 * goes to the request's Message target. The one shared field, isRejectToResolve, is set when the
 * pending send list is empty. While it is set, resolveReceiveData hands the raw bytes to
 * BCScannerDispatcher instead of parsing them.
 */
package com.talvolia.scanner.client;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.talvolia.component.android.os.AsyncResult;
import com.talvolia.component.client.DataRequest;
import com.talvolia.component.client.IExtendClient;
import com.talvolia.component.client.IRequestCallback;
import com.talvolia.component.client.ReqeustStatus;
import com.talvolia.component.client.ResolveResult;
import com.talvolia.protocol.base.BasePacket;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher;
import com.talvolia.scanner.protocol.Packet;
import com.talvolia.scanner.util.LogUtil;

import java.util.LinkedList;

public class ScannerExtendClient implements IExtendClient {

	private static final String TAG = ScannerExtendClient.class.getSimpleName();
	private Context mContext = null;
	private boolean isRejectToResolve = false;
	
	public ScannerExtendClient(Context context){
		mContext = context;
	}
	
	@Override
	public byte[] decodeReceiveData(byte[] infoData) {
		// Identity: received bytes are not unwrapped or transformed.
		return infoData;
	}

	@Override
	public void describeCloseResult(int result) {
		LogUtil.i(TAG, "describeCloseResult", "close client result : " + result);
	}

	@Override
	public void describeOpenResult(int result) {
		LogUtil.i(TAG, "describeOpenResult", "open client result : " + result);
	}

	@Override
	public void describeReceiveResult(int result) {
		LogUtil.d(TAG, "describeReceiveResult", "received data size : " + result);
	}

	@Override
	public void describeSendResult(int result, Object packet) {
		LogUtil.d(TAG, "describeSendResult", "sended data size : " + result);
	}

	@Override
	public void describeSendedData(IRequestCallback callback, ReqeustStatus status, Object sendPacket, Object receivePacket) {
		// Logging only. Non-null packets must be BasePacket instances, since they are cast to
		// print their class name and hex string.
		LogUtil.i(TAG, "describeSendedData", "callback=" + (callback != null ? callback.toString() : callback) 
											+ ", reqeustStatus=" + status.toString()
											+ ", sendPacket=" + (sendPacket != null ? (((BasePacket) sendPacket).getClass().getSimpleName() + " : " + ((BasePacket) sendPacket).getPacketHexString()) : sendPacket) 
											+ ", receivePacket=" + (receivePacket != null ? (((BasePacket) receivePacket).getClass().getSimpleName() + " : " + ((BasePacket) receivePacket).getPacketHexString()) : receivePacket));
	}

	@Override
	public void describeSendingData(DataRequest data, int requestCount, int responseCount) {
		if( data != null ){
			LogUtil.d(TAG, "describeSendingData", "send packet : " + (data.getPacket() == null ? data.getPacket() : data.getPacket().getClass().getSimpleName()) 
									+ ", send count : " + data.getSendCount()
									+ ", System.currentTimeMillis()=" + System.currentTimeMillis()
									+ ", requestSize=" + requestCount
									+ ", responseSize=" + responseCount);
		}
	}

	@Override
	public byte[] encodeSendData(Object obj) {
		// The object must be a scanner Packet; the bytes sent are its current packet buffer.
		return ((Packet) obj).getPacketBuffer();
	}

	/**
	 * Only requests already sent at least once can match. A match requires the received packet id
	 * to equal the response id that the sent packet expects.
	 */
	@Override
	public boolean findRequestData(DataRequest data, Object receive) {
		boolean result = false;
		if( data.getSendCount() > 0 ){
			BasePacket receivePacket = (BasePacket) receive;
			BasePacket sendPacket = (BasePacket) data.getPacket();	
			if( receivePacket.obtainPacketId() == sendPacket.obtainResponseId() ){
				result = true;
			}
		}
		return result;
	}

	@Override
	public DataRequest initSendData(DataRequest data) {
		DataRequest request = data;
		
		BasePacket socketPacket = (BasePacket) request.getPacket();
		if( socketPacket.obtainResponseId() == socketPacket.obtainInvalidPacketId() ){
			// no response is expected for this packet
			request.setType(DataRequest.PROCESS_RESPONSE);
		}
		// Re-initialises the packet from its own id, client id, command serial and data hex, so
		// its buffer is rebuilt before encodeSendData reads it. The same request object is
		// returned, not a copy.
		socketPacket.initPacket(socketPacket.obtainPacketId(), 
								socketPacket.getClientId(), 
								socketPacket.getCommandSerial(), 
								socketPacket.obtainDataHexString());
		
		return request;
	}

	@Override
	public boolean isRejectToResolve(LinkedList<DataRequest> sendList) {
		// Recomputed on every call, e.g. an empty sendList gives true and one queued request gives
		// false.
		isRejectToResolve = (sendList.size() == 0);
		return isRejectToResolve;
	}

	@Override
	public long obtainCurrentTimeMillis() {
		// Time since boot does not jump when the wall clock is changed, so timeout arithmetic
		// stays consistent.
		return SystemClock.elapsedRealtime();
	}

	@Override
	public int obtainRepeatSendCount() {
		return 1;
	}

	@Override
	public long obtainTimeoutSendTime(int sendCount, long overTime) {
		// sendCount is ignored and a zero overTime falls back to 500 ms: overTime 0 gives 500,
		// 2000 gives 2000.
		return overTime == 0L ? 500L : overTime;
	}

	@Override
	public ResolveResult resolveReceiveData(byte[] data, int initPosition) {
		Packet receivePacket = new Packet();
		ResolveResult result = null;
		
		// Uses the flag left by the latest isRejectToResolve call. In this branch initPosition is
		// ignored and null is returned, so no packet is produced.
		if( isRejectToResolve ){
			// a single zero byte is ignored
			if( !(data.length == 1 && data[0] == 0x00) ){
				BCScannerDispatcher.getInstance().dispatchServerMessageHandler(data);
			}
		}else{
			BasePacket.InitResult initResult = receivePacket.initPacket(data, initPosition);
			ResolveResult.ResolveStatus status = ResolveResult.ResolveStatus.SUCCESS;
			// Parse codes 0 to 3 map to SUCCESS, ERROR, EMPTY and WAIT; any other code keeps the
			// SUCCESS default. The returned position comes from initResult.position.
			switch( initResult.result ){
				case 0:
					status = ResolveResult.ResolveStatus.SUCCESS;
					break;
				case 1:
					status = ResolveResult.ResolveStatus.ERROR;
					break;
				case 2:
					status = ResolveResult.ResolveStatus.EMPTY;
					break;
				case 3:
					status = ResolveResult.ResolveStatus.WAIT;
					break;
			}
			result = new ResolveResult(initResult.position, status, receivePacket);
		}
		
		return result;
	}

	@Override
	public void sendDataResult(Object target, ReqeustStatus status,
			Object reqData, Object result) {
		// A null target means no Message is waiting, so the result is dropped. Otherwise status
		// and result go into the Message through AsyncResult.forMessage, and BCScannerHandler
		// reads msg.obj as an AsyncResult.
		if( target != null ){
			Message message = (Message) target;	
			AsyncResult.forMessage(message, status, result, null);
			message.sendToTarget();
		}
	}
}
