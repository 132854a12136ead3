/*
 * Builds a request with no payload whose packet id follows the on flag, 0xC5 when true and 0xC4
 * when false; the expected response id stays 0xD0 either way.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderAimSwitchRequest extends Packet {

	public static final int RESPONSE_ID = 0xD0;
	private boolean on;

	public ServerDecoderAimSwitchRequest(boolean on) {
		this.on = on;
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
		return on ? 0xC5 : 0xC4;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}
}
