/*
 * Constants shared across the packet code: version-check and download file names, the local save
 * folder, tab and dialog identifiers, byte widths of protocol fields, TCP command codes and error
 * code strings. Every field of an interface is implicitly public static final, so entries written
 * with plain "static final" are just as visible as the rest. Receivers compare these by value, not
 * by name, so two entries holding the same value cannot be told apart by the code that gets them.
 */
package com.pelsato.virditechblemanager.packet;

import android.os.Environment;

public interface BaseValues {

    String DOWNLOAD_URL = "https://downloads.example/unisb/";
    /**
     * The CHECK_ values are .txt file names; of the DOWNLOAD_ values, only the two .bin names
     * start with a slash and the two folder names do not.
     */
    String CHECK_FIRM_VERSION = "firm_ver.txt";
    String CHECK_FIRM_VERSION_BRAZIL = "firm_ver_brazil.txt";
    String CHECK_APP_VERSION = "and_app_ver.txt";
    String CHECK_CARDMODULE_VERSION = "cardmodule_ver.txt";
    String DOWNLOAD_FIRMWARE_MID = "firmware";
    String DOWNLOAD_CARDMODULE_MID = "cardmodule";
    String DOWNLOAD_FIRMWARE = "/fmd.bin";
    String DOWNLOAD_CARDMODULE = "/cardmodule.bin";
    /**
     * Built once when the interface is initialized, from the external storage root plus "/unisb",
     * and never recomputed afterwards.
     */
    String SAVE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/unisb";


    /**
     * The four TAB_ values are 0 to 3 in a row.
     */
    public static final String KEY_INTENT_TAB = "TAB";
    public static final int TAB_USER = 0;
    public static final int TAB_LOG = 1;
    public static final int TAB_TRANSFER = 2;
    public static final int TAB_SETTING = 3;

    public static final int PROGRESS_DELAY_TIME = 1000;

    public static final int CNT_PER_PAGE = 8;
    /**
     * 4096 fits in the 2-byte extra data length field of the header, which HeaderPacket reads as a
     * signed short (at most 32767).
     */
    public static final int BUFFER_PER_EXTRA_PACKET = 4096;

    /**
     * Byte widths of packet fields. The header entries match HeaderPacket's own size constants,
     * e.g. CID 2, TID 4, PARAM3 8, which add up to its 32-byte header. HeaderPacket does not read
     * these, so changing one here leaves the header layout as it is.
     */
    public static final int SIZE_CID = 2;
    public static final int SIZE_START = 1;
    public static final int SIZE_COMMAND = 1;
    public static final int SIZE_TID = 4;
    public static final int SIZE_SERIAL_NO = 4;
    public static final int SIZE_YEAR = 2;
    public static final int SIZE_MONTH = 1;
    public static final int SIZE_DAY = 1;
    public static final int SIZE_OPT_DATE_LIMIT = 1;
    public static final int SIZE_HOUR = 1;
    public static final int SIZE_MIN = 1;
    public static final int SIZE_SEC = 1;
    public static final int SIZE_SITECODE = 1;

    public static final int SIZE_PARAM1 = 4;
    public static final int SIZE_PARAM2 = 4;
    /**
     * Equal to SIZE_TIME_INFO (8), because HeaderPacket reads and writes time info in the param3
     * slot.
     */
    public static final int SIZE_PARAM3 = 8;
    public static final int SIZE_ERROR_CODE = 4;
    public static final int SIZE_USER_ID = 13;
    public static final int SIZE_START_DATE = 4;
    public static final int SIZE_END_DATE = 4;

    public static final int SIZE_USER_DATA_TYPE = 1;
    public static final int SIZE_USER_DATA_LEN = 2;

    public static final int SIZE_IP = 4;
    public static final int SIZE_MAC = 6;
    public static final int SIZE_PORT = 2;

    public static final int SIZE_HEADER_CHECKSUM = 1;
    public static final int SIZE_EXTRA_DATA_LEN = 2;
    public static final int SIZE_EXTRA_CHECKSUM = 1;
    public static final int SIZE_PROTOCOL_VERSION = 2;
    public static final int SIZE_RESERVED_2 = 2;
    public static final int SIZE_VERSION = 48;
    public static final int SIZE_FW_VERSION = 48;
    public static final int SIZE_RESERVED2 = 28;
    public static final int SIZE_NAME = 15;
    public static final int SIZE_TNAME = 32;
    public static final int SIZE_LOGIN_ID = 8;
    public static final int SIZE_RESULT = 1;

    public static final int MAX_RETRY_COUNT = 10;

    /**
     * The standard Bluetooth Serial Port Profile UUID in text form.
     */
    public static final String SPP_PROTOCOL_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    public static final int TIME_OUT = 3000;

    /**
     * FIRMWARE is 1 and CARDMODULE is 2, so the two can be told apart in one switch.
     */
    public static final int CARDMODULE = 2;
    public static final int FIRMWARE = 1;

    /**
     * Every DIG_ value in this interface is different, between 1 and 20 plus 9997 to 9999, so all
     * of them can be case labels in one switch. A new one must avoid those numbers.
     */
    public static final int DIG_SINGLE_COMMON = 1;
    public static final int DIG_DOUBLE_COMMON = 2;

    /**
     * The TYPE_ results overlap: TYPE_IMG_SUCCESS and TYPE_DOWN_FIRM_SUCCESS are both 0, and
     * TYPE_IMG_FAIL and TYPE_DOWN_FAIL are both 99, so a receiver cannot tell image results from
     * download results by value alone.
     */
    public static final int TYPE_IMG_SUCCESS = 0;
    public static final int TYPE_IMG_FAIL = 99;

    /**
     * The check codes come in three groups in the order diff, equal, fail: plain 2 to 4, firmware
     * 5 to 7, card module 15 to 17. Each firmware code is the plain one plus 3 and each
     * card-module code the plain one plus 13, e.g. diff 2, 5, 15.
     */
    public static final int TYPE_CHECK_DIFF = 2;
    public static final int TYPE_CHECK_EQUAL = 3;
    public static final int TYPE_CHECK_FAIL = 4;

    public static final int TYPE_CHECK_DIFF_FIRM = 5;
    public static final int TYPE_CHECK_EQUAL_FIRM = 6;
    public static final int TYPE_CHECK_FAIL_FIRM = 7;

    public static final int TYPE_CHECK_DIFF_CDMD = 15;
    public static final int TYPE_CHECK_EQUAL_CDMD = 16;
    public static final int TYPE_CHECK_FAIL_CDMD = 17;

    public static final int TYPE_DOWN_FIRM_SUCCESS = 0;
    public static final int TYPE_DOWN_FIRM_FAIL = 1;
    public static final int TYPE_DOWN_FAIL = 99;

    /**
     * The card-module download results 10 and 11 sit apart from the firmware ones, 0 and 1, so the
     * two kinds of download never share a result value.
     */
    public static final int TYPE_DOWN_CDMD_SUCCESS = 10;
    public static final int TYPE_DOWN_CDMD_FAIL = 11;

    public static final int DIG_AP_SEARCH = 3;
    public static final int DIG_AP_ACCESS = 4;

    public static final int DIG_DISCONNECT = 7;
    public static final int DIG_DATE_ERROR = 9;

    public static final int DIG_DELETE_ALL = 13;
    public static final int DIG_RECEIVER_NAME = 14;

    public static final int DIG_COMMON_LIST = 15;
    public static final int DIG_FINISH = 12;

    public static final int DIG_RETRY = 19;
    public static final int DIG_NETWORK_SETTING = 8;
    public static final int DIG_LOGIN = 5;
    public static final int DIG_LOGOUT = 6;
    public static final int DIG_PROGRESS = 11;
    public static final int DIG_WIFI_ON = 10;

    public static final int DIG_INITIALIZE_SUCCESS_MSG = 20;
    public static final int DIG_SETTING_COMPLATE = 18;

    public static final int DIG_PARAMETER_INITIALIZE_SUCCESS_MSG = 17;

    /**
     * Same value as COMMAND_TCP_ERROR (9999).
     */
    public static final int DIG_ERROR_MSG = 9999;
    public static final int DIG_SUCCESS_MSG = 9998;
    public static final int DIG_ERROR_MSG_REFRESH = 9997;

    public static final int DEL_HOSTNAME = 2;

    public static final String CODE_0001 = "0001";
    public static final String CODE_0002 = "0002";
    public static final String CODE_0003 = "0003";
    public static final String CODE_0004 = "0004";
    public static final String CODE_0005 = "0005";

    static final int SIZE_RFID = 24;

    /**
     * IS_CON_FAIL uses 99, as TYPE_IMG_FAIL and TYPE_DOWN_FAIL do.
     */
    public final static int IS_CON_OK = 3;
    public final static int IS_CON_FAIL = 99;

    public static final int TRY_CONNECT_LIST = 1;

    /**
     * Each value holds the four digits of its name in reverse order, e.g. ERROR_CODE_1002 is
     * "2001" and ERROR_CODE_5001 is "1005"; 0000 and 9999 read the same either way. Look codes up
     * by value, not by the number in the name.
     */
    public static final String ERROR_CODE_0000 = "0000";
    public static final String ERROR_CODE_9999 = "9999";
    public static final String ERROR_CODE_1000 = "0001";
    public static final String ERROR_CODE_1001 = "1001";
    public static final String ERROR_CODE_5001 = "1005";
    public static final String ERROR_CODE_5002 = "2005";
    public static final String ERROR_CODE_5003 = "3005";
    public static final String ERROR_CODE_5006 = "6005";
    public static final String ERROR_CODE_1002 = "2001";
    public static final String ERROR_CODE_1003 = "3001";
    public static final String ERROR_CODE_3001 = "1003";
    public static final String ERROR_CODE_1004 = "4001";
    public static final String ERROR_CODE_3004 = "4003";
    public static final String ERROR_CODE_1005 = "5001";
    public static final String ERROR_CODE_1006 = "6001";
    public static final String ERROR_CODE_7006 = "6007";
    public static final String ERROR_CODE_1007 = "7001";
    public static final String ERROR_CODE_1008 = "8001";
    public static final String ERROR_CODE_1009 = "9001";
    public static final String ERROR_CODE_1020 = "0201";
    public static final String ERROR_CODE_1022 = "2201";
    public static final String ERROR_CODE_3007 = "7003";
    public static final String ERROR_CODE_3008 = "8003";
    public static final String ERROR_CODE_3030 = "0303";
    public static final String ERROR_CODE_4000 = "0004";

    public static final String ERROR_CODE_1030 = "0301";
    public static final String ERROR_CODE_3002 = "2003";
    public static final String ERROR_CODE_2003 = "3002";

    /**
     * The same reversed-digit rule applies here: the name ends in 3005 and the value is "5003".
     */
    public static final String msg_termianlError3005 = "5003";
    public static final String msg_termianlError3006 = "6003";

    public static final int SIZE_ISLEVEL = 1;
    public static final int SIZE_LFD = 1;
    public static final int SIZE_LFD_LEVEL = 1;
    public static final int SIZE_AP_SEC = 1;
    public static final int SIZE_SECURITY_LEVEL = 1;
    public static final int SIZE_SM = 4;
    public static final int SIZE_RSLEVEL = 1;
    public static final int SIZE_PARAM = 8;
    public static final int SIZE_GW = 4;
    public static final int SIZE_RS485ID = 1;
    public static final int SIZE_LED_BLUE = 1;

    public static final int SIZE_LOCAL_IP = 16;
    public static final int SIZE_SUBNET_MASK = 4;

    public static final int SIZE_LENGTH = 4;
    public static final int SIZE_TOUCH_DEBOUNCE = 2;
    public static final int SIZE_MATCHING_TYPE = 1;
    public static final int SIZE_FPMODE = 1;
    public static final int SIZE_BEEP_VOL = 1;
    public static final int SIZE_VOICE_VOL = 1;
    public static final int SIZE_LANGUAGE = 1;
    public static final int SIZE_TNA_VOICE_YN = 1;
    public static final int SIZE_WIEGAND = 1;
    public static final int SIZE_DEVICE = 1;
    /**
     * The AP, AP password, SSID and host name fields are 32 bytes each, while user name and TPW
     * are 16.
     */
    public static final int SIZE_AP_PASSWORD = 32;
    public static final int SIZE_AP = 32;
    public static final int SIZE_AP_PW = 32;
    public static final int SIZE_HOST_TYPE = 1;
    public static final int SIZE_SERVER_PORT = 2;
    public static final int SIZE_IP_ADDRESS = 4;
    public static final int SIZE_STATIC_IP = 1;
    public static final int SIZE_HOST_NAME = 32;
    public static final int SIZE_GATEWAY = 4;
    public static final int SIZE_LED_ON_OFF = 1;
    public static final int SIZE_MODE = 1;
    public static final int SIZE_VSLEVEL = 1;
    public static final int SIZE_AP_SSID = 32;
    public static final int SIZE_TIME_INFO = 8;
    public static final int SIZE_DOORMON1 = 1;
    public static final int SIZE_DOORMON2 = 1;
    public static final int SIZE_LED_ONOFF = 1;

    public static final int SIZE_USER_FLAG = 1;
    public static final int SIZE_UID = 4;
    public static final int SIZE_TPW = 16;
    public static final int SIZE_UNAME = 16;
    public static final int SIZE_ACCESS_GROUP = 4;
    public static final int SIZE_ACCESS_PASSWORD = 16;
    public static final int SIZE_ACCESS_FLAG = 1;
    public static final int SIZE_ACCESS_FALG = 1;
    public static final int lEN_TEMPLATE = 803;

    /**
     * The request codes 101 and 102 do not clash with the popup codes 201 and 202.
     */
    public static final int REQ_CODE_USERSLIST = 101;
    public static final int REQ_CODE_LOGLIST = 102;

    //카드번호 길이
    public static final int LEN_CARD = 27;

    public static final int SIZE_RESERVED_10 = 10;
    public static final int SIZE_RESERVED_7 = 7;
    public static final int SIZE_AP_SECURITY = 1;
    public static final int SIZE_ADDRESS_FAMILY_LOCAL_IP = 1;

    // 시간제한 시작 종료 다이얼로그 구분
    public static final int POPUP_START_DATE_PICKER = 201;
    public static final int POPUP_END_DATE_PICKER = 202;

    //error view
    public static final int SHOW_ERROR_DIG = 1;
    public static final int SHOW_ERROR_TOAST = 2;

    //SETTING
    public static final int SIZE_CARD_FORMAT = 1;

    public static final int SIZE_RESERVED_4 = 4;
    public static final int SIZE_PASSWORD = 8;

    public static final int SIZE_RESERVED_3 = 3;

    public static final int SIZE_TYPE = 4;
    public static final int SIZE_RESERVED_1 = 1;

    public static final int COMMAND_TCP_ERROR = 9999;

    public static final int COMMAND_TCP_TERMINAL_SEARCH = 2001;
    public static final int COMMAND_TCP_LOGIN = 2002;
    public static final int COMMAND_TCP_USERLIST = 2003;
    public static final int COMMAND_TCP_SET_USER = 2004;
    public static final int COMMAND_TCP_UPLOAD_USER = 2005;
    public static final int COMMAND_TCP_DELETE_USER = 2006;
    public static final int COMMAND_TCP_DELETE_ALL_USER = 2007;
    public static final int COMMAND_TCP_GET_USER = 2008;
    public static final int COMMAND_TCP_SET_USER_MOD = 2009;
    public static final int COMMAND_TCP_ADD_CARD = 2010;
    public static final int COMMAND_TCP_ADD_FP = 2011;

    public static final int COMMAND_TCP_GET_SETTING = 2012;
    public static final int COMMAND_TCP_SET_SETTING = 2013;

    public static final int COMMAND_TCP_GET_LOGLIST = 2014;
    public static final int COMMAND_TCP_DOWNLOAD_USER = 2015;

    public static final int COMMAND_TCP_GET_TNA = 2016;

    public static final int COMMAND_TCP_GET_IMG = 2017;
    public static final int COMMAND_TCP_LOGOUT = 2018;

    public static final int COMMAND_TCP_GET_LOG_COUNT = 2019;
    public static final int COMMAND_TCP_SET_TIME = 2020;

    public static final int COMMAND_TCP_USERLIST_COUNT = 2021;
    public static final int COMMAND_TCP_SET_TERMINAL_INFO = 2022;
    /**
     * Equal to COMMAND_TCP_USERLIST_COUNT (2021). The next two constants repeat the pattern, since
     * SET_TERMINAL_INFO and FIRMWARE_UPGRADE_PRE are both 2022. The members of each pair are
     * identical by value and cannot both be case labels in one switch.
     */
    public static final int COMMAND_TCP_GET_TERMINAL_INFO = 2021;

    public static final int COMMAND_TCP_FIRMWARE_UPGRADE_PRE = 2022;
    public static final int COMMAND_TCP_FIRMWARE_UPGRADE_POST = 2023;
    public static final int COMMAND_TCP_DOOR_ROCK = 2024;

    public static final int COMMAND_TCP_SET_DDNS = 2025;
    public static final int COMMAND_TCP_GET_DDNS = 2026;

    public static final int COMMAND_TCP_PUSH_SET = 2027;
    public static final int COMMAND_TCP_GET_PUSH = 2028;

    public static final int COMMAND_TCP_PARAMETER_INITIALIZE = 2029;//설정 값 초기화
    public static final int COMMAND_TCP_DELETE_ALL_LOG = 2030;

    public static final int COMMAND_TCP_INITIALIZE = 2031;//공장초기화

    public static final int COMMAND_TCP_GET_FIRMWARE_VERSION = 2035;
    /**
     * HeaderPacket has its own COMMAND_SET_ENCRYPTION, 215. This value, 2050, would not fit the
     * one-byte header command field, because setCommand keeps only the low 8 bits.
     */
    public static final int COMMAND_SET_ENCRYPTION = 2050;

    /**
     * The values rise from 10 to 1440 as the suffix goes from 0 to 6, so the suffix orders them
     * from shortest to longest.
     */
    public static final int INTERVAL_DDNS_UPDATE_0 = 10;
    public static final int INTERVAL_DDNS_UPDATE_1 = 30;
    public static final int INTERVAL_DDNS_UPDATE_2 = 60;
    public static final int INTERVAL_DDNS_UPDATE_3 = 120;
    public static final int INTERVAL_DDNS_UPDATE_4 = 300;
    public static final int INTERVAL_DDNS_UPDATE_5 = 720;
    public static final int INTERVAL_DDNS_UPDATE_6 = 1440;


    static final int SIZE_CONTRACT_NUM = 12;
    static final int SIZE_UNIQUE_ID = 20;

    static final int SIZE_IS_USE_YN = 1;
    static final int SIZE_DURATION = 1;
    static final int SIZE_VOICE_VOLUME = 1;
    static final int SIZE_JOB_CODE = 4;

    static final int SIZE_SERVER_IP = 4;

    static final int SIZE_BELL_DURANTION = 1;
    static final int SIZE_DAY_OF_WEEK = 1;

    static final int SIZE_UPDATE_INTERVAL = 4;
}
