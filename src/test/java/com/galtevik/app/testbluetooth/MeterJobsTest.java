/*
 * Drives the meter jobs end to end through the running activity: each test launches and connects,
 * feeds meter frames in with receive, and checks what the app writes back through sent() and what
 * it shows, toasts or saves. The tacho and receipt tests first bring the app to a known meter
 * status with connectWithButtonInfo. The tacho tests then follow the exchange of request, blocks
 * and clear down to the file under Tacho. The receipt test splits the written stream back into its
 * framed payloads.
 */
package com.galtevik.app.testbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ImageView;

import com.galtevik.app.testbluetooth.state.CarState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeterJobsTest extends AppTestBase {

	/**
	 * Waiting for the status label makes sure the frame has been handled before written is reset,
	 * so the later checks on sent() see only traffic after setup; that is why the tacho test can
	 * compare the whole output for equality.
	 */
	private void connectWithButtonInfo(int status, int fare0, int fare1, int fare2, String meterStatus) throws Exception {
		launch();
		connectFromMenu();
		receive(buttonPacket(status, fare0, fare1, fare2));
		waitFor("the meter status", 5000, () -> text(R.id.tvStatusMeter).equals(meterStatus));
		written.reset();
	}

	@Test
	public void buttonInfoIsAskedForThenShowsFareAndStatus() throws Exception {
		launch();
		connectFromMenu();
		waitFor("the button request", 7000, () -> sent().contains(request(0x70)));
		assertTrue(sent().contains("$SEND_TX_3_0006_" + bytes(0xAA, 0xD0, 0x35, 0x01, 0x70, 0xE0) + "*\r\n"));

		// 60 % subsidy, cut toward zero; the rest is private
		receive(buttonPacket(0x08, 0x00, 0x10, 0x01));
		// The fare bytes 0x00 0x10 0x01 read as digits give 001001, shown as 1,001; 60 % of that
		// is 600.6, cut to 600, and 1,001 minus 600 leaves 401.
		waitFor("the fare", 5000, () -> text(R.id.tvMeterAmt).equals("1,001원"));
		assertEquals("600원", text(R.id.tvSubsidy));
		assertEquals("401원", text(R.id.tvElseAmt));
		assertEquals("지불", text(R.id.tvStatusMeter));
		ImageView icon = activity.findViewById(R.id.ivStatusMeter);
		assertEquals(android.R.drawable.presence_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("서울12타3456", CarState.getInstance().getCarNumber());

		receive(buttonPacket(0x00, 0x00, 0x00, 0x00));
		waitFor("taken on", 5000, () -> text(R.id.tvStatusMeter).equals("승차"));
		receive(buttonPacket(0x01, 0x00, 0x00, 0x00));
		waitFor("empty", 5000, () -> text(R.id.tvStatusMeter).equals("빈차"));
	}

	@Test
	public void tachoIsDownloadedToAFileAndCleared() throws Exception {
		connectWithButtonInfo(0x01, 0, 0, 0, "빈차");
		activity.findViewById(R.id.button_tacho).performClick();
		assertEquals(request(0x10, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0), sent());

		int[] first = answer(0x10, 0x00, 0x01, 0x00, 0x00, 0x00, 0x06); // 6 bytes to come
		receive(first);
		// The block request carries 0x7F and then the first three bytes of the frame just
		// received.
		waitFor("the next block's request", 7000, () -> sent().contains(request(0x7F, 0x10, 0x00, 0x01)));
		int[] block = answer(0x11, 0x00, 0x02, 1, 2, 3, 4, 5, 6);
		receive(block);
		String clear = "$SEND_TX_3_0017_" + bytes(0xAA, 0xD0, 0x35, 0x0C, 0x30, 0x01);
		waitFor("the clear request", 7000, () -> sent().contains(clear));
		receive(answer(0x30));
		waitFor("success", 7000, () -> "Tacho download succeeded".equals(ShadowToast.getTextOfLatestToast()));

		File[] files = new File(Environment.getExternalStorageDirectory(), "Tacho").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}-123456-\\d{4}\\.tco"));
		// The file holds one line per received frame, in order, each written as uppercase hex.
		assertEquals(Arrays.asList(hex(first), hex(block)), Files.readAllLines(files[0].toPath()));
	}

	@Test
	public void tachoWithNoFurtherBlocksFailsAndDropsThePart() throws Exception {
		connectWithButtonInfo(0x01, 0, 0, 0, "빈차");
		activity.findViewById(R.id.button_tacho).performClick();
		receive(answer(0x10, 0x00, 0x01, 0x00, 0x00, 0x00, 0x06));
		File tacho = new File(Environment.getExternalStorageDirectory(), "Tacho");
		// The part file exists as soon as the first answer arrives; when no block follows, the job
		// gives up within 20 s, reports failure and removes the file.
		waitFor("the part file", 5000, () -> tacho.exists() && tacho.list().length == 1);
		waitFor("failure", 20000, () -> "Tacho download failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, tacho.list().length);
	}

	/**
	 * Gives two uppercase hex digits per value with no separators: {0xAA, 0x05} gives AA05.
	 */
	private static String hex(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int v : values)
			sb.append(String.format("%02X", v));
		return sb.toString();
	}

	@Test
	public void receiptIsPrintedInChunks() throws Exception {
		connectWithButtonInfo(0x08, 0x00, 0x10, 0x01, "지불");
		activity.findViewById(R.id.button_receipt).performClick();
		String disable = "$SEND_TX_3_0007_" + bytes(0x02, 0x30, 0x33, 0x3C, 0x36, 0x31, 0x03) + "*\r\n";
		waitFor("the receipt", 10000, () -> sent().endsWith(disable));

		String out = sent();
		List<String> payloads = new ArrayList<>();
		// Each frame is $SEND_TX_3_ (11 characters), a four-digit length, an underscore, that many
		// payload characters and then *\r\n, so the payload starts 16 characters past the marker.
		for (int at = out.indexOf("$SEND_TX_3_"); at >= 0; at = out.indexOf("$SEND_TX_3_", at + 1)) {
			int length = Integer.parseInt(out.substring(at + 11, at + 15));
			assertEquals("*\r\n", out.substring(at + 16 + length, at + 19 + length));
			payloads.add(out.substring(at + 16, at + 16 + length));
		}
		assertEquals(bytes(0x02, 0x30, 0x33, 0x2C, 0x37, 0x31, 0x03), payloads.get(0));
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		// The payloads between the first and the last are the receipt text, at most 20 characters
		// each; ISO-8859-1 turns each character back into its byte before the whole is decoded as
		// EUC-KR.
		for (String chunk : payloads.subList(1, payloads.size() - 1)) {
			assertTrue(chunk.length() <= 20);
			receipt.write(chunk.getBytes(StandardCharsets.ISO_8859_1));
		}
		String text = new String(receipt.toByteArray(), Charset.forName("EUC-KR"));
		String[] lines = {"    영 수 증\n", "차량  번호: 서울12타3456\n", "발행  날짜: 2026/12/17 10:30:00\n",
				"승차  시간: 17 10:05:00\n", "하차  시간: 17 10:20:30\n", "거      리: 12.34 Km\n",
				"승차  요금: 1,001 원\n", "보  조  금: 600 원\n", "개인부담금: 401 원\n",
				"합      계: \u001b!`1,001\u001b!@ 원\n"};
		for (String line : lines)
			assertTrue(line + " in " + text, text.contains(line));
	}
}
