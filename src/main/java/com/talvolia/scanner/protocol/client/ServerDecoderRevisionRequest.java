/*
 * A host command packet with id 0xA3 that carries no data bytes. Unlike the 0xD0 commands, its
 * reply id 0xA4 is a packet of its own rather than the general ACK, and both the static and the
 * instance accessor return it.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

/**
 * Asks for the decoder's revision; it replies with 0xA4.
 */
public class ServerDecoderRevisionRequest extends Packet {

	public static final int PACKET_ID = 0xA3;
	public static final int RESPONSE_ID = 0xA4;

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
