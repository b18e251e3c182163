/*
 * Holds the app's fixed settings as public static final constants: server hosts and ports for test
 * and regional services, region, map and company labels, intent action, package and extra names,
 * integer codes for message kinds and their arguments, file extensions and permission request
 * codes. There are no methods and no mutable state. Every value is a compile-time constant, so the
 * compiler copies it into each class that reads it.
 */
package com.galtevik.app.testbluetooth;

/**
 * Only static constants live here, so the class is never needed as an instance.
 */
public class GalteVikDefine {


    /**
     * The test call, relay and voice servers share one host and differ only by port.
     */
    public static final String IP_TESTCALLSERVER = "203.0.113.20";
    /**
     * Ports are typed short, whose range ends at 32767, so a port such as 40000 would need a cast;
     * every port here fits, the largest being 12000.
     */
    public static final short PORT_TESTCALLSERVER = 9500;

    public static final String IP_TESTRELAYSERVER = "203.0.113.20";
    public static final short PORT_TESTRELAYSERVER = 11030;

    public static final String IP_TESTVOICESERVER = "203.0.113.20";
    public static final short PORT_TESTVOICESERVER = 12000;



    /**
     * The Seoul, Daegu and Cheongju call and relay servers all use one host address, so only the
     * port selects the service, e.g. call port 8271 for Seoul versus 8071 for Daegu.
     */
    public static final String IP_CALLSERVER_SEOUL = "203.0.113.10";
    public static final short PORT_CALLSERVER_SEOUL = 8271;


    public static final String IP_RELAYSERVER_SEOUL = "203.0.113.10";
    /**
     * This equals the test relay port 11030, so these two relay entries differ only by host.
     */
    public static final short PORT_RELAYSERVER_SEOUL = 11030;


    /**
     * This is a host name rather than a dotted address, so it must be resolved through DNS before
     * a connection; its port matches the test voice port.
     */
    public static final String IP_VOICESERVER = "voiceserver.example";
    public static final  short PORT_VOICESERVER = 12000;


    public static final String IP_CALLSERVER_DAEGU = "203.0.113.10";
    public static final short PORT_CALLSERVER_DAEGU = 8071;

    public static final String IP_RELAYSERVER_DAEGU = "203.0.113.10";
    public static final short PORT_RELAYSERVER_DAEGU = 11040;

    public static final String IP_CALLSERVER_CHEONGJU_CITIZEN = "203.0.113.10";
    public static final short PORT_CALLSERVER_CHEONGJU_CITIZEN = 11700;

    public static final String IP_RELAYSERVER_CHEONGJU_CITIZEN = "203.0.113.10";
    public static final short PORT_RELAYSERVER_CHEONGJU_CITIZEN = 11050;



    /**
     * Region labels in Hangul for Seoul, Cheongju and Daegu, one for each regional server group
     * above.
     */
    public static final String STRING_CALLREGION_SEOUL = "서울";
    public static final String STRING_CALLREGION_CHEONGJU_CITIZEN = "청주";
    public static final String STRING_CALLREGION_DAEGU = "대구";


    public static final String STRING_PUSHMESSAGE = "com.galtevik.intent.action.PUSHMESSAGE";
    /**
     * Kind codes are kept as text, so they equal only the string "9006" or "9007", not an int read
     * from elsewhere.
     */
    public static final String STRING_KIND_PUSHMESSAGE = "9006";
    public static final String STRING_KIND_AROUNDCALL = "9007";


    /**
     * Power event action strings; every one must match the sending package's action exactly,
     * character for character.
     */
    public static final String STRING_ARTNCORE_MESSAGE_ACC_ON = "com.artncore.power.action.DTG_RESUME";
    public static final String STRING_ARTNCORE_MESSAGE_ACC_OFF = "com.artncore.power.action.DTG_SHUTDOWN";
    public static final String STRING_ARTNCORE_MESSAGE_SUSPEND = "com.artncore.power.action.SUSPEND";
    public static final String STRING_ARTNCORE_MESSAGE_WAKEUP = "com.artncore.action.QB_WARNING_FINISH";


    /**
     * Action, package and extra names shared with other installed packages, matched as exact
     * strings.
     */
    public static final String STRING_JY_MESSAGE = "com.jycustom.jymessage";
    public static final String STRING_JY_MESSAGE_NAVI_COMMAND = "com.jycustom.jymessage.navi_command";
    public static final String STRING_JY_MESSAGE_UPDATE = "com.jycustom.jyupdatemanager.updatelock";
    public static final String STRING_JY_MESSAGE_MAPZINAIR = "co.kr.telecons.mapzinair.launcher.MSG_MAPZINAIR";
    public static final String STRING_JY_PACKAGE_MAP = "co.kr.telecons.mapzinair";
    public static final String STRING_JY_PACKAGE_LAUNCHER = "com.jycustom.n6000livehome";

    public static final String STRING_JY_NAME_MAPZINAIR = "MSG_MAPZINAIR";
    public static final String STRING_JY_NAME_COMMAND = "command";
    public static final String STRING_JY_NAME_COMMAND_NAVI_ON_UPDATE = "navi_on_update";
    public static final String STRING_JY_NAME_GALTEVIK_SCREEN_STATUS = "galtevik_screen_status";

    public static final String STRING_JY_EVENT_HW_RESET_DOWN = "EVENT_HW_RESET_DOWN";

    /**
     * Map choice labels mix Latin letters and Hangul, so any comparison with them must match both
     * exactly.
     */
    public static final String STRING_MAP_TMAP = "T맵";
    public static final String STRING_MAP_KAKAONAVI = "카카오내비";
    public static final String STRING_MAP_GINI = "지니";
    public static final String STRING_MAP_JYMAP = "JY맵";

    /**
     * Labels for a corporate versus an individual owner, written in Hangul.
     */
    public static final String STRING_COMAPNY_TRUE = "법인";
    public static final String STRING_COMAPNY_FALSE = "개인";



    /**
     * ARG values repeat across groups; 1 is ARG1_WRITEMETER, ARG1_TAKEOFF, ARG1_SUSPEND and more,
     * so a value alone does not show which constant was meant.
     */
    public static final int ARG1_WRITEMETER = 1;
    public static final int ARG1_SETAMT = 4;

    public static final int ARG2_METER = 1;
    public static final int ARG2_LIGHT = 2;

    public static final int ARG1_TAKEOFF = 1;
    public static final int ARG1_TAKEON = 2;





    /**
     * These 3 and 4 equal ARG1_ACC_OFF and ARG1_ACC_ON below.
     */
    public static final int ARG1_START_REBOOT_UI = 3;
    public static final int ARG1_END_REBOOT_UI = 4;

    public static final int ARG1_SUSPEND = 1;
    public static final int ARG1_WAKEUP = 2;
    public static final int ARG1_ACC_OFF = 3;
    public static final int ARG1_ACC_ON = 4;
    public static final int ARG1_FOREGROUND_MAIN_UI = 5;


    /**
     * Together with 11 to 13 below, the codes 11 through 28 each appear exactly once.
     */
    public static final int ARG1_RECEIVE_WAITAREA = 14;
    public static final int ARG1_REQ_ENTER_WAITAREA = 15;
    public static final int ARG1_REQ_DRIVERID = 16;


    public static final int ARG1_RUN_VOICEDESTINATION = 17;
    public static final int ARG1_LOGIN_SUCCESS = 18;
    public static final int ARG1_RUN_INPUT_DRIVERID = 19;
    public static final int ARG1_PUSHMESSAGE = 20;
    public static final int ARG1_RUN_SYSTEMINFO = 21;
    public static final int ARG1_RUN_CALL = 22;
    public static final int ARG1_NOTIFICATIONBAR = 23;
    public static final int ARG1_BTN_ENABLE = 24;
    public static final int ARG1_ARRIVE_ROADGUIDE = 25;
    public static final int ARG1_ALERT_CALLSTOPMSG= 26;
    public static final int ARG1_ALERT_CALL_FAIL = 27;
    
    
    public static final int ARG1_RUN_DEVICECONFIG = 28;




    public static final int ARG1_REQ_CALL_ACCEPTANDCANCEL = 11;
    public static final int ARG1_REQ_CALL_SUCCESSANDFAIL = 12;


    public static final int ARG1_REQ_CHANGE_CARSTATE = 13;



    /**
     * Accept and success are both 1, and cancel and fail are both 2.
     */
    public static final int ARG2_CALL_ACCEPT = 1;

    public static final int ARG2_CALL_CANCEL = 2;

    public static final int ARG2_CALL_SUCCESS = 1;

    public static final int ARG2_CALL_FAIL = 2;






    public static final int ARG1_RECORD_END = 1;


    public static final int ARG1_RESET = 1;
    public static final int ARG1_THREAD_END = 2;

    public static final int ARG1_APPLICATION = 1;

    public static final int ARG1_LOCATION = 2;
    public static final int ARG2_FIRST_LOGIN = 1;


    public static final int ARG1_TACHO_SUCCESS =2;
    public static final int ARG1_TACHO_FAIL = 3;

    /**
     * With the codes just below, the request and confirmation open and close actions take 2
     * through 5.
     */
    public static final int ARG1_CLOSE_REQUEST_CALLINFO = 3;




    public static final int ARG1_RUN_REQUEST_CALLINFO = 2;

    public static final int ARG1_RUN_CONFIRMATION_CALLINFO = 4;
    public static final int ARG1_CLOSE_CONFIRMATION_CALLINFO = 5;






    public static final int ARG1_DISPLAY = 1;
    public static final int ARG1_CURRENT_DISPLAY = 2;


    /**
     * ARG1_RECEIVE_NOTICE and ARG1_DEL_HISTORY share the value 1.
     */
    public static final int ARG1_RECEIVE_NOTICE = 1;
    public static final int ARG1_DEL_HISTORY = 1;
    public static final int ARG1_DEL_NOTICE = 2;
    public static final int ARG1_DEL_ALLHISTORY = 3;
    public static final int ARG1_DEL_ALLNOTICE = 4;





    public static final int ARG1_WAIT_START = 1;
    public static final int ARG1_WAIT_END = 2;





    /**
     * The MSGWHAT codes cover 9996 through 10007 with no gaps and no repeats.
     */
    public static final int MSGWHAT_CALL = 10000;

    public static final int MSGWHAT_VOICE = 10001;
    public static final int MSGWHAT_TAKEONOFF = 10002;
    public static final int MSGWHAT_LIGHT = 10003;


    public static final int MSGWHAT_GINI = 10004;
    public static final int MSGWHAT_DB = 10005;
    public static final int MSGWHAT_PERMISSION = 10006;
    public static final int MSGWHAT_METER = 10007;



    public static final int MSGWHAT_ARTNCORE = 9996;
    public static final int MSGWHAT_ENDNAVICALL = 9997;
    public static final int MSGWHAT_HARDWARE = 9998;
    public static final int MSGWHAT_UI = 9999;

    /**
     * The receive and send actions differ only by the _HW segment.
     */
    public static final String STRING_RECEIVE_GINI = "com.gini.intent.action.GNX_POSTMESSAGE";
    public static final String STRING_SEND_GINI = "com.gini.intent.action.GNX_HW_POSTMESSAGE";



    /**
     * Each extension includes its leading dot, so it joins a base name directly: "log" plus ".txt"
     * gives "log.txt".
     */
    public static final String STRING_TEMP_EXT = ".tmp";
    public static final String STRING_LOG_EXT = ".txt";
    public static final String STRING_TACHO_EXT = ".tco";

    /**
     * Two distinct codes, 1 and 2, keep the plain permission result and the overlay result apart.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;
    public static final int PERMISSION_REQUEST_OVERLAY_CODE = 2;

}
