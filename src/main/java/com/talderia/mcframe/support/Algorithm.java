package com.talderia.mcframe.support;

/**
 * Byte and number helpers of the frame layer.
 */
public class Algorithm {

	private static long lastClickTime;

	/** High byte first: (0x12, 0x34) gives 0x1234. */
	public static int CombineTwoBytes(int high, int low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	/** Most significant byte first. */
	public static int CombineFourBytes(int b1, int b2, int b3, int b4) {
		return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
	}

	/** Four upper-case hex digits: 0x300 gives "0300". */
	public static String WordToHexString(int word) {
		return String.format("%04X", word & 0xFFFF);
	}

	/** True when called again within 500 ms of the last call. */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < 500;
		lastClickTime = now;
		return fast;
	}
}
