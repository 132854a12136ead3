/*
 * Builds a request with no payload whose packet id follows the open flag, 0xE9 when true and 0xEA
 * when false. The expected response id, 0xD0, does not change with the flag.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderDisableRequest extends Packet {

	public static final int RESPONSE_ID = 0xD0;
	private boolean open;

	public ServerDecoderDisableRequest(boolean open) {
		this.open = open;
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
		return open ? 0xe9 : 0xea;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}
}
