package com.galtevik.app.testbluetooth.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galtevik.app.testbluetooth.GalteVikLog;
import com.galtevik.app.testbluetooth.service.BTCTemplateService;
import com.galtevik.app.testbluetooth.state.LightState;
import com.galtevik.app.testbluetooth.state.MeterState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial-port (SPP) link to the Bluetooth module: listens for an incoming connection, connects to
 * a device, and reads and writes over the connected socket. Every state change and event goes to
 * the handler given at construction.
 */
public class BluetoothManager {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final String NAME = "TestBluetooth";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread = null;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	private int mState = STATE_NONE;

	public BluetoothManager(Context context, Handler handler)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state)
	{
		GalteVikLog.d("BluetoothManager - setState() %d -> %d", mState, state);
		mState = state;
		mHandler.obtainMessage(BTCTemplateService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	/**
	 * Drops any link and listens for an incoming connection.
	 */
	public synchronized void start()
	{
		GalteVikLog.d("BluetoothManager - start");
		cancelThreads();
		setState(STATE_LISTEN);
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}

	public synchronized void connect(BluetoothDevice device)
	{
		GalteVikLog.d("BluetoothManager - connect to: " + device);
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		GalteVikLog.d("BluetoothManager - connected");
		// Called from the connect or accept thread itself; one link at a time.
		mConnectThread = null;
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		if (device != null) {
			Message msg = mHandler.obtainMessage(BTCTemplateService.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString("device_address", device.getAddress());
			bundle.putString("device_name", device.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

		setState(STATE_CONNECTED);
	}

	/**
	 * Ends every thread and socket and stays idle.
	 */
	public synchronized void stop()
	{
		GalteVikLog.d("BluetoothManager - stop");
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads()
	{
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	/**
	 * Writes the first length bytes of buffer, when connected.
	 */
	public void write(byte[] buffer, int length)
	{
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			thread = mConnectedThread;
		}
		thread.write(buffer, length);
	}

	/**
	 * Tells the user what went wrong and listens again, which closes the failed socket, unless the
	 * link was stopped on purpose.
	 */
	private synchronized void linkFailed(Thread thread, String strToast)
	{
		if (thread != mConnectThread && thread != mConnectedThread)
			return;
		Message msg = mHandler.obtainMessage(BTCTemplateService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", strToast);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		start();
	}

	private static void close(java.io.Closeable closeable)
	{
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			GalteVikLog.d("BluetoothManager - close() failed: " + e);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket = null;
		private volatile boolean mmCanceled = false;

		@Override
		public void run()
		{
			try {
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
				BluetoothSocket socket = mmServerSocket.accept();
				synchronized (BluetoothManager.this) {
					if (!mmCanceled) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				close(socket);
			} catch (Exception e) {
				// Bluetooth off, or closed by cancel()
				GalteVikLog.d("BluetoothManager - accept ended: " + e);
			}
		}

		void cancel()
		{
			mmCanceled = true;
			close(mmServerSocket);
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket = null;

		ConnectThread(BluetoothDevice device)
		{
			mmDevice = device;
		}

		@Override
		public void run()
		{
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (Exception e) {
				linkFailed(this, "Unable to connect device");
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel()
		{
			close(mmSocket);
			interrupt();
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket)
		{
			mmSocket = socket;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				while (true) {
					int n = in.read(buffer);
					if (n < 0)
						throw new IOException("end of stream");
					MeterState.getInstance().setReadData(buffer, n);
					LightState.getInstance().setReadData(buffer, n);
					mHandler.obtainMessage(BTCTemplateService.MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
				}
			} catch (IOException e) {
				linkFailed(this, "Device connection was lost");
			}
		}

		void write(byte[] buffer, int length)
		{
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(buffer, 0, length);
				out.flush();
				mHandler.obtainMessage(BTCTemplateService.MESSAGE_WRITE, length, -1).sendToTarget();
			} catch (IOException e) {
				GalteVikLog.d("BluetoothManager - write failed: " + e);
			}
		}

		void cancel()
		{
			close(mmSocket);
			interrupt();
		}
	}
}
