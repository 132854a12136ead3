package com.talvolia.protocol.datatype;

public class UINT16 extends Bytes {
	/**
	 * Width in bytes, passed to Bytes by every constructor.
	 */
	public static final int DATA_LENGTH = 2;

	public UINT16(int data) {
		super(data, DATA_LENGTH);
	}

	public UINT16(String hexData, int radix) {
		super(hexData, DATA_LENGTH, radix);
	}

	public UINT16(byte[] data, int position) {
		super(data, position, DATA_LENGTH);
	}
}
