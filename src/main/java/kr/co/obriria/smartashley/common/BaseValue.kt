/*
 * Holds shared protocol identifiers: integer command codes in the companion, plus two enums that
 * name every BLE request and every server API request the app can make. Nothing here holds state
 * or runs logic. Other code picks a code or an enum value and dispatches on it. The codes are
 * plain Int vals, not const vals, so Java code reaches them through the companion's getters.
 */
package kr.co.obriria.smartashley.common

interface BaseValue {

    companion object {
        /**
         * Codes 0x00 through 0x0F form one block, and 0x10 and 0x1F sit outside it. No two codes
         * here share a value.
         */
        val COMMAND_STATUS = 0x00
        val COMMAND_LOGON = 0x01
        val COMMAND_DIRECT = 0x02
        val COMMAND_DOOR_OPEN = 0x03
        val COMMAND_DOOR_SETTINGS = 0x04

        val COMMAND_REGISTER_DEVICE = 0x05
        val COMMAND_EXCHANGE_KEY = 0x06
        val COMMAND_CHANGE_MODE = 0x07
        val COMMAND_INIT_DEVICE = 0x08
        val COMMAND_TIME_SYNC = 0x09
        /**
         * This is listed between 0x09 and 0x0A, but 0x10 is decimal 16. That makes it the first
         * code past the 0x0F block, not the tenth.
         */
        val COMMAND_MANAGE_ID = 0x10
        val COMMAND_USER_CARD = 0x0A
        val COMMAND_MASTER_CARD = 0x0B
        val COMMAND_USER_AUTH = 0x0C

        val COMMAND_LOG = 0x0D
        val COMMAND_FINGER = 0x0E
        val COMMAND_USER_PW_AUTH = 0x0F
        /**
         * 0x1F is decimal 31, the highest code defined here.
         */
        val COMMAND_USER_DB = 0x1F
    }

    /**
     * Each constant's ordinal follows declaration order. Inserting a value in the middle shifts
     * the ordinal of every later one, and renaming a constant changes its name() string.
     */
    enum class REQUEST_BLE_TYPE {
        TYPE_BLE_OPEN,
        TYPE_BLE_SCAN_DEVICE,
        TYPE_BLE_CANCEL_SCAN,
        TYPE_BLE_CONNECT_DEVICE,
        TYPE_BLE_DISCONNECT_DEVICE,
        TYPE_BLE_LOGON,
        TYPE_BLE_GET_TERMINAL_CONFIG,
        TYPE_BLE_GET_TERMINAL_CONFIG2,
        TYPE_BLE_SET_DOOR_SETTINGS,
        TYPE_BLE_REGISTER_DEVICE,
        TYPE_BLE_EXCHANGE_KEY,
        TYPE_BLE_GET_DKEY_COUNT,
        TYPE_BLE_REGISTER_DKEY,
        TYPE_BLE_REGISTER_DKEY_WITH_ID,
        TYPE_BLE_DELETE_DKEY,
        TYPE_BLE_DELETE_DKEY_WITH_ID,
        TYPE_BLE_DELETE_ALL_DKEY,
        TYPE_BLE_GET_USER_CARD_COUNT,
        TYPE_BLE_ENROLL_USER_CARD_WITH_ID,
        TYPE_BLE_DELETE_USER_CARD,
        TYPE_BLE_DELETE_USER_CARD_WITH_ID,
        TYPE_BLE_DELETE_ALL_USER_CARD,
        TYPE_BLE_GET_TIME,
        TYPE_BLE_SET_TIME,
        TYPE_BLE_GET_LOG,
        TYEP_BLE_GET_LOG_CSV,
        TYPE_BLE_GET_PASSWORD,
        TYPE_BLE_SET_PASSWORD,
        TYPE_BLE_INIT_DEVICE,
        TYPE_BLE_CHANGE_OPERATION_MODE,
        TYPE_BLE_GET_COUNT,
        TYPE_BLE_GET_MASTER_CARD_COUNT,
        TYPE_BLE_ENROLL_MASTER_CARD,
        TYPE_BLE_ENROLL_MASTER_CARD_WITH_ID,
        TYPE_BLE_DELETE_MASTER_CARD,
        TYPE_BLE_DELETE_MASTER_CARD_WITH_ID,
        TYPE_BLE_DELETE_ALL_MASTER_CARD,
        TYPE_BLE_GET_USER_AUTH,
        TYPE_BLE_SET_USER_AUTH,
        TYPE_BLE_GET_FINGER_COUNT,
        TYPE_BLE_GET_FINGER_VERSION,
        TYPE_BLE_GET_LFD_LEVEL,
        TYPE_BLE_SET_LFD_LEVEL,
        TYPE_BLE_ENROLL_MASTER_FINGER,
        TYPE_BLE_ENROLL_MASTER_FINGER_WITH_ID,
        TYPE_BLE_ENROLL_USER_FINGER_WITH_ID,
        TYPE_BLE_DELETE_MASTER_FINGER,
        TYPE_BLE_DELETE_MASTER_FINGER_WITH_ID,
        TYPE_BLE_DELETE_USER_FINGER,
        TYPE_BLE_DELETE_USER_FINGER_WITH_ID,
        TYPE_BLE_DELETE_ALL_FINGER,
        TYPE_BLE_DELETE_ALL_USER_FINGER,
        TYPE_BLE_DELETE_ALL_MASTER_FINGER,
        TYPE_BLE_GET_USER_PW_AUTH,
        TYPE_BLE_SET_USER_PW_AUTH,


        //더미 테스트를 위한 API
        TYPE_BLE_REGISTER_DKEY_FOR_DUMMY,

        TYPE_BLE_DELETE_ID_FOR_DUMMY,
        TYPE_BLE_DELETE_DKEY_FOR_DUMMY,

        TYPE_BLE_REGISTER_CARD_FOR_DUMMY,
        TYPE_BLE_REGISTER_CARD_AND_DKEY_FOR_DUMMY,
        TYPE_BLE_DELETE_CARD_FOR_DUMMY,

        //유저 코드 수신과 송신 , 기기 초기화를 위한 API
        TYPE_BLE_RECEIVE_USER_FOR_DUMMUY,
        TYPE_BLE_SEND_USER_FOR_DUMMUY,
        TYPE_BLE_INIT_DEVICE_FOR_DUMMY
    }

    /**
     * Server-side counterpart of REQUEST_BLE_TYPE, with one constant per remote API call and the
     * same ordinal rule.
     */
    enum class REQUEST_API_TYPE {
        TYPE_API_SIGNUP,
        TYPE_API_DOORLIST,
        TYPE_API_LOGIN,
        TYPE_API_LOGOUT,
        TYPE_API_REGIST_DEVICE,
        TYPE_API_DOWNLOAD_MOBILEKEY,
        TYPE_API_MODIFY_DEVICE,
        TYPE_API_DELETE_DEVICE,
        TYPE_API_GET_IKEY_LIST,
        TYPE_API_GET_EXPIRED_IKEY_LIST,
        TYPE_API_DELETE_MOBILEKEY,
        TYPE_API_ISSUE_MOBILEKEY,
        TYPE_API_SEND_LOG,
        TYPE_API_GET_LOGLIST,
        TYPE_API_FIND_PASSWORD,
        TYPE_API_CHANGE_PASSWORD,
        TYPE_API_WITHDRAWAL,
        TYPE_API_DOORGROUPLIST
    }
}
