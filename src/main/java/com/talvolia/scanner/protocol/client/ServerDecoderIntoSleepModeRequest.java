/*
 * A host command packet with id 0xEB that carries no data bytes. The id it waits for is 0xD0, the
 * packet id of ServerGeneralSuccessResponse. Both the static getResponseId and the
 * obtainResponseId override return it, so the id can be read with or without an instance.
 */
package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

/**
 * Puts the decoder into low power; it acknowledges with 0xD0.
 */
public class ServerDecoderIntoSleepModeRequest extends Packet {

	public static final int PACKET_ID = 0xEB;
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
