package com.galtevik.app.testbluetooth.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last connected device, kept in SharedPreferences so that it can be reconnected at the next
 * start.
 */
public class ConnectionInfo {

	private static final String PREF_NAME = "connection_info";
	private static final String KEY_DEVICE_ADDRESS = "device_address";
	private static final String KEY_DEVICE_NAME = "device_name";

	private static ConnectionInfo connectionInfo = null;

	private SharedPreferences mPrefs;

	private ConnectionInfo(Context context)
	{
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized ConnectionInfo getInstance(Context context)
	{
		if (connectionInfo == null)
			connectionInfo = new ConnectionInfo(context.getApplicationContext());
		return connectionInfo;
	}

	public String getDeviceAddress()
	{
		return mPrefs.getString(KEY_DEVICE_ADDRESS, null);
	}

	public String getDeviceName()
	{
		return mPrefs.getString(KEY_DEVICE_NAME, null);
	}

	public void setDeviceAddress(String strAddress)
	{
		mPrefs.edit().putString(KEY_DEVICE_ADDRESS, strAddress).apply();
	}

	public void setDeviceName(String strName)
	{
		mPrefs.edit().putString(KEY_DEVICE_NAME, strName).apply();
	}
}
