/*
 * Feeds byte runs into LightState and checks frame parsing and when getSendData writes a display
 * command.
 */
package com.galtevik.app.testbluetooth.state;

import static com.galtevik.app.testbluetooth.AppTestBase.toBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightStateTest {

	private final LightState light = new LightState();

	private void read(int... values) {
		light.setReadData(toBytes(values), values.length);
	}

	@Test
	public void framesAreAssembledAcrossReadsAndBadChecksumsDropped() {
		// The last byte is 0x83, while a good frame with these bytes ends in 0x82, so this frame
		// is dropped.
		read(0x80, 0x02, 0x83);
		assertFalse(light.isFirstTakeOnOff());

		// The stray 0x11 is skipped, and the frame 0x80 0x02 0x82 is joined across three reads.
		read(0x11, 0x80);
		read(0x02);
		read(0x82);
		assertTrue(light.isFirstTakeOnOff());
	}

	@Test
	public void displayIsSentOnlyWhileEmpty() {
		byte[] buf = new byte[10];
		assertEquals(3, light.getSendData(buf, LightState.DISPLAY_REST));
		assertEquals((byte) 0x98, buf[2]);
		assertEquals(0, light.getSendData(buf, (byte) 0x05));

		// After a frame carrying 0x02 nothing is sent; a frame carrying 0x00 brings sending back.
		read(0x80, 0x02, 0x82);
		assertEquals(0, light.getSendData(buf, LightState.DISPLAY_REST));
		read(0x80, 0x00, 0x80);
		assertEquals(3, light.getSendData(buf, LightState.DISPLAY_DEFAULT));
	}
}
