/*
 * Holds the fixed string names shared by the client and the server. ServerThread reads ERROCODE as
 * the field of a 400 or 401 error body that carries the error code.
 */
package kr.co.obriria.smartashley.reference.web

object ServerResponse {
    const val RESULT : String = "result"
    const val ERROCODE : String = "errorCode"

    const val USERNO : String = "userno"

    const val ACCESSTOKEN : String = "token"
    const val AUTHORITY : String = "authority"

    /**
     * This value is an HTTP header name. ServerThread sends the access token under it and reads a
     * replacement token back from the response under the same name.
     */
    const val XAUTHTOKEN : String = "X-AUTH-TOKEN"

    const val USERNAME : String = "username"
    const val EMAIL : String = "email"
    const val REGDATE : String = "regdt"
    const val LASTLOGINDATE : String = "lastlogindt"


    const val DEVICE_NAME : String = "devicename"
    const val BLE_NAME : String = "blename"
    const val SERIAL_NUMBER : String = "serialno"


    const val DOORLOCK_CODE : String = "doorlockcd"
    const val DEVICEKEY : String = "devicekey"
    const val BVALIDDT : String = "bvaliddt"
    const val EVALIDDT : String = "evaliddt"
    const val REFRESHTOKEN : String = "refreshtoken"

    const val EVENTDT : String = "eventdt"
    const val KEYNO : String = "keyno"
    const val SIGN : String = "sign"
    const val MOBILEKEY : String = "mobilekey"

    const val ACTION : String = "action"
    const val SIGNKEY : String = "signkey"
    const val CIPHERKEY : String = "cipherkey"
}
