/*
 * Copies a prefix of an array; a length past the end of src pads with zeros.
 */
package com.meltatia.sdk.util;

import java.util.Arrays;

public final class ByteConvert2 {
	private ByteConvert2() {
	}

	/**
	 * The first length bytes of src.
	 */
	public static byte[] subByteArray(byte[] src, int length) {
		return Arrays.copyOf(src, length);
	}
}
