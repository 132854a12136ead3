/*
 * Holds a request with two UINT8 fields, parameter then value, sent with packet id 0xC6 and
 * expecting response id 0xD0. The fields are filled either by the setters or by initExpand, which
 * reads them in order from the packet's data buffer. obtainDataHexString writes them back in the
 * same order.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderTriggerModeRequest extends Packet {

	public static final int PACKET_ID = 0xC6;
	public static final int RESPONSE_ID = 0xD0;
	private UINT8 parameter;
	private UINT8 value;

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
		// Each field starts where the previous one ended, so position moves on by the length the
		// field reports.
		parameter = new UINT8(data, position);
		position += parameter.getLength();
		value = new UINT8(data, position);
		position += value.getLength();
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		String data = "";
		// Both fields must be set first, through the setters or initExpand.
		data += parameter.getHexStringData();
		data += value.getHexStringData();
		return data;
	};

	@Override
	public int obtainPacketId() {
		return PACKET_ID;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}

	/**
	 * @param parameter
	 *            the parameter to set
	 */
	public void setParameter(UINT8 parameter) {
		this.parameter = parameter;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(UINT8 value) {
		this.value = value;
	}
}
