/*
 * Exercises the frame parser and request builder of MeterState directly. Bytes go in through
 * setReadData in any split. Requests come out of getSendData as a count of bytes written into the
 * buffer, where 0 means there is nothing to send yet or the code is unknown.
 */
package com.galtevik.app.testbluetooth.state;

import static com.galtevik.app.testbluetooth.AppTestBase.answer;
import static com.galtevik.app.testbluetooth.AppTestBase.buttonPacket;
import static com.galtevik.app.testbluetooth.AppTestBase.toBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeterStateTest {

	private final MeterState meter = new MeterState();

	private void read(int... values) {
		meter.setReadData(toBytes(values), values.length);
	}

	@Test
	public void framesAreAssembledAcrossReadsAndBadOnesDropped() {
		int[] packet = buttonPacket(0x01, 0x00, 0x38, 0x00);
		int[] badBcc = packet.clone();
		// Flipping the low bit of the last byte, the BCC, is enough to get the frame dropped.
		badBcc[badBcc.length - 1] ^= 0x01;
		read(badBcc);
		assertFalse(meter.isButtonInfo());

		// noise and a wrong second byte are skipped; the frame comes in three reads
		read(0x55, 0xAA, 0x00, packet[0], packet[1]);
		read(Arrays.copyOfRange(packet, 2, 20));
		assertFalse(meter.isButtonInfo());
		read(Arrays.copyOfRange(packet, 20, packet.length));
		assertTrue(meter.isButtonInfo());
		// The three fare bytes 0x00 0x38 0x00 come back as their hex digits.
		assertEquals("003800", meter.getFareAmt());

		// bytes that sum to a multiple of 256 take BCC 0
		assertEquals(0, MeterState.checkBCC(toBytes(0x80, 0x80), 2));
	}

	@Test
	public void requestsWaitForButtonInfo() {
		byte[] buf = new byte[50];
		// Before any button info has been read, only the button request is built.
		assertEquals(0, meter.getSendData(buf, MeterState.METER_TACHO_DATA));
		assertEquals(6, meter.getSendData(buf, MeterState.METER_BUTTON_DATA));
		assertArrayEquals(toBytes(0xAA, 0xD0, 0x35, 0x01, 0x70, 0xE0), Arrays.copyOf(buf, 6));

		read(buttonPacket(0x01, 0, 0, 0));
		assertEquals(0, meter.getSendData(buf, MeterState.METER_BUTTON_DATA));
		// the request's 9 reserved bytes are zeros, whatever the buffer held
		Arrays.fill(buf, (byte) 0xFF);
		assertEquals(16, meter.getSendData(buf, MeterState.METER_TACHO_DATA));
		assertArrayEquals(toBytes(0xAA, 0xD0, 0x35, 0x0B, 0x10, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x35), Arrays.copyOf(buf, 16));
		assertEquals(0, meter.getSendData(buf, (byte) 0x09));
	}

	@Test
	public void tachoCompletesOnlyWhenAllBytesAreIn() {
		// The first answer announces 5 bytes; a block of 2 leaves 3 outstanding, and the next
		// block of 3 brings the total to 5.
		read(answer(0x10, 0x00, 0x01, 0x00, 0x00, 0x00, 0x05));
		assertTrue(meter.isResTachoData());
		read(answer(0x11, 0x00, 0x02, 1, 2));
		assertFalse(meter.isResTachoComplete());

		byte[] buf = new byte[50];
		// The block request carries 0x7F and then the first three bytes of the last block, 0x11
		// 0x00 0x02.
		assertEquals(9, meter.getSendData(buf, MeterState.METER_TACHO_SUBDATA));
		assertArrayEquals(toBytes(0xAA, 0xD0, 0x35, 0x04, 0x7F, 0x11, 0x00, 0x02), Arrays.copyOf(buf, 8));

		read(answer(0x12, 0x00, 0x03, 3, 4, 5));
		assertTrue(meter.isResTachoComplete());

		// an empty transfer never completes
		meter.setResTachoComplete(false);
		read(answer(0x10, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00));
		assertFalse(meter.isResTachoComplete());
	}

	@Test
	public void carNumberNeedsAKnownRegionAndSyllable() {
		// The digits are the hex digits of the first three bytes, 12 and 3456; region 0x0A, or
		// syllable 0x00 or 0x85 with region 0x01, gives an empty string.
		assertEquals("경기12히3456", meter.getCarHangle((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x08, (byte) 0x84));
		assertEquals("", meter.getCarHangle((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x0A, (byte) 0x01));
		assertEquals("", meter.getCarHangle((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x01, (byte) 0x00));
		assertEquals("", meter.getCarHangle((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x01, (byte) 0x85));
	}
}
