/*
 * Holds one shared record of the car's state, filled from server replies and the meter/light
 * readings, with every instance method synchronized on that record. The occupied/empty flow runs
 * in order: setTakeOn stores each reading, isChangeTakeOn decides whether a report is due,
 * getRideCode packs the previous and current readings into a code, and checkRideCode, given the
 * code that was sent, moves the previous reading forward. GPS, login and car-state timing comes
 * from the cycle getters, and registration gates the voice-destination flag.
 */
package com.galtevik.app.testbluetooth.state;

import com.galtevik.app.testbluetooth.GalteVikLog;

public class CarState 
{
	/**
	 * Messages for the call-lock values 1 to 5 and 9, matched by the value noted beside each.
	 */
	static final String STRING_CALLLOCK1 = "콜서비스가 정지되었습니다. 콜 센터로 문의바랍니다.";		// m_byCallLock 1
	static final String STRING_CALLLOCK2 = "카드결제 서비스가 정지되었습니다. 콜 센터로 문의바랍니다."; 	// 2
	static final String STRING_CALLLOCK3 = "콜과 카드결제 서비스가 정지되었습니다. 콜 센터로 문의바랍니다."; 	// 3 모두 잠금
	static final String STRING_CALLLOCK4 = "카드결제 서비스만 가능합니다. 콜 센터로 문의바랍니다."; 	// 4
	static final String STRING_CALLLOCK5 = "콜과 카드결제 서비스가 시작되었습니다.";	// 5
	static final String STRING_CALLLOCK9 = "콜과 지도 서비스가 정지되었습니다. 콜 센터로 문의바랍니다."; 	// 9
	
	
	
	
	
	
	private byte m_byCallLock = 0x00;	// 잠금
	private byte m_byCarState = 0x00;
	private byte m_byGpsCycle = 3;	// GPS전송 주기를 결정하는 변수 (단위 sec)
	private byte m_byGpsInterval = 0;	// GPS를 보내는 간격
	
	private boolean m_bGpsControl = false;
	private String m_strCompanyID = "";
	
	private boolean m_bVoiceDestination = false;
	private boolean m_bDriverLogin = false;
	
	private int m_nDriverID = 0;
	private int m_nCountLogin = 0;
	
	private String m_strCarNumber = "";
	
	private boolean m_bUpdate = false;
	
	
	private boolean m_bTakeOn = false;
	private boolean m_bPrevTakeOn = false;
	private boolean m_bWatchChangeTakeOn = false;
	private boolean m_bFirstReceiveTakeOn = false;
	private boolean m_bFirstSendTakeOn = true;
	
	
	private boolean m_bLight = false;
	
	private boolean m_bMeter = false;
	
	
	public synchronized boolean isUpdate()
	{
		return m_bUpdate;
	}
	
	public synchronized void setUpdate(boolean bUpdate)
	{
		m_bUpdate = bUpdate;
	}
	
	public synchronized boolean isMeter()
	{
		return m_bMeter;
	}
	
	public synchronized void setMeter()
	{
		m_bMeter = true;
	}
	
	
	public synchronized boolean isLight()
	{
		return m_bLight;
	}
		
	
	public synchronized void setLight()
	{
		m_bLight = true;
	}
	
	
	public synchronized void setCarNumber(String strCarNumber)
	{
		m_strCarNumber = strCarNumber;
	}
	
	
	public synchronized String getCarNumber()
	{
		return m_strCarNumber;
	}
	
	public synchronized void setDriverID(int nDriverID)
	{
		m_nDriverID = nDriverID;
	}
	
	/**
	 * Keeps only the low 16 bits, so 70000 comes back as 4464 (70000 - 65536).
	 */
	public synchronized short getDriverIDNumber()
	{
		return (short) m_nDriverID;
	}
	
		
	public synchronized boolean isDriverLogin()
	{
		return m_bDriverLogin;
	}
		
		
	public synchronized void setDriverLogin(boolean bDriverLogin)
	{
		m_bDriverLogin = bDriverLogin;
	}
	
	
	/**
	 * The new value is stored either way; the result only reports whether it differs from the one
	 * held before.
	 */
	public synchronized boolean setCallLock(byte byCallLock)	// 잠금 설정에 변화가 있으면 true, 없으면 false
	{
		boolean bChangeCallLock = false;
		
		if( byCallLock != m_byCallLock)
			bChangeCallLock = true;	// 변경됐다.
		
		m_byCallLock = byCallLock;
		return bChangeCallLock;
	}
	
	public synchronized boolean isACSCall()
	{
		// True only for car state 0x06.
		if( (byte)0x06 == m_byCarState )
			return true;
		
		return false;
	}
	
	public synchronized boolean isCarRest()
	{
		// Car states 0x03 and 0x05 both count as resting.
		if( (byte)0x03 == m_byCarState || (byte)0x05 == m_byCarState )
			return true;
		
		return false;
	}
	
		
	// 어플 시작시 CAR_REGISTER 서버로 부터 받았는지 확인하는 메소드다.
	public synchronized boolean isCarRegister()
	{
		// Needs a car state from 0x01 to 0x06 and GPS control switched on; bytes are signed, so
		// stored values from 0x80 upward read as negative and fail the range test.
		if( (byte)0x01 <= m_byCarState && m_byCarState <= (byte)0x06 && m_bGpsControl == true )
			return true;
		
		return false;
	}
	
	public synchronized void setCarState(byte byCarState)
	{
		m_byCarState = byCarState;
	}
	
	public synchronized void setGpsControl(boolean bGpsControl)
	{
		m_bGpsControl = bGpsControl;
	}
		
	public synchronized boolean isGpsControl()
	{
		return m_bGpsControl;
	}
	
	public synchronized void setGpsCycle(byte byGpsCycle)
	{
		m_byGpsCycle = byGpsCycle;
	}
	
	/**
	 * Applies a 20-second floor: the default of 3 gives 20, and stored bytes above 127 read as
	 * negative and also give 20.
	 */
	public synchronized int getGpsCycle()
	{
		int nGpsCycle = m_byGpsCycle;
		
		if( nGpsCycle < 20)
			nGpsCycle = 20;	// 20초 가 최소값이다

		return nGpsCycle;
	}
	
	public synchronized int getCarStateCycle()
	{
		return 120;	// carState를 보내는 주기는 2분(=120초)로 고정한다.
	}
		
		
	/**
	 * Each call lengthens the wait by 5 seconds before clamping: calls 1 and 2 give 10, call 3
	 * gives 15, and from call 60 on it stays at 300; the counter is not reset in this class.
	 */
	public synchronized int getLoginCycle()
	{
		m_nCountLogin++;

		int nLoginCycle = m_nCountLogin * 5;
		
		if( nLoginCycle < 10 )
			nLoginCycle = 10; // 10초 가 최소값이다
		else if( nLoginCycle > 300 )
			nLoginCycle = 300; // 5분 가 최대값이다
		
		return nLoginCycle;
	}
		
	public synchronized void setGpsInterval(byte byGpsInterval)
	{
		m_byGpsInterval = byGpsInterval;
	}	
		
	public synchronized byte getGpsInterval()
	{
		return m_byGpsInterval;
	}
		
	public synchronized void setVoiceDestination(boolean bVoiceDestination)
	{
		m_bVoiceDestination = bVoiceDestination;
	}
		
	/**
	 * Calls isCarRegister while holding the same monitor, which Java allows because the lock is
	 * reentrant.
	 */
	public synchronized boolean isVoiceDestination()
	{
		if( isCarRegister() == false )  // 등록 전 상태에서는 음성인식 받지않음
			return false;
		
		return m_bVoiceDestination;
	}
	
	public synchronized void setCompanyID(String strCompanyID)
	{
		m_strCompanyID = strCompanyID;
	}
	
	public synchronized String getCompanyID()
	{
		return m_strCompanyID;
	}
	
	
	/**
	 * Clears the watch flag; setTakeOn sets it again on the next occupied reading.
	 */
	public synchronized void setWatchChangeTakeOn()
	{
		m_bWatchChangeTakeOn = false;
	}
		
	
	/**
	 * True while occupied; otherwise tells whether an occupied reading arrived since the flag was
	 * last cleared.
	 */
	public synchronized boolean isWatchChangeTakeOn()
	{
		if( true == m_bTakeOn )
			return true;
		
		return m_bWatchChangeTakeOn;
	}
	
	/**
	 * The first call after the first setTakeOn returns true once, so the opening state is reported
	 * even though the previous reading was seeded equal to it; after that it is true only while
	 * current and previous readings differ.
	 */
	public synchronized boolean isChangeTakeOn()
	{
		if( m_bFirstSendTakeOn == false ) {
			m_bFirstSendTakeOn = true;
			return true;
		}
		
		if( m_bTakeOn == m_bPrevTakeOn )
			return false;
		
		return true;
	}
	
		
	public synchronized boolean isTakeOn()
	{
		return m_bTakeOn;
	}
	
	/**
	 * On the very first reading the previous value is seeded with the same value, so the first
	 * ride code is 0 or 3, never a transition.
	 */
	public synchronized void setTakeOn(boolean bTakeOn)
	{
		if( m_bFirstReceiveTakeOn == false ) {
			GalteVikLog.d("first receive setTakeOn()");
			m_bPrevTakeOn = bTakeOn;
			m_bFirstReceiveTakeOn = true;
			m_bFirstSendTakeOn = false;
		}
		
		if( true == bTakeOn ) {
			if( m_bWatchChangeTakeOn == false )
				m_bWatchChangeTakeOn = true;
		}
			
		GalteVikLog.d("setTakeOn()[%s->%s]", (m_bTakeOn==true)?"승차":"빈차", (bTakeOn==true)?"승차":"빈차");
		
		m_bTakeOn = bTakeOn;
	}
	
	public synchronized boolean isFirstReceiveTakeOn()
	{
		return m_bFirstReceiveTakeOn;
	}
	
	
	/**
	 * Bit 1 carries the previous reading and bit 0 the current one, so empty then occupied gives
	 * 0x01 and occupied then empty gives 0x02.
	 */
	public synchronized byte getRideCode()
	{
		byte byRideCode=0;
		
		if( true == m_bPrevTakeOn ) {
			if( true == m_bTakeOn ) {
				byRideCode = 0x03;
			} else {
				byRideCode = 0x02;
			}
		} else {
			if( true == m_bTakeOn ) {
				byRideCode = 0x01;
			} else {
				byRideCode = 0x00;
			}
		}
		
		return byRideCode;
	}

	
	/**
	 * Codes 1 and 3 end occupied, so the previous reading becomes true; 0, 2 and any unknown code
	 * make it false.
	 */
	public synchronized void checkRideCode( byte byRideCode )
	{
		if( 0x00 == byRideCode ) {
			GalteVikLog.d("승빈차 전송상태0 [@@@@@ 빈차 -> 빈차 @@@@@]");
		} else if( 0x01 == byRideCode ) {
			GalteVikLog.d("승빈차 전송상태1 [@@@@@ 빈차 -> 승차 @@@@@]");
		} else if( 0x02 == byRideCode ) {
			GalteVikLog.d("승빈차 전송상태2 [@@@@@ 승차 -> 빈차 @@@@@]");
		} else if( 0x03 == byRideCode ) {
			GalteVikLog.d("승빈차 전송상태3 [@@@@@ 승차 -> 승차 @@@@@]");
		} else {
			GalteVikLog.d("승빈차 전송오류 [@@@@@ %d @@@@@]", byRideCode);
		}
		
		if( 1 == byRideCode || 3 == byRideCode )
			m_bPrevTakeOn = true;
		else
			m_bPrevTakeOn = false;
	}
	
	private static CarState carState;
	
	/**
	 * Creates the single instance lazily under the class lock, so concurrent first calls still
	 * share one object.
	 */
	public static CarState getInstance()
	{
		synchronized (CarState.class) 
		{
			if (carState == null)
			{
				carState = new CarState();
			}
		}
		return carState;
	}
}
