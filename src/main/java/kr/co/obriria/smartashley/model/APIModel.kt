/*
 * Sends account, door-device, mobile-key and log requests through ServerManager and reports each
 * result to one ApiConstract callback, tagged with a REQUEST_API_TYPE. Each request method except
 * refreshToken that sends the access token reads it from DataBaseModel and handles errors the same
 * way. On 1030 it saves the request type in tempType and its arguments in tempParams, then calls
 * refreshToken. On 1040 it clears local data and reports the error. Any other code is reported as
 * is. refreshToken stores the new tokens, re-runs the saved request by type so the retry carries
 * the fresh token, and clears the saved state whatever the outcome.
 */
package kr.co.obriria.smartashley.model

import android.content.Context

import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.reference.web.ServerManager
import kr.co.obriria.smartashley.structure.LogVo

import org.json.JSONArray
import org.json.JSONObject

/**
 * mContext is handed to every ServerManager and DataBaseModel lookup, and callback receives the
 * results of the requests.
 */
class APIModel(internal var mContext: Context, internal var callback: ApiConstract) {
    /**
     * Holds the arguments of the request waiting for a token refresh, keyed by the names
     * refreshToken reads back. Nullable arguments are stored as "", so a retried call gets ""
     * where the first call had null. Only one pending request fits: a second expiry before the
     * refresh finishes replaces the first. Set to null after each refresh attempt.
     */
    internal var tempParams: HashMap<String, String>? = null
    /**
     * Holds the type of the request waiting to be re-run. Null means no retry is pending.
     * refreshToken then re-runs nothing on success and reports nothing to the callback on failure.
     */
    internal var tempType: REQUEST_API_TYPE? = null

    /**
     * Needs no stored token, so there is no refresh path. Success and every error go straight to
     * the callback as TYPE_API_SIGNUP.
     */
    fun signUp(email: String, password: String, username: String) {

        Trace.d("signUp")

        // Locale
        val sysLocale = mContext.resources.configuration.locale
        // The two-letter language code of the system locale, e.g. "ko" for a Korean locale, sent
        // along with the sign-up.
        val lang = sysLocale.language

        val serverManager = ServerManager(mContext)
        serverManager.requestSignUp(email,
            password,
            username,
            lang,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(REQUEST_API_TYPE.TYPE_API_SIGNUP, response)
                }

                override fun onErrorResponse(errCode: String) {
                    callback.onErrorResponse(REQUEST_API_TYPE.TYPE_API_SIGNUP, errCode)
                }
            })
    }

    /**
     * Like signUp, uses no stored token and reports under the fixed TYPE_API_LOGIN. pushtoken,
     * devicekey and force are passed through unchanged.
     */
    fun login(email: String, password: String, pushtoken: String, devicekey: String, force: Boolean) {

        Trace.d("login")

        val serverManager = ServerManager(mContext)
        serverManager.requestLogin(
            email, password, pushtoken, devicekey, force,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(REQUEST_API_TYPE.TYPE_API_LOGIN, response)
                }

                override fun onErrorResponse(errCode: String) {
                    callback.onErrorResponse(REQUEST_API_TYPE.TYPE_API_LOGIN, errCode)
                }
            })
    }

    /**
     * The caller's type is echoed on both callbacks and is also what refreshToken switches on. A
     * token-expiry retry calls logout again only when that type is TYPE_API_LOGOUT.
     */
    fun logout(type: REQUEST_API_TYPE) {

        Trace.d("logout")

        // Read on every call, so a call re-run by refreshToken picks up the access token it has
        // just stored.
        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestLogout(
            token,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {

                    // On expiry neither callback fires here. The caller later hears either the
                    // retried request's result or the refresh failure, both under this type.
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type
                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    @Synchronized
    fun getDoorList(type: REQUEST_API_TYPE) {

        Trace.d("getDoorList")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestDeviceList(
            token,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type
                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Same flow as getDoorList, but for the device-group list. It is re-run by the
     * TYPE_API_DOORGROUPLIST branch of refreshToken.
     */
    @Synchronized
    fun getDoorGroupList(type: REQUEST_API_TYPE) {

        Trace.d("getDoorGroupList")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestDeviceGroupList(
            token,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {

                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type
                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * A null bleName is saved as "" on token expiry, so the retry sends "" where the first attempt
     * sent null.
     */
    fun downloadMobileKey(type: REQUEST_API_TYPE, bleName: String?) {

        Trace.d("downloadMobileKey")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestDownloadDevice(
            token,
            bleName,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        // A fresh map replaces any arguments left by an earlier pending request.
                        tempParams = HashMap()
                        tempParams?.put("bleName", bleName ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * All four device fields may be null. On expiry each is saved under its own key and read back
     * by the TYPE_API_MODIFY_DEVICE branch of refreshToken.
     */
    fun modifyDeiceName(
        type: REQUEST_API_TYPE,
        serialno: String?,
        devicename: String?,
        devicegroup: String?,
        devicegroupsub: String?
    ) {

        Trace.d("modifyDeiceName")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestModifyDevice(
            token,
            serialno,
            devicename,
            devicegroup,
            devicegroupsub,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialno ?: "")
                        tempParams?.put("devicename", devicename ?: "")
                        tempParams?.put("devicegroup", devicegroup ?: "")
                        tempParams?.put("devicegroupsub", devicegroupsub ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Only the serial number is needed to rebuild this call after a refresh.
     */
    fun deleteDevice(type: REQUEST_API_TYPE, serialno: String?) {

        Trace.d("deleteDevice")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestDeleteDevice(
            token,
            serialno,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialno ?: "")

                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Registers a device with its group, subgroup and MAC address. force is passed to
     * ServerManager as the given string, not as a Boolean as in login.
     */
    fun registDevice(
        type: REQUEST_API_TYPE,
        serialNo: String?,
        deviceName: String?,
        devicegroup: String?,
        deviceSubgroup: String?,
        mac: String,
        force: String?
    ) {

        Trace.d("registDevice force : $force")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()
        // Strips the separators, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        val macaddr = mac.replace(":", "")

        val serverManager = ServerManager(mContext)
        serverManager.requestRegisterDevice(
            token,
            serialNo,
            deviceName,
            devicegroup, // 그룹명
            deviceSubgroup,
            macaddr,
            force, // 강제등록
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialNo ?: "")
                        tempParams?.put("devicename", deviceName ?: "")
                        // The original mac, colons included, is stored. The retry passes it back
                        // through this method, which strips it again, so both attempts send the
                        // same macaddr.
                        tempParams?.put("macaddr", mac)
                        tempParams?.put("serialno", serialNo ?: "")
                        tempParams?.put("force", force ?: "")
                        tempParams?.put("devicegroup", devicegroup ?: "")
                        // The key spelling "deviceSubgroup" must match what the
                        // TYPE_API_REGIST_DEVICE branch reads. It differs from the
                        // "devicegroupsub" key used by modifyDeiceName.
                        tempParams?.put("deviceSubgroup", deviceSubgroup ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Lists keys for one device by serial number. A null serialNo is resent as "" after a refresh.
     */
    fun getIkeyList(type: REQUEST_API_TYPE, serialNo: String?) {

        Trace.d("getIkeyList")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestGetIkeyList(
            token,
            serialNo,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialNo ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Same flow as getIkeyList for expired keys, except that it writes no trace line.
     */
    fun getExpiredIkeyList(type: REQUEST_API_TYPE, serialNo: String?) {

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestGetExpiredIkeyList(
            token,
            serialNo,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialNo ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * The serial number and email identify the key to delete. Both are saved so the retry can
     * rebuild the call.
     */
    fun deleteMobilekey(type: REQUEST_API_TYPE, serialNo: String?, email: String?) {

        Trace.d("deleteMobilekey")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestDeleteMobileKey(
            token,
            serialNo,
            email,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialNo ?: "")
                        tempParams?.put("email", email ?: "")

                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * The seven key fields are forwarded unchanged. On expiry all of them are saved for the retry.
     */
    fun issueMobilekey(
        type: REQUEST_API_TYPE,
        serialNo: String?,
        email: String?,
        username: String?,
        userid: String?,
        bvaliddt: String?,
        evaliddt: String?,
        isExtend: String?
    ) {

        Trace.d("issueMobilekey")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestIssueMobileKey(
            token,
            serialNo,
            email,
            username,
            userid,
            bvaliddt,
            evaliddt,
            isExtend,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("serialno", serialNo ?: "")
                        tempParams?.put("email", email ?: "")
                        tempParams?.put("username", username ?: "")
                        tempParams?.put("userid", userid ?: "")
                        tempParams?.put("bvaliddt", bvaliddt ?: "")
                        tempParams?.put("evaliddt", evaliddt ?: "")
                        // isExtend is saved under "extend", the key refreshToken reads back for
                        // the last argument of issueMobilekey.
                        tempParams?.put("extend", isExtend ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)
                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * The date range and serial filter are passed through as given. Each may be null on the first
     * call but becomes "" if the call is retried.
     */
    fun getLogList(type: REQUEST_API_TYPE, begindt: String?, enddt: String?, serialno: String?) {

        Trace.d("getLogList")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestGetLogList(
            token,
            begindt,
            enddt,
            serialno,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("begindt", begindt ?: "")
                        tempParams?.put("enddt", enddt ?: "")
                        tempParams?.put("serialno", serialno ?: "")

                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Needs no token and has no refresh path. Every error code is reported directly.
     */
    fun findPassword(type: REQUEST_API_TYPE, email: String) {

        Trace.d("findPassword")

        val serverManager = ServerManager(mContext)
        serverManager.requestFindPassword(
            email,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    // The server response is dropped and callers get null, so they can only tell
                    // success from failure.
                    callback.onResponse(type, null)
                }

                override fun onErrorResponse(errCode: String) {
                    callback.onErrorResponse(type, errCode)
                }
            })
    }

    /**
     * Both the current and new password are sent along with the token.
     */
    fun changePassword(
        type: REQUEST_API_TYPE,
        userno: String?,
        email: String?,
        passwd: String?,
        newpasswd: String?
    ) {

        Trace.d("changePassword")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestChangePassword(
            token,
            userno,
            email,
            passwd,
            newpasswd,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    // Reports newpasswd, not the server response, so the caller receives the
                    // password it has just set.
                    callback.onResponse(type, newpasswd)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        // Both passwords stay in tempParams until refreshToken clears them after
                        // its attempt.
                        tempParams = HashMap()

                        tempParams?.put("userno", userno ?: "")
                        tempParams?.put("email", email ?: "")
                        tempParams?.put("passwd", passwd ?: "")
                        tempParams?.put("newpasswd", newpasswd ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Withdraws the account identified by email and password using the stored token.
     */
    fun withdrawal(type: REQUEST_API_TYPE, email: String?, passwd: String?) {

        Trace.d("withdrawal")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestWithdrawal(
            token,
            email,
            passwd,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    // As with findPassword, success carries null rather than the server response.
                    callback.onResponse(type, null)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("email", email ?: "")
                        tempParams?.put("passwd", passwd ?: "")

                        refreshToken()
                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Turns the log entries into a JSON array string and hands it to the private overload. That
     * overload sends the string and keeps the string, not the list, for a retry.
     */
    fun sendLog(type: REQUEST_API_TYPE, logList: ArrayList<LogVo>) {

        Trace.d("sendLog")

        // Each LogVo becomes one object with up to five fields. An empty list yields "[]".
        val jsonArray = JSONArray()
        try {
            var jObjData: JSONObject
            var length = logList.size
            var logVo: LogVo
            for (i in 0 until length) {
                logVo = logList.get(i)
                jObjData = JSONObject()

                // putOpt skips a field whose value is null, so a LogVo with a null email yields an
                // object without an "email" key.
                jObjData.putOpt("blename", logVo.blename)
                jObjData.putOpt("email", logVo.email)
                jObjData.putOpt("eventdt", logVo.eventdt)
                jObjData.putOpt("action", logVo.action)
                jObjData.putOpt("result", logVo.result)

                jsonArray.put(jObjData)
            }
        } catch (e: Exception) {
            // If building fails part-way, the entries added so far are still serialized and sent.
            e.printStackTrace()
        }

        val logListStr = jsonArray.toString()

        sendLog(type, logListStr)
    }

    /**
     * refreshToken calls this overload directly with the saved string, so a retry does not rebuild
     * the array.
     */
    private fun sendLog(type: REQUEST_API_TYPE, logListStr: String?) {

        Trace.d("sendLog")

        val token = DataBaseModel.getInstance(mContext).getaccessToken()

        val serverManager = ServerManager(mContext)
        serverManager.requestSendLog(
            token,
            logListStr,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {
                    callback.onResponse(type, response)
                }

                override fun onErrorResponse(errCode: String) {
                    if ("1030" == errCode) { // 토큰 만료
                        tempType = type

                        tempParams = HashMap()

                        tempParams?.put("logListStr", logListStr ?: "")

                        refreshToken()

                    } else if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                        callback.onErrorResponse(type, errCode)

                    } else {
                        callback.onErrorResponse(type, errCode)
                    }
                }
            })
    }

    /**
     * Asks for new tokens using the stored access token, refresh token, email and password, then
     * on success re-runs the saved request. The error handlers call it after setting tempType and
     * tempParams. With tempType null it only updates the tokens.
     */
    internal fun refreshToken() {

        Trace.d("refreshToken")

        // All four values are read from DataBaseModel at call time.
        val token = DataBaseModel.getInstance(mContext).getaccessToken()
        val refreshToken = DataBaseModel.getInstance(mContext).getRefreshtoken()
        val email = DataBaseModel.getInstance(mContext).getEmail()
        val password = DataBaseModel.getInstance(mContext).getPassword()

        val serverManager = ServerManager(mContext)
        serverManager.requestRefreshToken(
            token,
            refreshToken,
            email,
            password,
            object : ServerManager.UnionServerManagerListener {
                override fun onResponse(response: Any) {

                    // This cast comes before the try, so the catch covers only the JSON parsing,
                    // the token storage and the re-issued request.
                    val jsonData = response as String
                    try {
                        val json = JSONObject(jsonData)

                        // optString with a "" default turns a missing field into an empty string,
                        // which the length check below treats as failure.
                        val newAccessToken = json.optString("token", "")
                        val newRefreshToken = json.optString("refreshtoken", "")

                        // Both tokens must be non-empty. For example, {"token":"a"} with no
                        // refreshtoken goes to the else branch and reports 9999.
                        if (newAccessToken.length > 0 && newRefreshToken.length > 0) {
                            // The tokens are stored before the retry, so the re-run method reads
                            // the new access token when it calls getaccessToken.
                            DataBaseModel.getInstance(mContext).setAccessToken(newAccessToken)
                            DataBaseModel.getInstance(mContext).setRefreshtoken(
                                newRefreshToken)

                            // 토큰 재갱신 요청 성공시 ottemp에 저장된 type 의 api를 재실행 한다
                            // token 무효오류가 나지 않은 정상 사용자는 tempType은 null이다
                            val type = tempType
                            if (type != null) {
                                // Each branch rebuilds the original call from tempParams, using
                                // the keys its method stored. An absent key yields null. The !!
                                // forms throw if tempParams is null, and the catch turns that into
                                // 9999. Types not listed here, such as TYPE_API_LOGIN, fall to the
                                // empty else, and the callback hears nothing.
                                when (tempType) {

                                    // These types carry no arguments and are re-run from the type
                                    // alone.
                                    REQUEST_API_TYPE.TYPE_API_LOGOUT -> logout(type)

                                    REQUEST_API_TYPE.TYPE_API_DOORLIST -> getDoorList(type)

                                    REQUEST_API_TYPE.TYPE_API_DOORGROUPLIST -> getDoorGroupList(
                                        type
                                    )

                                    REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE -> registDevice(
                                        type,
                                        tempParams?.get("serialno"),
                                        tempParams?.get("devicename"),
                                        tempParams?.get("devicegroup"),
                                        tempParams?.get("deviceSubgroup"),
                                        tempParams?.get("macaddr")
                                            ?: "",
                                        tempParams?.get("force")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_MODIFY_DEVICE -> modifyDeiceName(
                                        type,
                                        tempParams?.get("serialno"),
                                        tempParams?.get("devicename"),
                                        tempParams?.get("devicegroup"),
                                        tempParams?.get("devicegroupsub")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_DELETE_DEVICE -> deleteDevice(
                                        type,
                                        tempParams?.get("serialno")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY -> downloadMobileKey(
                                        type,
                                        tempParams!!["bleName"]
                                    )

                                    REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST -> getIkeyList(
                                        type,
                                        tempParams?.get("serialno")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST -> getExpiredIkeyList(
                                        type,
                                        tempParams?.get("serialno")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY -> deleteMobilekey(
                                        type,
                                        tempParams?.get("serialno"), tempParams!!["email"]
                                    )

                                    REQUEST_API_TYPE.TYPE_API_ISSUE_MOBILEKEY -> issueMobilekey(
                                        type,
                                        tempParams?.get("serialno"),
                                        tempParams!!["email"],
                                        tempParams!!["username"],
                                        tempParams!!["userid"],
                                        tempParams!!["bvaliddt"],
                                        tempParams!!["evaliddt"],
                                        tempParams!!["extend"]
                                    )

                                    // Resolves to the private String overload, re-sending the
                                    // exact string saved at expiry.
                                    REQUEST_API_TYPE.TYPE_API_SEND_LOG -> sendLog(
                                        type,
                                        tempParams!!["logListStr"]
                                    )

                                    REQUEST_API_TYPE.TYPE_API_GET_LOGLIST -> getLogList(
                                        type,
                                        tempParams!!["begindt"],
                                        tempParams!!["enddt"],
                                        tempParams?.get("serialno")
                                    )

                                    REQUEST_API_TYPE.TYPE_API_CHANGE_PASSWORD -> changePassword(
                                        type,
                                        tempParams!!["userno"],
                                        tempParams!!["email"],
                                        tempParams?.get("passwd"),
                                        tempParams!!["newpasswd"]
                                    )

                                    REQUEST_API_TYPE.TYPE_API_WITHDRAWAL -> withdrawal(
                                        type,
                                        tempParams?.get("email"),
                                        tempParams?.get("passwd")
                                    )

                                    else -> {
                                    }
                                }
                            }

                        } else {

                            // The refresh answered without usable tokens, so the waiting request
                            // fails with 9999 under its own type.
                            val type = tempType
                            if (type != null)
                                callback.onErrorResponse(type, "9999")
                        }
                    } catch (e: Exception) {
                        // Parsing errors and exceptions thrown while re-issuing the request are
                        // reported as 9999 the same way.
                        val type = tempType
                        if (type != null)
                            callback.onErrorResponse(type, "9999")
                    } finally {

                        // 임시저장 변수 초기화
                        tempType = null
                        // Cleared in finally, so neither success, missing tokens nor an exception
                        // leaves a stale retry for the next refresh.
                        tempParams = null
                    }
                }

                // A failed refresh reports the server's errCode under the saved type. The request
                // itself is not retried.
                override fun onErrorResponse(errCode: String) {

                    // As in the request handlers, 1040 clears local data. Here, though, the error
                    // reaches the callback only if a request was waiting.
                    if ("1040" == errCode) { // 중복로그인으로 강제 로그아웃

                        // 로컬데이터 초기화
                        DataBaseModel.getInstance(mContext).removeAll()
                    }
                    val type = tempType
                    if (type != null)
                        callback.onErrorResponse(type, errCode)

                    // 임시저장 변수 초기화
                    tempType = null
                    tempParams = null
                }
            })
    }

    /**
     * Receives the result of every request. type tells which call finished. response is the server
     * payload or a value the method picks (null, or newpasswd in changePassword). error is the
     * server's code or 9999.
     */
    interface ApiConstract {
        fun onResponse(type: REQUEST_API_TYPE, response: Any?)
        fun onErrorResponse(type: REQUEST_API_TYPE, error: String)
    }
}
