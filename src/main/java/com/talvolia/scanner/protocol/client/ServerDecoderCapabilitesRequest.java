/*
 * A request packet with no payload: obtainDataHexString gives an empty string and initExpand reads
 * nothing. The static getResponseId gives the same reply id as obtainResponseId without needing an
 * instance.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

/**
 * Asks for the decoder's capabilities; it replies with 0xD4.
 */
public class ServerDecoderCapabilitesRequest extends Packet {

	public static final int PACKET_ID = 0xD3;
	public static final int RESPONSE_ID = 0xD4;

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
