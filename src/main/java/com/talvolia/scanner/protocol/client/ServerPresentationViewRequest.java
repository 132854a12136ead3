/*
 * Holds a request with a UINT16 parameter followed by a UINT8 value, using packet id 0xC6 and
 * response id 0xC6. initExpand reads both fields in that order from the data buffer, and
 * obtainDataHexString writes them out in the same order.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.protocol.datatype.UINT16;
import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;

public class ServerPresentationViewRequest extends Packet {

	public static final int PACKET_ID = 0xc6;
	public static final int RESPONSE_ID = 0xC6;
	private UINT16 parameter;
	private UINT8 value;

	public static int getResponseId() {
		return RESPONSE_ID;
	}

	/**
	 * @return the parameter
	 */
	public UINT16 getParameter() {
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
		// value begins right after the parameter, at the offset given by the UINT16's own reported
		// length rather than a fixed count.
		parameter = new UINT16(data, position);
		position += parameter.getLength();
		value = new UINT8(data, position);
		position += value.getLength();
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		String data = "";
		// Both fields must be set beforehand, through the setters or initExpand.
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
	public void setParameter(UINT16 parameter) {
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
