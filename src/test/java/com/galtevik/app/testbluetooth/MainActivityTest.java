package com.galtevik.app.testbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galtevik.app.testbluetooth.bluetooth.ConnectionInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

	private int icon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void startShowsTheScreenAndSetsUpTheService() {
		launch();

		int[] controls = {R.id.ivStatusMeter, R.id.ivStatusLight, R.id.tvMeterAmt, R.id.tvSubsidy, R.id.tvElseAmt,
				R.id.tvStatusMeter, R.id.tvStatusLight, R.id.text_chat, R.id.edit_chat, R.id.button_send,
				R.id.button_reservation, R.id.button_rest, R.id.button_default, R.id.button_tacho, R.id.button_receipt,
				R.id.button_reset, R.id.button_2baud2400, R.id.button_2baud9600, R.id.button_3baud19200, R.id.button_3baud9600};
		for (int id : controls)
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// setupService(handler) ran: with no saved device the link listens, and says so
		assertNotNull(service());
		assertEquals("Listening", activity.getTitle().toString());
		assertEquals(android.R.drawable.presence_invisible, icon(R.id.ivStatusMeter));
		assertEquals(android.R.drawable.presence_invisible, icon(R.id.ivStatusLight));
	}

	@Test
	public void screenIsBuiltAgainWhenTheActivityIsRecreated() throws Exception {
		launch();
		controller.recreate();
		activity = controller.get();
		idle();
		connectFromMenu();
		click(R.id.button_reset);
		assertTrue(sent().endsWith("$BT40_RESET*\r\n"));
	}

	@Test
	public void startAsksToTurnBluetoothOnAndForPermissions() {
		shadowOf(adapter).setEnabled(false);
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		List<String> asked = new ArrayList<>();
		for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			asked.add(started.intent.getAction());
		assertTrue(asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(GalteVikDefine.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void pickedDeviceIsConnectedSavedAndReconnectedAtNextStart() throws Exception {
		launch();
		connectFromMenu();
		ConnectionInfo info = ConnectionInfo.getInstance(app);
		assertEquals(MODULE_ADDRESS, info.getDeviceAddress());
		assertEquals("BT-MODULE", info.getDeviceName());

		controller.pause().stop().destroy();
		idle();
		assertFalse(socket.isConnected());
		ShadowBluetoothDevice.reset();
		socket = module.createRfcommSocketToServiceRecord(SPP);
		launch();
		waitFor("the reconnection", 5000, () -> activity.getTitle().toString().equals("Connected: BT-MODULE"));
		assertTrue(socket.isConnected());
	}

	@Test
	public void lostOrFailedLinkIsToldAndListensAgain() throws Exception {
		launch();
		connectFromMenu();
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor("the lost link", 5000, () -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast())
				&& activity.getTitle().toString().equals("Listening"));

		assertFalse(socket.isConnected());
		// the device's socket is closed now, so connecting to it fails
		pickModuleFromMenu();
		waitFor("the failed link", 5000, () -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast())
				&& activity.getTitle().toString().equals("Listening"));
	}

	@Test
	public void typedLineIsSentEchoedAndCleared() throws Exception {
		launch();
		EditText edit = activity.findViewById(R.id.edit_chat);
		int toasts = ShadowToast.shownToastCount();
		edit.setText("AT");
		click(R.id.button_send);
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("No device connected", ShadowToast.getTextOfLatestToast());

		connectFromMenu();
		edit.setText("AT+이름");
		click(R.id.button_send);
		assertEquals(new String("AT+이름".getBytes(), StandardCharsets.ISO_8859_1), sent());
		assertTrue(text(R.id.text_chat).endsWith("\nSend: AT+이름"));
		assertEquals("", edit.getText().toString());

		click(R.id.button_send);
		edit.setText("Q");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// the empty box sent nothing
		assertEquals(new String("AT+이름Q".getBytes(), StandardCharsets.ISO_8859_1), sent());
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void receivedBytesShowInTheChat() throws Exception {
		launch();
		connectFromMenu();
		receive('O', 'K', '1');
		waitFor("the chat", 5000, () -> text(R.id.text_chat).endsWith("\nRcv: OK1"));
	}

	@Test
	public void lightButtonsSendTheDisplayUnlessTakenOn() throws Exception {
		launch();
		connectFromMenu();
		click(R.id.button_reservation);
		assertTrue(sent().endsWith("$SEND_TX_2_0003_" + bytes(0x90, 0x04, 0x94) + "*\r\n"));
		click(R.id.button_rest);
		assertTrue(sent().endsWith("$SEND_TX_2_0003_" + bytes(0x90, 0x08, 0x98) + "*\r\n"));
		click(R.id.button_default);
		assertTrue(sent().endsWith("$SEND_TX_2_0003_" + bytes(0x90, 0x01, 0x91) + "*\r\n"));

		receive(0x80, 0x02, 0x82);
		waitFor("taken on", 5000, () -> text(R.id.tvStatusLight).equals("승차"));
		written.reset();
		click(R.id.button_reservation);
		assertFalse(sent().contains("$SEND_TX_2_"));
	}

	@Test
	public void moduleButtonsSendResetAndBaudCommands() throws Exception {
		launch();
		connectFromMenu();
		click(R.id.button_reset);
		assertTrue(sent().endsWith("$BT40_RESET*\r\n"));
		assertTrue(text(R.id.text_chat).endsWith("Send: $BT40_RESET*\r\n"));
		int[] buttons = {R.id.button_2baud2400, R.id.button_2baud9600, R.id.button_3baud19200, R.id.button_3baud9600};
		String[] commands = {"2_2400", "2_9600", "3_19200", "3_9600"};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertTrue(sent().endsWith("$UART_SET_BAUD_" + commands[i] + "*\r\n"));
		}
	}

	@Test
	public void lightFramesShowTheLightState() throws Exception {
		launch();
		connectFromMenu();
		receive(0x80, 0x00, 0x80);
		waitFor("empty", 5000, () -> text(R.id.tvStatusLight).equals("빈차"));
		assertEquals(android.R.drawable.presence_online, icon(R.id.ivStatusLight));
		assertEquals(android.R.drawable.presence_invisible, icon(R.id.ivStatusMeter));
		receive(0x80, 0x04, 0x84);
		waitFor("reservation", 5000, () -> text(R.id.tvStatusLight).equals("예약"));
		receive(0x80, 0x08, 0x88);
		waitFor("rest", 5000, () -> text(R.id.tvStatusLight).equals("휴식"));
		receive(0x80, 0x30, 0xB0);
		waitFor("area", 5000, () -> text(R.id.tvStatusLight).equals("지역"));
	}
}
