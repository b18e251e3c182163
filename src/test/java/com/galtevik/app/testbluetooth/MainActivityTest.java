package com.galtevik.app.testbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	private int icon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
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
}
