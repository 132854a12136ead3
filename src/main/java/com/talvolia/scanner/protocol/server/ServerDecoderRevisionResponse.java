/*
 * Decodes a response with packet id 0xA4 by turning its data buffer into text through BCDataFormat
 * and keeping the part before the first space as version. It sends no payload of its own.
 */
package com.talvolia.scanner.protocol.server;

import com.talvolia.scanner.protocol.Packet;
import com.talvolia.scanner.util.BCDataFormat;

public class ServerDecoderRevisionResponse extends Packet {

	public static final int RESPONSE_ID = 0x00;
	public static final int PACKET_ID = 0xA4;
	
	private String version;
	
	public ServerDecoderRevisionResponse() {
		super();
	}

	public static int getResponseId() {
		return RESPONSE_ID;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	@Override
	public int initExpand() {
		byte data[] = super.getDataBuffer();
		String text = BCDataFormat.bytesToString(data);
		// The text must contain a space: if indexOf returns -1, substring throws
		// StringIndexOutOfBoundsException. For example, "1.2 build" gives "1.2".
		version = text.substring(0, text.indexOf(" "));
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
