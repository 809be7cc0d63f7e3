package com.talderia.mcframe.lib;

import java.util.List;

/**
 * Frames between the host and the board, over the USB-serial link:
 *
 * <pre>
 * byte 0      bus
 * byte 1      address
 * bytes 2-3   start register, high byte first
 * byte 4      function: 0x03 read, 0x10 write, 0x11 notify
 * bytes 5-6   count of registers
 * bytes 7..   data, two bytes a register, high byte first
 * last byte   checksum: the sum of all bytes before it, modulo 256
 * </pre>
 *
 * A read request carries no data; its reply (function 0x03) carries count registers. A write or
 * notify carries count registers; its reply echoes the header with no data. The Gen* methods build
 * the frame from byte 2 on (what the devices call frame data) and return its length; the link puts
 * the bus, the address and the checksum around it. A reply reaches RecvFrame without bus and
 * address: start register in bytes 0-1, function in byte 2, count in bytes 3-4, data from byte 5.
 */
public class Protocol {
	public static final int READ = 0x03;
	public static final int WRITE = 0x10;
	public static final int NOTIFY = 0x11;
	public static final int HEADER = 7;

	/** reserved is unused; callers pass null. */
	public int GenReadFrameData(String hexAddr, String hexCount, Object reserved, byte[] buf) {
		return Header(buf, hexAddr, READ, Integer.parseInt(hexCount, 16));
	}

	public int GenWriteFrameData(String hexAddr, List<String> hexValues, Object reserved, byte[] buf) {
		return Values(buf, hexAddr, WRITE, hexValues);
	}

	public int GenNotifyFrameData(String hexAddr, List<String> hexValues, Object reserved, byte[] buf) {
		return Values(buf, hexAddr, NOTIFY, hexValues);
	}

	private int Header(byte[] buf, String hexAddr, int function, int count) {
		int reg = Integer.parseInt(hexAddr, 16);
		buf[0] = (byte) (reg >> 8);
		buf[1] = (byte) reg;
		buf[2] = (byte) function;
		buf[3] = (byte) (count >> 8);
		buf[4] = (byte) count;
		return 5;
	}

	private int Values(byte[] buf, String hexAddr, int function, List<String> hexValues) {
		int len = Header(buf, hexAddr, function, hexValues.size());
		for (String value : hexValues) {
			int v = Integer.parseInt(value, 16);
			buf[len++] = (byte) (v >> 8);
			buf[len++] = (byte) v;
		}
		return len;
	}

	/** The whole frame: bus, address, the len bytes of frame data, checksum. */
	public byte[] Wrap(int busNo, int address, byte[] frameData, int len) {
		byte[] frame = new byte[len + 3];
		frame[0] = (byte) busNo;
		frame[1] = (byte) address;
		System.arraycopy(frameData, 0, frame, 2, len);
		frame[len + 2] = Checksum(frame, len + 2);
		return frame;
	}

	public static byte Checksum(byte[] frame, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += frame[i] & 0xFF;
		}
		return (byte) sum;
	}

	/** Bytes of data that follow the header of a reply. */
	public static int ReplyDataLength(byte[] header) {
		return (header[4] & 0xFF) == READ ? ((header[5] & 0xFF) << 8 | (header[6] & 0xFF)) * 2 : 0;
	}

	/**
	 * The frame data of a whole reply (bus and address and checksum taken off), as unsigned
	 * values; null when it is shorter than its header says or its checksum is wrong.
	 */
	public int[] ParseReply(byte[] frame) {
		if (frame.length < HEADER + 1 || frame.length != HEADER + ReplyDataLength(frame) + 1
				|| Checksum(frame, frame.length - 1) != frame[frame.length - 1]) {
			return null;
		}
		int[] frameData = new int[frame.length - 3];
		for (int i = 0; i < frameData.length; i++) {
			frameData[i] = frame[i + 2] & 0xFF;
		}
		return frameData;
	}
}
