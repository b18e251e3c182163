/*
 * Decodes the byte stream from the roof light into occupied/empty and display states and posts
 * them to the service's Handler. setReadData collects three-byte frames that begin with 0x80 and
 * end with a checksum of the first two bytes, then passes each valid frame to parseLightData,
 * which reads flags from its second byte. getSendData builds the outgoing three-byte command in
 * the same layout, starting with 0x90. One shared instance is used, and no message is posted until
 * setServiceHandler has been given a Handler.
 */
package com.galtevik.app.testbluetooth.state;

import android.os.Handler;

import com.galtevik.app.testbluetooth.GalteVikDefine;
import com.galtevik.app.testbluetooth.GalteVikLog;
import com.galtevik.app.testbluetooth.GalteVikUtil;

public class LightState {
	
	private Handler mHandler = null;

	private int nReadCount = 0;
	/**
	 * Receive buffer for one frame; nReadCount is the write position and resets to 0 after each
	 * third byte.
	 */
	private byte[] bufLightInfo = new byte[261];
	private boolean bTakeOn = false; // true-> 승차, false-> 빈차
	
	private boolean bFirstTakeOnOff = false;	// first receive "take on/off"
	
	public synchronized void setServiceHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	public synchronized boolean isFirstTakeOnOff()
	{
		return bFirstTakeOnOff;
	}
	
	/**
	 * Bytes are ignored until a 0x80 start byte is seen; once a frame has begun, the third byte is
	 * checked as a checksum, so a mismatched third byte is dropped even if it is 0x80.
	 */
	public synchronized void setReadData(byte[] readData, int nReadSize)
	{
		for(int i = 0; i < nReadSize; i++)
		{
			int inttemp = GalteVikUtil.getUCharToInt(readData[i]);
			
			if( inttemp == 0x80 || nReadCount != 0 ) {
				
				if( nReadCount == 2 ) {
					
					if( checkBCC(bufLightInfo, nReadCount) == inttemp  ) {
						
						bufLightInfo[nReadCount++] = readData[i];
						
						parseLightData(bufLightInfo, nReadCount);
						
					}
					
					nReadCount = 0;
					continue;
				}
				
				bufLightInfo[nReadCount++] = readData[i];
				
				if( nReadCount >= 261 )
					nReadCount = 0;
			}	
		}
	}
	
	// 승빈차상태 정보를 추출한다.
	private synchronized void parseLightData(byte[] buf, int nSize)
	{
		// Set when the occupied flag changes or on the first frame, so the screen receives the
		// opening state once.
		boolean needInform = false;
		
		// Bit 0x02 of the status byte means occupied.
		if( (byte)0x02 == (buf[1] & (byte)0x02) ) {	// "승차"
			
			// 승차,빈차 플래그 
			if( false == bTakeOn ) {
				bTakeOn = true;
				needInform = true;
			}
		
		} else {
			if( true == bTakeOn ) {
				needInform = true;
			}
				
			bTakeOn = false;
		}
		
		if( bFirstTakeOnOff == false ) {
			bFirstTakeOnOff = true;
			needInform = true;
		}
		
		
		// "승차","빈차" 변화시 화면에 알린다
		if( false != needInform ) {
			if( true == bTakeOn ) {
				if( null != mHandler ) {
					mHandler.obtainMessage(GalteVikDefine.MSGWHAT_TAKEONOFF, LIGHT_DATA_TAKE_ON, LIGHT_DATA_TAKE_ON).sendToTarget();
				}
			} else {
				if( null != mHandler ) {
					mHandler.obtainMessage(GalteVikDefine.MSGWHAT_TAKEONOFF, LIGHT_DATA_TAKE_OFF, LIGHT_DATA_TAKE_ON).sendToTarget();
				}
			}	
		}
		
		
		// "지역, 예약, 휴식" 상태를 추출해낸다
		if( (byte)0x10 == (buf[1] & (byte)0x10) ) {	// "지역"
			GalteVikLog.d("지역");
			if( null != mHandler ) {
				mHandler.obtainMessage(GalteVikDefine.MSGWHAT_LIGHT, LIGHT_DATA_TAKE_ON, DISPLAY_AREA).sendToTarget();
			}	
		}
		
		// The display state is chosen only when bits 0x20, 0x40 and 0x80 are all clear;
		// reservation (0x04) wins over rest (0x08), and neither set gives the default display.
		if( (byte)0x20 != (buf[1] & (byte)0x20) &&
			(byte)0x40 != (buf[1] & (byte)0x40) &&
			(byte)0x80 != (buf[1] & (byte)0x80) )
		{
			if( (byte)0x04 == (buf[1] & (byte)0x04) ) {	// "예약상태"
				GalteVikLog.d("예약상태");
				if( null != mHandler ) {
					mHandler.obtainMessage(GalteVikDefine.MSGWHAT_LIGHT, LIGHT_DATA_TAKE_ON, DISPLAY_RESERVATION).sendToTarget();
				}	
				
			} else if( (byte)0x08 == (buf[1] & (byte)0x08) ) { // "휴식상태"
				GalteVikLog.d("휴식상태");
				if( null != mHandler ) {
					mHandler.obtainMessage(GalteVikDefine.MSGWHAT_LIGHT, LIGHT_DATA_TAKE_ON, DISPLAY_REST).sendToTarget();
				}
			} else {				// "승빈차 상태"
				GalteVikLog.d("빈승차상태[%s]", (bTakeOn==true)?("승차"):("빈차"));
				if( null != mHandler ) {
					mHandler.obtainMessage(GalteVikDefine.MSGWHAT_LIGHT, LIGHT_DATA_TAKE_ON, DISPLAY_DEFAULT).sendToTarget();
				}
			}
		}	 
	}
	
	
	public final static int LIGHT_DATA_TAKE_OFF = 0x01;
	public final static int LIGHT_DATA_TAKE_ON = 0x02;
	
	
	public final static byte DISPLAY_DEFAULT = 0x01;
	public final static byte DISPLAY_RESERVATION = 0x02;
	public final static byte DISPLAY_REST = 0x03;
	public final static byte DISPLAY_AREA = 0x04;
	
	
	/**
	 * Area and unknown commands return 0 after writing only the start byte. The default command
	 * yields 0x90, 0x01, 0x91, because the checksum is 0x90 + 0x01. The frame is still written
	 * while occupied, but the length returned is then 0, so nothing is sent. buf must hold at
	 * least three bytes.
	 */
	public int getSendData(byte[] buf, byte cmdState)
	{
		buf[0] = (byte) 0x90;		// used STX
		
		if( DISPLAY_DEFAULT == cmdState ) {
			buf[1] = (byte) 0x01;
		} else if( DISPLAY_RESERVATION == cmdState ) {
			buf[1] = (byte) 0x04;
		} else if( DISPLAY_REST == cmdState ) {
			buf[1] = (byte) 0x08;
		} else {
			return 0;
		}
		
		buf[2] = (byte) checkBCC(buf, 2);	// BCC
				
		
		if( true == bTakeOn ) {	// 승차 상태에서는 전송하지 않는다
			return 0;
		} else {	// 빈차 상태, 3바이트 길이의 메세지 전송
			return 3;
		}
	}
	
	/**
	 * Adds the unsigned value of each of the first nSize bytes and reduces the sum through
	 * getIntToUChar; for 0x80 and 0x02 the sum is 0x82.
	 */
	public synchronized int checkBCC(byte[] bytBuffer, int nSize)
	{
		int inttemp = 0;
		
		for(int i=0; i < nSize; i++)
			inttemp += GalteVikUtil.getUCharToInt(bytBuffer[i]);
		
		return GalteVikUtil.getIntToUChar(inttemp);
	}
	
	private static LightState lightState;
	
	/**
	 * Creates the single instance lazily under the class lock.
	 */
	public static LightState getInstance()
	{
		synchronized (LightState.class) 
		{
			if (lightState == null)
			{
				lightState = new LightState();
			}
		}
		return lightState;
	}
}
