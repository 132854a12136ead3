package com.talvolia.protocol.datatype;

/**
 * The rest of a buffer from a position on, as one byte run.
 */
public class STRING extends Bytes {

	public STRING(byte[] data, int position) {
		super(data, position, data.length - position);
	}
}
