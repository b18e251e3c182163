package com.galtevik.app.testbluetooth;

import android.util.Log;

/**
 * Debug log of the app. Takes a plain message, or a format string with its arguments.
 */
public class GalteVikLog {

	private static final String TAG = "GalteVik";

	public static void d(String strMessage, Object... args)
	{
		if (args.length > 0)
			strMessage = String.format(strMessage, args);
		Log.d(TAG, strMessage);
	}
}
