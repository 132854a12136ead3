package com.talvolia.protocol.datatype;

import java.io.UnsupportedEncodingException;

/**
 * A run of bytes on the wire. Built from a number it is a fixed-width big-endian value (UINT8,
 * WORD/UINT16, UINT32); built from a hex string or a buffer slice it is as long as its source.
 */
public class Bytes {
	private byte[] data;

	/**
	 * A run of length zero bytes; Bytes(0) is an empty field.
	 */
	public Bytes(int length) {
		data = new byte[length];
	}

	public Bytes(byte data, int width) {
		this(data & 0xFFL, width);
	}

	public Bytes(int data, int width) {
		this(data & 0xFFFFFFFFL, width);
	}

	/**
	 * The low width bytes of data, most significant first: 0x1234 with width 1 gives 34.
	 */
	public Bytes(long data, int width) {
		this.data = new byte[width];
		for (int i = width - 1; i >= 0; i--) {
			this.data[i] = (byte) data;
			data >>>= 8;
		}
	}

	public Bytes(Bytes data) {
		this.data = data.data.clone();
	}

	/**
	 * Two hex digits a byte; an odd count gets a leading 0, so "fff" gives 0f ff. The callers
	 * only pass radix 16.
	 */
	public Bytes(String hexData, int radix) {
		if (radix != 16) {
			throw new IllegalArgumentException("radix " + radix);
		}
		String hex = hexData.length() % 2 == 0 ? hexData : "0" + hexData;
		data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
	}

	/**
	 * The hex string fitted to width bytes: zeros in front when shorter, only the last width
	 * bytes when longer.
	 */
	public Bytes(String hexData, int width, int radix) {
		this(new Bytes(hexData, radix).getIntData() & 0xFFFFFFFFL, width);
	}

	/**
	 * A copy of length bytes from position; throws if the buffer ends before them.
	 */
	public Bytes(byte[] data, int position, int length) {
		this.data = new byte[length];
		System.arraycopy(data, position, this.data, 0, length);
	}

	public byte[] getByteArrayData() {
		return data.clone();
	}

	public byte getByteData() {
		return data[0];
	}

	public String getHexStringData() {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The bytes as an unsigned big-endian number; 0 when empty. Only the last four bytes count.
	 */
	public int getIntData() {
		int result = 0;
		for (byte b : data) {
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	public int getLength() {
		return data.length;
	}

	public String getStringData() {
		String result = "";
		try {
			result = getStringData(null, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The bytes as text in charsetName (UTF-8 when null). With untilZero the text stops before
	 * the first zero byte, as in a fixed-width text field.
	 */
	public String getStringData(String charsetName, boolean untilZero) throws UnsupportedEncodingException {
		int length = data.length;
		if (untilZero) {
			for (int i = 0; i < data.length; i++) {
				if (data[i] == 0) {
					length = i;
					break;
				}
			}
		}
		return new String(data, 0, length, charsetName == null ? "UTF-8" : charsetName);
	}
}
