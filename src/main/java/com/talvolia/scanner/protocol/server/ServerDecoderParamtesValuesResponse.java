/*
 * Decodes a response with packet id 0xC6 that carries one value byte in its payload. The parameter
 * is not read from the payload but is taken from the packet's command id. obtainDataHexString
 * emits parameter then value, and since there are no setters, initExpand must run first.
 */
package com.talvolia.scanner.protocol.server;

import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderParamtesValuesResponse extends Packet {

	public static final int RESPONSE_ID = 0x00;
	public static final int PACKET_ID = 0xC6;
	
	private UINT8 parameter;
	private UINT8 value;
	
	public ServerDecoderParamtesValuesResponse() {
		super();
	}

	public static int getResponseId() {
		return RESPONSE_ID;
	}

	/**
	 * @return the parameter
	 */
	public UINT8 getParameter() {
		return parameter;
	}

	/**
	 * @return the value
	 */
	public UINT8 getValue() {
		return value;
	}

	@Override
	public int initExpand() {
		int position = 0;
		byte data[] = super.getDataBuffer();
		// parameter comes from getCommandId() and not from the data buffer, so value is read from
		// offset 0.
		parameter = new UINT8(getCommandId());
		value = new UINT8(data, position);
		position += value.getLength();
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		String data = "";
		data += parameter.getHexStringData();
		data += value.getHexStringData();
		return data;
	}

	@Override
	public int obtainPacketId() {
		return PACKET_ID;
	}

	
}
