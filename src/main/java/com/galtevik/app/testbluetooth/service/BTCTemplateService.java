/*
 * Runs as a long-lived Android service that owns the Bluetooth link to a meter device, relays its
 * events to a bound activity, and runs worker threads for receipt printing, tacho-data transfer
 * and button-info polling. A client binds, gets the instance through ServiceBinder, then calls
 * setupService with its Handler; that Handler is kept in a static field and receives everything
 * the service forwards. BluetoothManager, MeterState and LightState post to ServiceHandler, which
 * saves the connected device, shows toasts and re-posts state, read and meter messages to the
 * activity Handler. The worker threads post MSGWHAT_METER requests to the activity Handler and
 * poll MeterState flags in 25 ms steps, stopping early once onDestroy sets m_bExit. Outgoing
 * frames are built by reqMeterSendData and written by sendMessageToRemote only while the manager
 * reports STATE_CONNECTED.
 */
package com.galtevik.app.testbluetooth.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.galtevik.app.testbluetooth.GalteVikDefine;
import com.galtevik.app.testbluetooth.GalteVikLog;
import com.galtevik.app.testbluetooth.GalteVikUtil;
import com.galtevik.app.testbluetooth.bluetooth.BluetoothManager;
import com.galtevik.app.testbluetooth.bluetooth.ConnectionInfo;
import com.galtevik.app.testbluetooth.state.CarState;
import com.galtevik.app.testbluetooth.state.LightState;
import com.galtevik.app.testbluetooth.state.MeterState;
import com.galtevik.app.testbluetooth.utils.AppSettings;

import java.util.Timer;

/**
 * Background service class which provides Bluetooth connection functionality.
 */
public class BTCTemplateService extends Service {
	/**
	 * ServiceHandler switches on these what values; they are not passed on unchanged, since state
	 * changes reach the activity as codes 1 to 4 and read data as code 201.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	/**
	 * Set in onCreate before initialize runs, because initialize, settings and ConnectionInfo all
	 * need it.
	 */
	private Context mContext = null;
	/**
	 * Static, so it is shared by every instance of the service, and only setupService assigns it.
	 * ServiceHandler, sendMessageToRemote and the worker threads use it without a null check, so
	 * setupService must have run before Bluetooth or meter events arrive.
	 */
	private static Handler mActivityHandler;
	/**
	 * A Handler built with no Looper binds to the thread that constructs the service, so
	 * handleMessage runs on the service's main thread.
	 */
	private ServiceHandler mServiceHandler = new ServiceHandler();
	/**
	 * Bound clients get this instance back through getService and call its public methods
	 * directly.
	 */
	private final IBinder mBinder = new ServiceBinder();
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothManager mBtManager = null;
	private ConnectionInfo mConnectionInfo = null;
	/**
	 * Both timers are only cancelled and cleared in this class; each is set to null after cancel,
	 * so a later cancel is skipped.
	 */
	private Timer mRefreshTimer = null;
	private Timer mDeleteTimer = null;
	
	/**
	 * volatile so the worker threads' polling loops see the write made in onDestroy; it is set to
	 * true only there.
	 */
	private volatile boolean m_bExit = false;
	/**
	 * Each handle is non-null while its thread may run. TachoThread and ReceiptThread clear their
	 * own handle at the end of run, which lets reqMeterSendData and printReceipt start a fresh
	 * one; ButtonInfoThread is checked with isAlive instead.
	 */
	private TachoThread m_TachoThread = null;
	private ReceiptThread m_ReceiptThread = null;
	private ButtonInfoThread m_ButtonInfoThread = null;
	
    @Override
    public void onCreate() {
    	GalteVikLog.d ("# Service - onCreate() starts here");
    	mContext = getApplicationContext();
        initialize();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	GalteVikLog.d ("# Service - onStartCommand() starts here");
        // With START_STICKY the system recreates the service after killing its process and may
        // call this with a null intent, which is harmless because the intent is not read.
        return START_STICKY;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
    	GalteVikLog.d ("# Service - onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	GalteVikLog.d("# Service - onUnbind()");
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }
    
    @Override
    public void onDestroy() {
    	GalteVikLog.d ("# Service - onDestroy()");      
        // The manager is stopped before m_bExit is raised, so a worker thread can still post one
        // last message, such as the tacho fail result, to the activity Handler.
        finalizeService();
        m_bExit = true;
    }
    
    @Override
    public void onLowMemory() {
    	GalteVikLog.d ("# Service - onLowMemory()");
    	finalizeService();
    	// The service stays bound and running, so the link is set up again at once.
    	initialize();
    	// Re-registers only when an activity had already handed over a Handler; otherwise the link
    	// waits for the next setupService call.
    	if (mActivityHandler != null)
    		setupService(mActivityHandler);
    }
    
	// *****************************************************************************
	// *****************************************************************************
	//
	// mostly executed in onCreate() and onDestroy()
	//
	// *****************************************************************************
	// *****************************************************************************   
	private void initialize() {
		GalteVikLog.d ("# Service : initialize ---");

		// Settings must be loaded first because startServiceMonitoring reads getBgService from
		// them.
		AppSettings.initializeAppSettings(mContext);
		startServiceMonitoring();

		mConnectionInfo = ConnectionInfo.getInstance(mContext);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
				.show();
			// Returning here leaves mBtManager null and mBluetoothAdapter null; a later
			// setupService still builds a manager, but connectDevice(String) and
			// getBluetoothScanMode then do nothing useful.
			return;
		}
		
		// Start Bluetooth services
		if (mBluetoothAdapter.isEnabled()) {
			// When Bluetooth is off at creation no manager is built here; setupService creates one
			// later.
			if (mBtManager == null)
				setupBT();
		}
	}

	public void finalizeService() {
		GalteVikLog.d("# Service : finalize ---");
		// After this, getBluetoothScanMode returns -1 and connectDevice(String) is ignored until
		// initialize runs again.
		mBluetoothAdapter = null;
		
		if (mBtManager != null) {
			// The manager is stopped before its reference is dropped, so a new one from setupBT
			// does not overlap the old connection.
			mBtManager.stop();
		}		
		mBtManager = null;
		
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		if (mDeleteTimer != null) {
			mDeleteTimer.cancel();
			mDeleteTimer = null;
		}		
	}
	
    public class ServiceBinder extends Binder {
    	public BTCTemplateService getService() {
    		return BTCTemplateService.this;
    	}    		
    }
    
	// *****************************************************************************
	// *****************************************************************************
	//
	// methods for activities
	//
	// *****************************************************************************
	// *****************************************************************************
    
    public void setupService(Handler activityHandler) {
    	// Initialize the handler
    	mActivityHandler = activityHandler;
    	
    	// Builds the manager even if Bluetooth was off during initialize, because setupBT does not
    	// check the adapter.
    	if (mBtManager == null) {
    		setupBT();
    	}    	
		// Auto-connect needs both a saved address and a saved name. Without them, the manager is
		// started only from STATE_NONE.
		if (mConnectionInfo.getDeviceAddress() != null && mConnectionInfo.getDeviceName() != null) {
			// The saved address comes from MESSAGE_DEVICE_NAME of an earlier connection, so after
			// a first successful connection every later setupService reconnects automatically.
			connectDevice(mConnectionInfo.getDeviceAddress());
		} else if (mBtManager.getState() == BluetoothManager.STATE_NONE) {
			// No saved device: start the manager in its idle state
			mBtManager.start();
		}
		
		// Only one button-info thread runs at a time; if the button info is already known, a new
		// thread exits without sending anything because its loop condition fails at once.
		if (m_ButtonInfoThread == null || !m_ButtonInfoThread.isAlive()) {
			m_ButtonInfoThread = new ButtonInfoThread();
			m_ButtonInfoThread.start();
		}
    }
    
	public void setupBT() {
        GalteVikLog.d("Service - setupBT()");
    	
		if (mBtManager == null) {
			// The manager is given mServiceHandler, so its state, read and device events go
			// through ServiceHandler before reaching the activity.
			mBtManager = new BluetoothManager(this, mServiceHandler);
		}
		// Meter and light updates are routed through ServiceHandler, which forwards them as
		// MSGWHAT_METER and MSGWHAT_LIGHT.
		MeterState.getInstance().setServiceHandler (mServiceHandler);
		LightState.getInstance().setServiceHandler(mServiceHandler);
	}
	
    public static boolean isBluetoothEnabled() {
        // Static and independent of the service state: it queries the default adapter on every
        // call.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta == null) {
            // If the device does not support bluetooth.
            return false;
        } else {
            return bta.isEnabled();
        }        
    }
    
	public int getBluetoothScanMode () {
		// -1 is returned when no adapter is held, which happens on devices without Bluetooth and
		// after finalizeService.
		int ret = -1;
		if (mBluetoothAdapter != null) {
			ret = mBluetoothAdapter.getScanMode();
		}
		return ret;
	}
	
	public void connectDevice(String address) {
		GalteVikLog.d("Service - connect to " + address);
		if (mBluetoothAdapter != null) {
			// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
			// Bluetooth hardware address, so callers pass saved or scanned addresses.
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device != null && mBtManager != null) {
				mBtManager.connect(device);
			}
		}
	}
	
	/**
	 * This overload needs only a manager, not mBluetoothAdapter, so it still works when the
	 * adapter reference is null but a manager exists.
	 */
	public void connectDevice(BluetoothDevice device) {
		if (device != null && mBtManager != null) {
			mBtManager.connect(device);
		}
	}
    
	public String getDeviceName() {
		// Null until a device has reported both its name and address through MESSAGE_DEVICE_NAME.
		return mConnectionInfo.getDeviceName();
	}
	
	public void printReceipt() {
		// A request made while a receipt is still being sent is ignored, because the handle is
		// cleared only at the end of ReceiptThread.run.
		if (m_ReceiptThread == null) {
			m_ReceiptThread = new ReceiptThread();
			m_ReceiptThread.start();
		}
	}
	
	/**
	 * Wraps the MeterState payload for nCmd in a text header and trailer and sends it; returns
	 * false only when MeterState produced no payload, and true otherwise even if the link is down.
	 */
	public boolean reqMeterSendData(byte nCmd) {
		boolean bRet = false;
		byte[] sendBuf = new byte[50];
		// getSendData fills sendBuf and returns the payload length; zero or less means the command
		// produced nothing to send.
		int nSendBufSize = MeterState.getInstance().getSendData(sendBuf, nCmd);
		if(nSendBufSize > 0) {
			// METER_TACHO_DATA requests tacho data; start the transfer thread
			if (MeterState.METER_TACHO_DATA == nCmd) {
				// Both flags are cleared before the thread starts, so TachoThread waits for a
				// fresh response and not one left from an earlier transfer.
				MeterState.getInstance().setResTachoComplete(false);
				MeterState.getInstance().setResTachoData(false);
				
				// If a transfer thread is still running, no second one starts; the running one
				// sees the reset flags.
				if (m_TachoThread == null) {
					m_TachoThread = new TachoThread();
					m_TachoThread.start();
				}				
			}
			
			// For a 10-byte payload the header is "$SEND_TX_3_0010_", 16 bytes, so the frame is 16
			// + 10 + 3 = 29 bytes of the 100-byte buffer.
			String msg = String.format("$SEND_TX_%d_%04d_", 3, nSendBufSize);
			int nCount = 0;

			byte[] bufSend = new byte[100];
			// getBytes uses the default charset, but the header is ASCII, so its byte count equals
			// msg.length() and nCount stays correct.
			System.arraycopy(msg.getBytes(), 0, bufSend, nCount, msg.length());
			nCount += msg.length();

			for (int i = 0; i < nSendBufSize; i++) {
				bufSend[nCount] = sendBuf[i];
				nCount++;
			}

			// Each frame ends with '*', carriage return and line feed after the payload.
			bufSend[nCount++] = '*';
			bufSend[nCount++] = '\r';
			bufSend[nCount++] = '\n';
			// The result of sendMessageToRemote is not checked; when disconnected the activity is
			// told through message -50 instead.
			sendMessageToRemote(bufSend, nCount);
			bRet = true;
		}
		return bRet;
	}

    public boolean sendMessageToRemote(byte[] sendData, int nDataLength) {
        // Null data or a length below 1 is rejected before the manager is consulted, and the
        // activity is not notified.
        if(sendData == null || nDataLength < 1) {
            return false;
        }

        boolean bRet = false;
        // With no manager the method returns false silently; only a manager that exists but is not
        // connected triggers the -50 notice.
        if (mBtManager != null) {
            if (mBtManager.getState() == BluetoothManager.STATE_CONNECTED) {
                if (nDataLength > 0) {
                    mBtManager.write(sendData, nDataLength);
                    bRet = true;
                }
            } else {
                // Notify the activity that the device is not connected
                Message out_msg = mActivityHandler.obtainMessage(-50);
                out_msg.sendToTarget();
            }
        }
        return bRet;
    }
    
    public void startServiceMonitoring() {
		// The background-service setting decides whether monitoring is started or stopped on each
		// initialize.
		if (AppSettings.getBgService()) {
			ServiceMonitoring.startMonitoring(mContext);
		} else {
			ServiceMonitoring.stopMonitoring(mContext);
		}
	}
    	    
	// *****************************************************************************
    //  
	// Handler of the services
    //
    // *****************************************************************************
    class ServiceHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        // Messages are handled on the main thread; each case either acts locally (toasts,
	        // saving the device) or re-posts to the activity Handler with its own what codes.
	        switch (msg.what) {
	        case MESSAGE_STATE_CHANGE:
	            GalteVikLog.d ("Service - MESSAGE_STATE_CHANGE: " + msg.arg1);
	            switch (msg.arg1) {
	            case BluetoothManager.STATE_NONE:
	                // Manager states map to activity codes: STATE_NONE to 1, STATE_LISTEN to 2,
	                // STATE_CONNECTING to 3, STATE_CONNECTED to 4.
	                mActivityHandler.obtainMessage(1).sendToTarget();
	                // Not connected anymore: stop the refresh timer
	                if (mRefreshTimer != null) {
	                    mRefreshTimer.cancel();
	                    mRefreshTimer = null;
	                }
	                break;
	            case BluetoothManager.STATE_LISTEN:
	            	mActivityHandler.obtainMessage(2).sendToTarget();
	                break;
	            case BluetoothManager.STATE_CONNECTING:
	            	mActivityHandler.obtainMessage(3).sendToTarget();
	                break;
	            case BluetoothManager.STATE_CONNECTED:
	            	mActivityHandler.obtainMessage(4).sendToTarget();
	                break;
	            }
	            break;
	        case MESSAGE_WRITE:
	            GalteVikLog.d ("Service - MESSAGE_WRITE: ");
	            break;
	        case MESSAGE_READ:
	            // Get the buffer
	            byte[] readBuf = (byte[]) msg.obj;
	            // construct a string from the buffer with valid data
	            // arg1 is the number of valid bytes. The bytes are decoded with the platform
	            // default charset, and reads of zero bytes are dropped.
	            if(msg.arg1 > 0) {
					String readMessage = new String(readBuf, 0, msg.arg1);
					mActivityHandler.obtainMessage(201, readMessage).sendToTarget();
	            }
	            break;
	        case MESSAGE_DEVICE_NAME:
	        	// Save the connected device's name
	            GalteVikLog.d ("Service - MESSAGE_DEVICE_NAME: ");
	            // Both keys must be present in the message's Bundle; if either is missing nothing
	            // is saved and no toast is shown.
	            String address = msg.getData().getString("device_address");
	            String name = msg.getData().getString("device_name");
	            if (name != null && address != null) {
	            	// Saving both values is what lets setupService reconnect automatically the
	            	// next time it runs.
	            	mConnectionInfo.setDeviceAddress(address);
	            	mConnectionInfo.setDeviceName(name);
	            	Toast.makeText(
	                    getApplicationContext(),
	                    "Connected to " + name,
	                    Toast.LENGTH_SHORT).show();
	            }
	            break;
	        case MESSAGE_TOAST:
	            GalteVikLog.d ("Service - MESSAGE_TOAST: ");
	            Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
	                Toast.LENGTH_SHORT).show();
	            break;
	        case GalteVikDefine.MSGWHAT_METER:
	        	GalteVikLog.d ("Service - MSGWHAT_METER: ");
	        	// Only what, arg1 and arg2 are copied into the new Message; any obj or Bundle on
	        	// the incoming message is not forwarded.
	        	mActivityHandler.sendMessage(Message.obtain(mActivityHandler, msg.what, msg.arg1, msg.arg2));
	        	break;
	        case GalteVikDefine.MSGWHAT_TAKEONOFF:
	        	GalteVikLog.d ("Service - MSGWHAT_TAKEONOFF: ");
	        	// Forwarded the same way as MSGWHAT_METER, with the what value unchanged.
	        	mActivityHandler.sendMessage(Message.obtain(mActivityHandler, msg.what, msg.arg1, msg.arg2));
	        	break;
	        case GalteVikDefine.MSGWHAT_LIGHT:
	        	GalteVikLog.d ("Service - MSGWHAT_LIGHT: ");
	        	mActivityHandler.sendMessage(Message.obtain(mActivityHandler, msg.what, msg.arg1, msg.arg2));
	        	break;
	        }
	        super.handleMessage(msg);
	    }
	};	
	
	private class ReceiptThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			// The receipt is assembled in this 1024-byte buffer by appending MeterState print
			// sequences and EUC-KR text; nReceiptSize is the fill position, and each text line is
			// followed by bufferPrint_LF.
			byte[] bufferReceipt = new byte[1024];
			int nReceiptSize = 0;						// bufferReceipt 크기
			
			int nWriteSize = 0;
			byte[] bufferTemp = null;
			
	        // The print-enable request before the receipt and the print-disable request after it
	        // bracket the chunked writes. Each notification is followed by a 100 ms pause.
	        mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_PRINT_ENABLE));
	        GalteVikUtil.sleep(100);

			// 2배 크기
			System.arraycopy(MeterState.bufferPrint_2x1, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_2x1.length);
			nReceiptSize += MeterState.bufferPrint_2x1.length;

			// 영수증 제목
			bufferTemp = GalteVikUtil.stringToByte("    영 수 증", "EUC-KR");
			// If stringToByte returns null or an empty array, that text is skipped but the
			// following line feed is still appended, leaving a blank line.
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 가로 1배
			System.arraycopy(MeterState.bufferPrint_1x1, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_1x1.length);
			nReceiptSize += MeterState.bufferPrint_1x1.length;
			
			System.arraycopy(MeterState.bufferPrint_DLINE, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_DLINE.length);
			nReceiptSize += MeterState.bufferPrint_DLINE.length;
						
			// 차량번호
			bufferTemp = GalteVikUtil.stringToByte(String.format("차량  번호: %s", CarState.getInstance().getCarNumber()), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 발행일자
			bufferTemp = GalteVikUtil.stringToByte(String.format("발행  날짜: %s", MeterState.getInstance().getDateTime()), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 승차시간
			bufferTemp = GalteVikUtil.stringToByte(String.format("승차  시간: %s", MeterState.getInstance().getTakeOnTime()), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;

			// 하차시간
			bufferTemp = GalteVikUtil.stringToByte(String.format("하차  시간: %s", MeterState.getInstance().getTakeOffTime()), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 거리			
			int nDistance = GalteVikUtil.getInt(MeterState.getInstance().getDistance());
			String strDistance ="";
			if(nDistance >= 1000) {
				strDistance = String.format("%d.%02d Km", nDistance/1000, (nDistance%1000)/10);
			} else {
				strDistance = String.format("%d m", nDistance);
			}
						
			bufferTemp = GalteVikUtil.stringToByte(String.format("거      리: %s", strDistance), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;

			// 금액			
			int nFare = GalteVikUtil.getInt(MeterState.getInstance().getFareAmt()) + GalteVikUtil.getInt(MeterState.getInstance().getEtcAmt());
			// The cast truncates: a total of 9999 gives 5999.4, so the subsidy line shows 5999 and
			// the private share 4000, and the two always add up to nFare.
			int nSubsidy = (int)(nFare * 0.6);
			int nPrivate = nFare - nSubsidy;
			
			// 승차요금
			bufferTemp = GalteVikUtil.stringToByte(String.format("승차  요금: %s", GalteVikUtil.getChangeFare(""+nFare)+" 원"), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 보조금
			bufferTemp = GalteVikUtil.stringToByte(String.format("보  조  금: %s", GalteVikUtil.getChangeFare(""+nSubsidy)+" 원"), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// 개인부담금
			bufferTemp = GalteVikUtil.stringToByte(String.format("개인부담금: %s", GalteVikUtil.getChangeFare(""+nPrivate)+" 원"), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;

			// 합계
			// 총 요금
			bufferTemp = GalteVikUtil.stringToByte("합      계: ", "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			System.arraycopy(MeterState.bufferPrint_2x1, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_2x1.length);
			nReceiptSize += MeterState.bufferPrint_2x1.length;
			
			bufferTemp = GalteVikUtil.stringToByte(GalteVikUtil.getChangeFare(""+nFare), "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			System.arraycopy(MeterState.bufferPrint_1x1, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_1x1.length);
			nReceiptSize += MeterState.bufferPrint_1x1.length;
			
			bufferTemp = GalteVikUtil.stringToByte(" 원", "EUC-KR");
			if(bufferTemp != null && bufferTemp.length > 0) {
				System.arraycopy(bufferTemp, 0, bufferReceipt, nReceiptSize, bufferTemp.length);
				nReceiptSize += bufferTemp.length;
			}
			
			// Five line feeds end the receipt after the total line.
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;

			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;

			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			System.arraycopy(MeterState.bufferPrint_LF, 0, bufferReceipt, nReceiptSize, MeterState.bufferPrint_LF.length);
			nReceiptSize += MeterState.bufferPrint_LF.length;
			
			// This logs the buffer capacity, 1024, not the number of bytes filled.
			GalteVikLog.d ("Service - bufferReceipt.length : "+bufferReceipt.length);
			
			// Send the receipt to the meter in chunks of at most 20 bytes
			while(nWriteSize < nReceiptSize) {
				int nSize = nReceiptSize - nWriteSize;
				
				if(nSize > 20) {
					nSize = 20;
				}
												
				// A 47-byte receipt goes out as 20, 20 and 7 bytes. Each chunk is followed by
				// a buffer-write request and a 100 ms pause.
				MeterState.getInstance().setBufferWriteMeter(bufferReceipt, nWriteSize, nSize);
				
				GalteVikLog.d ("Service - Receipt [%d/%d] Write [%d]", nWriteSize, nReceiptSize, nSize);
				
				// nWriteSize advances only after staging, so the offset passed is the start of the
				// current chunk.
				nWriteSize += nSize;	    	
				
	            mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_BUFFER_WRITE));
				
		        GalteVikUtil.sleep(100);
			}

            mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_PRINT_DISABLE));
            GalteVikUtil.sleep(100);
			
			// Clearing the handle lets printReceipt start a new receipt after this one finishes.
			m_ReceiptThread = null;
		}
		
	};
	
	
	private class TachoThread extends Thread {
		public void run() { 
			super.run();
			// The first phase only waits for the response to the request that reqMeterSendData
			// sends after starting this thread: 3 rounds of 200 × 25 ms, about 15 s in all, with
			// no resend.
			for(int i = 0; i < 3; i++) {
				for(int j = 0; j < 200; j++) {
					// On exit only the inner loop breaks, but each later round also breaks at
					// once, so the thread leaves this phase quickly.
					if(true == m_bExit) {
						break;
					}
					
					if(true == MeterState.getInstance().isResTachoData()) {
						break;
					}

					GalteVikUtil.sleep(25);
				}
				
				//데이터 수신 확인
				if(true == MeterState.getInstance().isResTachoData()) {
					break;
				}
	        }
						
			// Each further block is requested by clearing the data flag and sending METER_TACHO_SUBDATA,
			// with up to 3 tries of about 5 s each. The loop ends once completion is reported,
			// once m_bExit is set, or once all three tries pass without data.
			while(true == MeterState.getInstance().isResTachoData() && true != MeterState.getInstance().isResTachoComplete() && true != m_bExit) {				
				for(int i = 0; i < 3; i++) {
					if(true == m_bExit) {
						break;
					}
					// The data flag is cleared before each request so that a flag from the
					// previous block is not mistaken for the reply.
					MeterState.getInstance().setResTachoData(false);
					mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_TACHO_SUBDATA));
					
					//데이터 수신 대기
					for(int j = 0; j < 200; j++) {
						if(true == m_bExit) {
							break;
						}
						
						if(true == MeterState.getInstance().isResTachoData()) {
							break;
						}

						GalteVikUtil.sleep(25);
					}
					
					//데이터 수신 확인
					if(true == MeterState.getInstance().isResTachoData()) {
						break;
					}
				}
			}

			// The clear phase runs only after the meter reported the transfer complete and the
			// service is not shutting down.
			if(true == MeterState.getInstance().isResTachoComplete() && true != m_bExit) {
				// The clear request goes out only after the transfer has completed.
				// fileChange() runs only once the clear is acknowledged.
				GalteVikUtil.sleep(3000);	//클리어 요청 전 대기
				for(int i = 0; i < 3; i++) {
					if(true == m_bExit) {
						break;
					}
					
					// The clear flag is reset before each of the up to 3 clear requests, each
					// waiting about 5 s.
					MeterState.getInstance().setResTachoClear(false);
					mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_TACHO_CLEAR));
					
					//데이터 수신 대기
					for(int j = 0; j < 200; j++) {
						if(true == m_bExit) {
							break;
						}
						
						if(true == MeterState.getInstance().isResTachoClear()) {
							break;
						}

						GalteVikUtil.sleep(25);
					}
					
					//데이터 수신 확인
					if(true == MeterState.getInstance().isResTachoClear()) {
						// fileChange runs once, only after the clear is acknowledged, and the
						// retry loop then ends.
						MeterState.getInstance().fileChange();
						break;
					}
				}
			}
			
			// Success needs both the complete and the clear flags; a timeout at any phase or a
			// shutdown through m_bExit leads to ARG1_TACHO_FAIL.
			if(true != MeterState.getInstance().isResTachoComplete() || true != MeterState.getInstance().isResTachoClear()) {
				mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_TACHO_FAIL, 0));
			} else {
				mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_TACHO_SUCCESS, 0));
			}
			
			GalteVikLog.d ("TachoThread thread exit...");
			// Clearing the handle lets a later METER_TACHO_DATA request in reqMeterSendData start
			// a new transfer thread.
			m_TachoThread = null;
		}
	}
	
	
	private class ButtonInfoThread extends Thread {
		@Override
		public void run() { 			
			super.run();
			
			// This loop asks again for METER_BUTTON_DATA about every 5 s until the button info
			// arrives or m_bExit is set. setupService starts one only while none is running.
			while(false == MeterState.getInstance().isButtonInfo()) {
				mActivityHandler.sendMessage(Message.obtain(mActivityHandler, GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_WRITEMETER, MeterState.METER_BUTTON_DATA));

				//데이터 수신 대기
				for(int i = 0; i < 200; i++) {
					if(true == m_bExit) {
						break;
					}
					
					GalteVikUtil.sleep(25);
				}
				
				// Checking m_bExit after the wait ends the thread without sending another
				// button-data request.
				if(true == m_bExit) {
					break;
				}
			}
			
			GalteVikLog.d ("ButtonInfoThread thread exit...");
		}
	};
	
}
