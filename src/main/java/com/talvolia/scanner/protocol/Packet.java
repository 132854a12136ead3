/*
 * Builds and parses scanner frames laid out as length, opcode, device id, status, optional beep
 * and command bytes, data, then a two-byte checksum. The four-argument initPacket fills these
 * fields and computes the checksum, while initPacket(byte[], int) reads them from a buffer and
 * reports a result code and position. getCheckHexString feeds both calcCheckSum and
 * getPacketHexString, so the checksum must be set before getPacketBuffer yields a whole frame.
 */
package com.talvolia.scanner.protocol;

import com.talvolia.protocol.base.BasePacket;
import com.talvolia.protocol.datatype.Bytes;

public class Packet extends BasePacket implements PacketId {
	private static final byte DEFAULT_STATUS = 0;
	private static final byte DEVICE_HOST_CONST = 4;
	private static final byte DEVICE_DECODER_CONST = 0;
	private static final byte DEFAULT_BEEP = (byte) 0xff;
	private static final int CHECK_LENGTH = 2;
	private static final int SINGLE_LENGTH = 1;
	private static final int DOUBLE_LENGTH = 2;
	private static final byte DEFAULT_PACKET_LENGTH = 4;
	private Bytes lenght = null;
	private Bytes opCode = null;
	private Bytes deviceId = null;
	private Bytes status = null;
	private Bytes beep = null;
	private Bytes commandId = null;
	private Bytes data = null;
	private Bytes checkSum = null;

	public Packet() {
		lenght = new Bytes(0);
		opCode = new Bytes(0);
		deviceId = new Bytes(0);
		status = new Bytes(0);
		beep = new Bytes(0);
		commandId = new Bytes(0);
		data = new Bytes(0);
		checkSum = new Bytes(0);
	}

	/**
	 * The first argument becomes the opcode and data the payload hex.
	 */
	public Packet(int commandId, String data, int type, String opCode) {
		this();
		initPacket(commandId, opCode, type, data);
	}

	private Bytes calcCheckSum() {
		return new Bytes(
				getComplementSumCheck(getCheckHexString()),
				16);
	}

	/**
	 * Zero-length fields add nothing, so one method covers frames with or without beep, command id
	 * and data.
	 */
	private String getCheckHexString() {
		String hexString = "";
		hexString = hexString + lenght.getHexStringData();
		hexString = hexString + opCode.getHexStringData();
		hexString = hexString + deviceId.getHexStringData();
		hexString = hexString + status.getHexStringData();
		if (beep.getLength() > 0) {
			hexString = hexString + beep.getHexStringData();
		}
		if (commandId.getLength() > 0) {
			hexString = hexString + commandId.getHexStringData();
		}
		if (data.getLength() > 0) {
			hexString = hexString + data.getHexStringData();
		}
		return hexString;
	}

	@Override
	public byte[] decode(byte[] buffer) {
		return buffer;
	}

	@Override
	public byte[] encode(byte[] buffer) {
		return buffer;
	}

	@Override
	public String getClientId() {
		return null;
	}

	@Override
	public int getCommandId() {
		return commandId.getIntData();
	}

	@Override
	public int getCommandSerial() {
		return 0;
	}

	/**
	 * Adds each byte (every two hex digits) and returns 65536 minus the low 16 bits of the sum, in
	 * lowercase hex; odd-length input makes substring throw. Example: 04E40400 sums to 236, giving
	 * 65300, "ff14". A sum whose low 16 bits are zero yields "10000".
	 */
	public final String getComplementSumCheck(String str) {
		int sum = 0;
		for (int index = 0; index < str.length(); index += 2) {
			String num = str.substring(index, index + 2);
			sum += Integer.parseInt(num, 16);
		}
		return Integer.toHexString(65536 - (sum & 0xFFFF));
	}

	/**
	 * Same sum over space-separated tokens, each parsed whole, so "04 E4 04 00" also gives "ff14".
	 */
	public final String getComplementSumCheck1(String str) {
		String[] strArray = str.split(" ");
		Integer sum = 0;
		for (int index = 0; index < strArray.length; index++) {
			sum += Integer.parseInt(strArray[index], 16);
		}
		return Integer.toHexString(65536 - (sum & 0xFFFF));
	}

	@Override
	public byte[] getDataBuffer() {
		return data.getByteArrayData();
	}

	@Override
	public String getDataHexString() {
		return data.getHexStringData();
	}

	public int getOpCode() {
		return opCode.getIntData();
	}

	@Override
	public byte[] getPacketBuffer() {
		return new Bytes(getPacketHexString(), 16).getByteArrayData();
	}

	@Override
	public String getPacketHexString() {
		String str = "";
		str = str + getCheckHexString();
		str = str + checkSum.getHexStringData();
		return str;
	}

	@Override
	public int initExpand() {
		return 2;
	}

	/**
	 * result is 3 for a bad or zero length, 1 for an unknown device id or checksum mismatch, and 0
	 * when the checksum matches; on the length and device failures, position is one before the
	 * byte that failed.
	 */
	@Override
	public final InitResult initPacket(byte[] buffer, int initPosition) {
		InitResult initResult = new InitResult();
		lenght = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		if (lenght.getIntData() + CHECK_LENGTH > buffer.length) {
			//包长度错误
			initResult.result = 3;
			initResult.position = initPosition - 1;
			return initResult;
		} else if (lenght.getIntData() == 0) {
			//丢弃0的报文
			lenght = new Bytes(buffer, initPosition + SINGLE_LENGTH,
					SINGLE_LENGTH);
			initResult.result = 3;
			initResult.position = initPosition - 1;
			return initResult;
		}
		// The length counts the frame's bytes before its checksum, so the checksum starts here.
		int end = initPosition + lenght.getIntData();
		initPosition += lenght.getLength();
		opCode = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		initPosition += opCode.getLength();
		deviceId = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		if ((deviceId.getIntData() != DEVICE_HOST_CONST)
				&& (deviceId.getIntData() != DEVICE_DECODER_CONST)) {
			initResult.result = 1;
			initResult.position = initPosition - 1;
			return initResult;
		}
		initPosition += deviceId.getLength();
		status = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		initPosition += status.getLength();
		// Opcode 208 frames stop after status, and their checksum follows the counted bytes.
		if (opCode.getIntData() == 208) {
			checkSum = new Bytes(buffer, end, CHECK_LENGTH);
			initPosition += checkSum.getLength();
			if (checkSum.getIntData() != calcCheckSum().getIntData()) {
				initResult.result = 1;
			} else {
				initResult.result = 0;
			}
			initResult.position = initPosition;
			return initResult;
		}
		beep = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		// When the byte after status is not 0xFF there is no beep. Beep is cleared so the checksum
		// skips it, and the rest of the counted bytes is treated as data.
		if (beep.getByteData() != DEFAULT_BEEP) {
			beep = new Bytes(0);
			initPosition += beep.getLength();
			// E.g. 05 E4 04 00 31 at index 0: end is 5, data is the single byte 31, and the
			// checksum is read from indexes 5 and 6.
			data = new Bytes(buffer, initPosition, end - initPosition);
			initPosition += data.getLength();
			checkSum = new Bytes(buffer, end, CHECK_LENGTH);
			initPosition += checkSum.getLength();
			if (checkSum.getIntData() != calcCheckSum().getIntData()) {
				initResult.result = 1;
			} else {
				initResult.result = 0;
			}
			initResult.position = initPosition;
			return initResult;
		}
		initPosition += beep.getLength();
		// With a beep, exactly one command byte and one data byte are read and the checksum is
		// taken right after them; e.g. 07 C6 04 00 FF 10 01 gives command 0x10 and data 01.
		commandId = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		initPosition += commandId.getLength();
		data = new Bytes(buffer, initPosition, SINGLE_LENGTH);
		initPosition += data.getLength();
		checkSum = new Bytes(buffer, initPosition, CHECK_LENGTH);
		initPosition += checkSum.getLength();
		if (checkSum.getIntData() != calcCheckSum().getIntData()) {
			initResult.result = 1;
		} else {
			initResult.result = 0;
		}
		initResult.position = initPosition;
		return initResult;
	}

	/**
	 * Sets only the length; no other field, including the checksum, changes.
	 */
	public void initPacket(int deviceType, int commandId, String data) {
		Bytes bData = new Bytes(data, 16);
		this.lenght = new Bytes(DEFAULT_PACKET_LENGTH
				+ bData.getLength(), SINGLE_LENGTH);
	}

	@Override
	public void initPacket(int packetId, String clientId,
			int sequenceId, String dataHexString) {
		// Example on a fresh Packet: opcode 0xE4 with empty data gives 04 E4 04 00 and checksum
		// ff14; opcode 0xC6 with "01" adds beep FF, giving 06 C6 04 00 FF 01 and checksum fe30.
		Bytes serviceId = new Bytes(packetId, SINGLE_LENGTH);
		Bytes data = this.data;
		if ((dataHexString != null) && (!(dataHexString.equals("")))) {
			data = new Bytes(dataHexString, 16);
		}
		// opcode 0xC6 carries an extra beep byte
		if (serviceId.getIntData() == 0xC6) {
			this.lenght = new Bytes(DEFAULT_PACKET_LENGTH
					+ data.getLength() + SINGLE_LENGTH, SINGLE_LENGTH);
		} else {
			this.lenght = new Bytes(DEFAULT_PACKET_LENGTH
					+ data.getLength(), SINGLE_LENGTH);
		}
		this.opCode = new Bytes(serviceId);
		this.deviceId = new Bytes(DEVICE_HOST_CONST, SINGLE_LENGTH);
		this.status = new Bytes(DEFAULT_STATUS, SINGLE_LENGTH);
		if (serviceId.getIntData() == 0xc6) {
			this.beep = new Bytes(DEFAULT_BEEP, SINGLE_LENGTH);
		}
		this.data = data;
		this.checkSum = calcCheckSum();
	}

	@Override
	public final void initPacket(BasePacket pSrcPacket) {
		// Shares the source's Bytes objects by reference; a source that is not a Packet throws
		// ClassCastException.
		lenght = ((Packet) pSrcPacket).lenght;
		opCode = ((Packet) pSrcPacket).opCode;
		deviceId = ((Packet) pSrcPacket).deviceId;
		status = ((Packet) pSrcPacket).status;
		beep = ((Packet) pSrcPacket).beep;
		commandId = ((Packet) pSrcPacket).commandId;
		data = ((Packet) pSrcPacket).data;
		checkSum = ((Packet) pSrcPacket).checkSum;
	}

	@Override
	public String obtainDataHexString() {
		return "";
	}

	@Override
	public int obtainInvalidPacketId() {
		return 0;
	}

	@Override
	public int obtainPacketId() {
		return 0;
	}

	@Override
	public int obtainResponseId() {
		return 0;
	}
}
