/*
 * Builds a request with no payload whose packet id follows the start flag, 0xE4 when true and 0xE5
 * when false, with response id 0xD0 for both.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderWorkingRequest extends Packet {

	public static final int RESPONSE_ID = 0xD0;
	private boolean start;

	public ServerDecoderWorkingRequest(boolean start) {
		this.start = start;
	}

	public static int getResponseId() {
		return RESPONSE_ID;
	}

	@Override
	public int initExpand() {
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		return "";
	};

	@Override
	public int obtainPacketId() {
		return start ? 0xe4 : 0xe5;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}
}
