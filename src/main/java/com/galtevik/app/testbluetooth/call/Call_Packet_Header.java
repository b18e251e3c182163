/*
 * Declares only static final constants for a call packet: field lengths, body type codes, body
 * kind codes, ride codes and the server charset name. There are no methods and no instance state,
 * so other classes read these values directly.
 */
package com.galtevik.app.testbluetooth.call;

public class Call_Packet_Header {

	/**
	 * These primitive static final fields are compile-time constants, so classes that use them
	 * embed the values; after changing any value, every user must be recompiled.
	 */
	public final static int LENGTH_HEADER = 65;	
	public final static int LENGTH_COMPANYID = 11;
	public final static int LENGTH_VERSION = 10;
	public final static int LENGTH_SERVERTIME = 15;
	public final static int LENGTH_ETCVERSION = 12;
	public final static int LENGTH_CALLSERVERIP = 4;
	
	public final static byte BODYTYPE_CARSTATE = 0x01;
	public final static byte BODYTYPE_SENDGPS = 0x02;
	public final static byte BODYTYPE_WAITAREA = 0x03;
	public final static byte BODYTYPE_CALLLOGIN = 0x04;
	public final static byte BODYTYPE_CALLINFO = 0x05;
	public final static byte BODYTYPE_TACHO = 0x06;
	public final static byte BODYTYPE_WAITAREALIST = 0x08;

	/**
	 * Kind codes repeat across groups: 0x01 is both BODYKIND_CARSTATE_CHECK and
	 * BODYKIND_CALLREQUEST_ACCEPT. A kind byte therefore has meaning only alongside the group it
	 * is read under.
	 */
	public final static byte BODYKIND_CARSTATE_CHECK = 0x01;
	public final static byte BODYKIND_CARSTATE_WAITCALL = 0x02;
	public final static byte BODYKIND_CARSTATE_REST = 0x03;	
	public final static byte BODYKIND_CARSTATE_ACS = 0x04;
	public final static byte BODYKIND_CARSTATE_TERMINAL = 0x05;
	
	public final static byte BODYKIND_CALLREQUEST_ACCEPT = 0x01;
	public final static byte BODYKIND_CALLREQUEST_CANCEL = 0x02;
	public final static byte BODYKIND_CALLREQUEST_AUTOCANCEL = 0x03;
	public final static byte BODYKIND_CALLREQUEST_ACCEPTSUCCESS = 0x08;
	public final static byte BODYKIND_CALLREQUEST_ACCEPTFAIL = 0x06;

	public final static byte BODYKIND_CALLRESULT_SUCCESS = 0x04;
	public final static byte BODYKIND_CALLRESULT_FAIL = 0x05;
	
	public final static byte RIDECODE_TAKEOFF_TAKEOFF = 0;
	public final static byte RIDECODE_TAKEOFF_TAKEON = 1;
	public final static byte RIDECODE_TAKEON_TAKEOFF = 2;
	public final static byte RIDECODE_TAKEON_TAKEON = 3;
	public final static byte RIDECODE_TAKEONCALL = 4;
	
	public final static int LENGTH_PHONENUMBER = 15;
	public final static int LENGTH_CALLID = 15;
	public final static int LENGTH_SMSDATE = 15;
	public final static int LENGTH_CALLNUMBER = 15;
	public final static int LENGTH_STARTNAME = 30;
	public final static int LENGTH_ARRIVENAME  = 30;
	public final static int LENGTH_WAITAREANAME  = 32;
	public final static int LENGTH_LISTWAITAREANAME = 25;

	/**
	 * Charset name accepted by Java's String and Charset APIs when converting between text and
	 * bytes.
	 */
	public final static String CHARSET_SERVER = "EUC-KR";
}
