/*
 * Checks the service's life cycle with Robolectric shadows. The alarm scheduled by launch restarts
 * the service only while ActivityManager does not list it as running. With the bg_service setting
 * off, the alarm is not set. Low memory and destruction of the service are followed through to the
 * Bluetooth link and the activity title.
 */
package com.galtevik.app.testbluetooth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;

import com.galtevik.app.testbluetooth.AppTestBase;
import com.galtevik.app.testbluetooth.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

public class BTCTemplateServiceTest extends AppTestBase {

	@Test
	public void monitoringAlarmRestartsTheServiceWhenItIsNotRunning() throws Exception {
		launch();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Clearing the record of started services means that any service found later was started
		// by the alarm alone.
		shadowOf(app).clearStartedServices();

		alarm.operation.send();
		idle();
		assertEquals(BTCTemplateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BTCTemplateService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		alarm.operation.send();
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		// with the background setting off, the next start cancels the alarm
		controller.pause().stop().destroy();
		idle();
		app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("bg_service", false).commit();
		launch();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void lowMemoryLeavesTheServiceLinkedAndSending() throws Exception {
		launch();
		connectFromMenu();
		// The wait below holds only if this new socket is connected after onLowMemory, and the
		// reset button must still write its command.
		ShadowBluetoothDevice.reset();
		socket = module.createRfcommSocketToServiceRecord(SPP);
		service().onLowMemory();
		waitFor("the link", 5000, () -> socket.isConnected() && activity.getTitle().toString().equals("Connected: BT-MODULE"));
		activity.findViewById(R.id.button_reset).performClick();
		assertTrue(sent().endsWith("$BT40_RESET*\r\n"));
	}

	@Test
	public void destroyingTheServiceStopsTheLinkAndItsThreads() throws Exception {
		launch();
		connectFromMenu();
		service().onDestroy();
		waitFor("the link to drop", 5000, () -> activity.getTitle().toString().equals("Not connected"));
		assertFalse(socket.isConnected());
		waitFor("the threads to end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.galtevik.app.testbluetooth.")));
		// The pause and idle let any late messages from the ended threads run; the title must
		// still read Not connected, so nothing reconnects or rewrites it.
		Thread.sleep(200);
		idle();
		assertEquals("Not connected", activity.getTitle().toString());
	}
}
