/*
 * One-byte value built on Bytes. Every constructor passes its source to the base class along with
 * DATA_LENGTH: a number, a copy, text with a radix, or a byte array with a start offset that
 * defaults to 0.
 */
package com.talvolia.protocol.datatype;

import java.io.UnsupportedEncodingException;

public class UINT8 extends Bytes {
	public static final int DATA_LENGTH = 1;

	public UINT8(byte  data) {
		super(data, DATA_LENGTH);
	}
	
	public UINT8(int data) {
		super(data, DATA_LENGTH);
	}
	
	public UINT8(long data) {
		super(data, DATA_LENGTH);
	}
	
	public UINT8(UINT8 data) {
		super(data);
	}

	public UINT8(String hexData, int radix) {
		super(hexData, DATA_LENGTH, radix);
	}

	public UINT8(byte[] data) {
		super(data, 0, DATA_LENGTH);
	}
	
	public UINT8(byte[] data, int position) {
		super(data, position, DATA_LENGTH);
	}

	@Override
	public String getStringData() {
		// UnsupportedEncodingException is printed and swallowed, and an empty string is returned
		// instead.
		String result = "";
		try {
			result = getStringData(null, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
