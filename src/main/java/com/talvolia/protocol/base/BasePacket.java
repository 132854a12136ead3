package com.talvolia.protocol.base;

/**
 * A protocol packet: built from its fields and encoded to a buffer, or parsed from a received
 * buffer. Subclasses give the packet id they send and the id of the reply they expect.
 */
public abstract class BasePacket {

	/**
	 * Outcome of initPacket(byte[], int): result 0 parsed, 1 invalid, 2 empty, 3 incomplete;
	 * position is where parsing stopped.
	 */
	public static class InitResult {
		public int result;
		public int position;
	}

	public abstract byte[] decode(byte[] buffer);

	public abstract byte[] encode(byte[] buffer);

	public abstract String getClientId();

	public abstract int getCommandId();

	public abstract int getCommandSerial();

	public abstract byte[] getDataBuffer();

	public abstract String getDataHexString();

	public abstract byte[] getPacketBuffer();

	public abstract String getPacketHexString();

	/**
	 * Reads the subclass's own fields from the data of a parsed packet.
	 */
	public abstract int initExpand();

	public abstract InitResult initPacket(byte[] buffer, int initPosition);

	public abstract void initPacket(int packetId, String clientId, int sequenceId, String dataHexString);

	public abstract void initPacket(BasePacket pSrcPacket);

	public abstract String obtainDataHexString();

	public abstract int obtainInvalidPacketId();

	public abstract int obtainPacketId();

	public abstract int obtainResponseId();
}
