/*
 * Checks Protocol's frame layout and reply parsing on fixed bytes.
 */
package com.talderia.mcframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talderia.mcframe.lib.Protocol;

import org.junit.Test;

import java.util.Arrays;

public class ProtocolTest {
	private final Protocol protocol = new Protocol();

	@Test
	public void framesCarryBusAddressRegisterFunctionCountDataAndSum() {
		byte[] buf = new byte[32];
		int len = protocol.GenWriteFrameData("0301", Arrays.asList("800", "4"), null, buf);
		byte[] frame = protocol.Wrap(2, 2, buf, len);
		// Bus 2, address 2, register 0x0301, function 0x10, count 2, data 0x0800 and 0x0004, then
		// the byte sum 2+2+3+1+16+2+8+4 = 38 = 0x26.
		assertArrayEquals(new byte[] { 2, 2, 3, 1, 0x10, 0, 2, 8, 0, 0, 4, 0x26 }, frame);
		len = protocol.GenReadFrameData("0B00", "64", null, buf);
		assertArrayEquals(new byte[] { 0x0B, 0, 3, 0, 0x64 }, Arrays.copyOf(buf, len));
	}

	@Test
	public void aReplyIsParsedOnlyWhenWholeAndItsSumIsRight() {
		byte[] reply = { 1, 1, 0x0B, 0, 3, 0, 1, 0x12, 0x34, 0 };
		reply[9] = Protocol.Checksum(reply, 9);
		assertArrayEquals(new int[] { 0x0B, 0, 3, 0, 1, 0x12, 0x34 }, protocol.ParseReply(reply));
		// One changed data byte breaks the sum and an 8-byte frame is incomplete, so both parse to
		// null; the data length, 2, is still read.
		reply[8] = 0x35;
		assertNull(protocol.ParseReply(reply));
		assertNull(protocol.ParseReply(Arrays.copyOf(reply, 8)));
		assertEquals(2, Protocol.ReplyDataLength(reply));
	}
}
