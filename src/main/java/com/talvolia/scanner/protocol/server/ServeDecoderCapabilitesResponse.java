/*
 * Parses and re-encodes a response with packet id 0xD4 and response id 0x00. Its payload holds, in
 * order, a UINT16 baudrates field, a UINT8 parity, a UINT8 option and a STRING of commands.
 * initExpand walks the data buffer with a running offset, and obtainDataHexString rebuilds the hex
 * in the same order. There are no setters, so initExpand must run before obtainDataHexString.
 */
package com.talvolia.scanner.protocol.server;

import com.talvolia.protocol.datatype.Bytes;
import com.talvolia.protocol.datatype.STRING;
import com.talvolia.protocol.datatype.UINT16;
import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.protocol.Packet;

public class ServeDecoderCapabilitesResponse  extends Packet {

	public final static int PACKET_ID = 0xd4;
	public final static int RESPONSE_ID = 0x00;
	
	private UINT16 baudrates;
	private UINT8 parity;
	private UINT8 option;
	private STRING commands;
	
	public ServeDecoderCapabilitesResponse() {
		super();
	}

	/**
	 * @return the baudrates
	 */
	public UINT16 getBaudrates() {
		return baudrates;
	}

	/**
	 * @return the commands
	 */
	public STRING getCommands() {
		return commands;
	}

	/**
	 * @return the option
	 */
	public UINT8 getOption() {
		return option;
	}

	/**
	 * @return the parity
	 */
	public UINT8 getParity() {
		return parity;
	}
	
	@Override
	public int initExpand() {
		int position = 0;
		byte data[] = super.getDataBuffer();
		baudrates = new UINT16(data, position);
		position += baudrates.getLength();
		parity = new UINT8(data, position);
		position += parity.getLength();
		option = new UINT8(data, position);
		position += option.getLength();
		// commands is read from the current offset; position is not advanced past it because no
		// field follows.
		commands = new STRING(data, position);
		return 0;
	}

	@Override
	public String obtainDataHexString() {
		String data = "";
		data += baudrates.getHexStringData();
		data += parity.getHexStringData();
		data += option.getHexStringData();
		// commands is turned into hex through a Bytes wrapper, not directly like the other fields.
		data += new Bytes(commands).getHexStringData();
		return data;
	}

	@Override
	public int obtainPacketId() {
		return PACKET_ID;
	}

	@Override
	public int obtainResponseId() {
		return RESPONSE_ID;
	}

}
