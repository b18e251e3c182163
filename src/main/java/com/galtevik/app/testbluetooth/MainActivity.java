package com.galtevik.app.testbluetooth;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galtevik.app.testbluetooth.fragments.ExampleFragment;
import com.galtevik.app.testbluetooth.fragments.IFragmentListener;
import com.galtevik.app.testbluetooth.service.BTCTemplateService;
import com.galtevik.app.testbluetooth.state.MeterState;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows ExampleFragment, binds BTCTemplateService and passes messages
 * between the two.
 */
public class MainActivity extends FragmentActivity implements IFragmentListener {

	private static final int REQUEST_ENABLE_BT = 10;
	private static final int MENU_CONNECT = 1;

	private BTCTemplateService mService = null;
	private ExampleFragment mFragment = null;
	private final ActivityHandler mActivityHandler = new ActivityHandler();

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			GalteVikLog.d("Activity - service connected");
			mService = ((BTCTemplateService.ServiceBinder) binder).getService();
			mService.setupService(mActivityHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_not_connected);

		mFragment = new ExampleFragment(this, this, mActivityHandler);
		// replace, not add: a fragment the framework restored here has no listener
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

		if (!BTCTemplateService.isBluetoothEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
		askForPermissions();

		Intent intent = new Intent(this, BTCTemplateService.class);
		startService(intent);
		bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConn);
		super.onDestroy();
	}

	private void askForPermissions() {
		List<String> permissions = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (!missing.isEmpty())
			requestPermissions(missing.toArray(new String[0]), GalteVikDefine.PERMISSION_REQUEST_CODE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CONNECT, Menu.NONE, R.string.menu_connect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CONNECT) {
			showPairedDevices();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the paired devices; the one picked is connected.
	 */
	private void showPairedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return;

		final BluetoothDevice[] devices = adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++)
			names[i] = devices[i].getName() + "\n" + devices[i].getAddress();

		new AlertDialog.Builder(this)
			.setTitle(R.string.menu_connect)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mService != null)
						mService.connectDevice(devices[which]);
				}
			})
			.show();
	}

	@Override
	public void OnFragmentCallback(int nCommand, int nParam1, int nParam2, byte[] buffer, int nLength) {
		if (mService == null)
			return;

		switch (nCommand) {
		case IFragmentListener.CALLBACK_SEND_BUFFER:
			mService.sendMessageToRemote(buffer, nLength);
			break;
		case IFragmentListener.CALLBACK_SEND_TACHO:
			mService.reqMeterSendData(MeterState.METER_TACHO_DATA);
			break;
		case IFragmentListener.CALLBACK_SEND_RECEIPT:
			mService.printReceipt();
			break;
		}
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Messages from the service, its threads and the meter and light parsers.
	 */
	private class ActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The service outlives this activity and keeps this handler until it is set up again.
			if (isDestroyed())
				return;

			switch (msg.what) {
			// Link state: 1 none, 2 listening, 3 connecting, 4 connected
			case 1:
				setTitle(R.string.title_not_connected);
				mFragment.setStatusMeter(false);
				mFragment.setStatusLight(false);
				break;
			case 2:
				setTitle(R.string.title_listening);
				mFragment.setStatusMeter(false);
				mFragment.setStatusLight(false);
				break;
			case 3:
				setTitle(R.string.title_connecting);
				break;
			case 4:
				if (mService != null)
					setTitle(getString(R.string.title_connected_to, mService.getDeviceName()));
				break;
			case -50:
				showToast(R.string.not_connected);
				break;
			case 201:
				mFragment.showMessage((String) msg.obj);
				break;
			case GalteVikDefine.MSGWHAT_METER:
				if (msg.arg1 == GalteVikDefine.ARG1_WRITEMETER) {
					if (mService != null)
						mService.reqMeterSendData((byte) msg.arg2);
				} else if (msg.arg1 == GalteVikDefine.ARG1_SETAMT) {
					mFragment.setAmt(msg.arg2);
					mFragment.setStatusMeter(true);
				} else if (msg.arg1 == GalteVikDefine.ARG1_TACHO_SUCCESS) {
					showToast(R.string.tacho_success);
				} else if (msg.arg1 == GalteVikDefine.ARG1_TACHO_FAIL) {
					MeterState.getInstance().fileTmpDelete();
					showToast(R.string.tacho_fail);
				}
				break;
			case GalteVikDefine.MSGWHAT_TAKEONOFF:
				// The fragment's positions: 1 the meter, 0 the light
				if (msg.arg2 == GalteVikDefine.ARG2_METER) {
					mFragment.setTakeOnOff(msg.arg1 == GalteVikDefine.ARG1_TAKEON, 1);
					mFragment.setStatusMeter(true);
				} else if (msg.arg2 == GalteVikDefine.ARG2_LIGHT) {
					mFragment.setTakeOnOff(msg.arg1 == GalteVikDefine.ARG1_TAKEON, 0);
					mFragment.setStatusLight(true);
				}
				break;
			case GalteVikDefine.MSGWHAT_LIGHT:
				mFragment.setLight(msg.arg2);
				mFragment.setStatusLight(true);
				break;
			}
		}
	}
}
