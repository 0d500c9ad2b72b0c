/*
 * Replacement for the usb-serial library's hex formatting (no registry serves it): only the
 * members that this project calls.
 */
package com.hoho.android.usbserial.util;

public final class HexDump {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexDump() {
	}

	/** @return The bytes in hex, two digits each. */
	public static String toHexString(byte[] array) {
		StringBuilder builder = new StringBuilder(array.length * 2);
		for (byte b : array) {
			builder.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return builder.toString();
	}

	/** @return The value as four hex digits. */
	public static String toHexString(short value) {
		return toHexString(new byte[] { (byte) (value >> 8), (byte) value });
	}
}
