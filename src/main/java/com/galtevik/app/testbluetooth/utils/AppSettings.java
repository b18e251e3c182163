package com.galtevik.app.testbluetooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the app, kept in SharedPreferences.
 */
public class AppSettings {

	private static final String PREF_NAME = "app_settings";
	private static final String KEY_BG_SERVICE = "bg_service";

	private static SharedPreferences mPrefs = null;

	public static void initializeAppSettings(Context context)
	{
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Whether the service is kept running in the background; on unless set off.
	 */
	public static boolean getBgService()
	{
		return mPrefs.getBoolean(KEY_BG_SERVICE, true);
	}
}
