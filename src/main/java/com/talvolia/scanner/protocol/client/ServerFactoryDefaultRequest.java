/*
 * A host command packet with id 0xC8 that carries no data bytes. The id it waits for is 0xD0, the
 * same as the packet id of ServerGeneralSuccessResponse, and it is returned both statically and by
 * the obtainResponseId override.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

/**
 * Sets every parameter to its default; acknowledged with 0xD0.
 */
public class ServerFactoryDefaultRequest extends Packet {

	public static final int PACKET_ID = 0xC8;
	public static final int RESPONSE_ID = 0xD0;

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
		return PACKET_ID;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}
}
