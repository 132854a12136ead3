/*
 * Carries a single UINT8 parameter in a request with packet id 0xC7 and expected response id 0xC6.
 * initExpand reads the parameter from the start of the data buffer, and obtainDataHexString writes
 * its hex form as the whole payload.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;

public class ServerHostPowerModeRequest extends Packet {

	public static final int PACKET_ID = 0xc7;
	public static final int RESPONSE_ID = 0xC6;
	private UINT8 parameter;

	public static int getResponseId() {
		return RESPONSE_ID;
	}

	/**
	 * @return the parameter
	 */
	public UINT8 getParameter() {
		return parameter;
	}

	@Override
	public int initExpand() {
		byte data[] = super.getDataBuffer();
		parameter = new UINT8(data, 0);
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		String data = "";
		// parameter must be set, by setParameter or initExpand, before this runs.
		data += parameter.getHexStringData();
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
}
