package com.talvolia.scanner.protocol.client;

import com.talvolia.scanner.protocol.Packet;

/**
 * Scan disable: the decoder reads no barcode of any type until scanning is enabled again;
 * acknowledged with 0xD0.
 */
public class ServerDisableAllBarcodeRequest extends Packet {

	public static final int PACKET_ID = 0xEA;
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
