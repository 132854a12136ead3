/*
 * Turns raw byte arrays into text. It can make a spaced hex dump for display, decode the bytes as
 * UTF-8, or decode them with a named charset after trimming trailing line-break bytes. When the
 * charset name is not supported, the stack trace is printed and null is returned.
 */
package com.talvolia.scanner.util;

import java.io.UnsupportedEncodingException;

public class BCDataFormat {
	public final static String bytesToHexString(byte[] src) {
		StringBuffer sb = new StringBuffer(src.length);
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF turns a signed byte such as -1 into 255, so it prints as " 0xFF".
			// Each byte gets a leading space, and a one-digit value is zero-padded, so 5 becomes "
			// 0x05".
			String str = Integer.toHexString(src[i] & 0xFF);
			if (str.length() < 2) {
				sb.append(" 0x0").append(str);
			} else {
				sb.append(" 0x").append(str.toUpperCase());
			}
		}
		return sb.toString();
	}

	public final static String bytesToString(byte[] bytes) {
		try {
			return new String(bytes, 0, bytes.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String bytesToString(byte[] bytes, int length) {
		try {
			return new String(bytes, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String bytesToString(byte[] bytes,String charset) {
		try {
			// The array needs at least two bytes, because the last two are read before any length
			// check.
			byte last = bytes[bytes.length -1];
			byte nextlast = bytes[bytes.length - 2];
			int destlength = bytes.length;
			if(last == 0x0A || last == 0x0D){
				destlength -= 1;
			}
			// The second-to-last byte is trimmed only when the last byte was trimmed. So "ab\r\n"
			// decodes as "ab", while "a\nb" stays whole.
			if(destlength < bytes.length && (nextlast == 0x0A || nextlast == 0x0D)){
				destlength -= 1;
			}
			return new String(bytes, 0, destlength, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
