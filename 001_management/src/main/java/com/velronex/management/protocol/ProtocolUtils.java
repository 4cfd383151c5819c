package com.velronex.management.protocol;

public class ProtocolUtils {

	public static Object nvl(Object value, Object whenNull) {
		return value == null ? whenNull : value;
	}

	/**
	 * Writes value big-endian into the four bytes of dest that start at offset.
	 */
	public static void intToByteArray(int value, byte[] dest, int offset) {
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >>> 16);
		dest[offset + 2] = (byte) (value >>> 8);
		dest[offset + 3] = (byte) value;
	}
}
