/*
 * Builds a request with the fixed one-byte payload "01". Its packet id is PACKET_ID (0xE7) when
 * open is true and 0xE8 when it is false, and the expected response id is 0xD0 in both cases.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

public class ServerDecoderLedSwitchRequest extends Packet {

	public static final int PACKET_ID = 0xE7;
	public static final int RESPONSE_ID = 0xD0;
	private boolean open;

	public ServerDecoderLedSwitchRequest(boolean open) {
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
		return "01";
	};

	@Override
	public int obtainPacketId() {
		return open ? PACKET_ID : 0xe8;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}
}
