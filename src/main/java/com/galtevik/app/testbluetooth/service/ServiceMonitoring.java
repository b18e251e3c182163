package com.galtevik.app.testbluetooth.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galtevik.app.testbluetooth.GalteVikLog;
import com.galtevik.app.testbluetooth.GalteVikUtil;

/**
 * A repeating alarm that starts BTCTemplateService again whenever it is found not running.
 */
public class ServiceMonitoring {

	private static final long MONITORING_INTERVAL = 60 * 1000;

	private static PendingIntent getMonitoringIntent(Context context)
	{
		Intent intent = new Intent(context, ServiceMonitoringBR.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void startMonitoring(Context context)
	{
		GalteVikLog.d("ServiceMonitoring - startMonitoring");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MONITORING_INTERVAL,
				MONITORING_INTERVAL, getMonitoringIntent(context));
	}

	public static void stopMonitoring(Context context)
	{
		GalteVikLog.d("ServiceMonitoring - stopMonitoring");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getMonitoringIntent(context));
	}

	public static class ServiceMonitoringBR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!GalteVikUtil.isServiceRunning(context, BTCTemplateService.class.getName())) {
				GalteVikLog.d("ServiceMonitoring - restart service");
				context.startService(new Intent(context, BTCTemplateService.class));
			}
		}
	}
}
