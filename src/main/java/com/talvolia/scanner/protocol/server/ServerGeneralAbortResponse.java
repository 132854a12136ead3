package com.talvolia.scanner.protocol.server;

import com.talvolia.scanner.protocol.Packet;

/**
 * The decoder's NAK of a host command; its data holds the cause.
 */
public class ServerGeneralAbortResponse extends Packet {

	public static final int RESPONSE_ID = 0x00;
	public static final int PACKET_ID = 0xD1;

	public ServerGeneralAbortResponse() {
		super();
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
	}

	@Override
	public int obtainPacketId() {
		return PACKET_ID;
	}
}
