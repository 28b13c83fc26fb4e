/*
 * Runs a main screen's door unlock and its account and door-list actions by starting model calls
 * on worker threads and reacting to their callbacks. A BLE unlock is a chain of steps. A scan
 * result leads to a connect: directly for the stored direct key, or after downloading a mobile key
 * on the i-key path. The connect leads to reading the lock's clock, then a one-byte key exchange,
 * then the open command, and finally a clock write or a disconnect. The fields isDkey, bleDevice,
 * ikey, mobileRandomKey and needTimeSync carry state between these callbacks, so a second unlock
 * started mid-chain would overwrite them. API responses refresh the door lists, clear stored data
 * after logout or withdrawal, and purge uploaded logs.
 */
package kr.co.obriria.smartashley.main

import android.content.Context
import android.content.DialogInterface
import android.util.Base64

import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16

import java.security.SecureRandom
import java.text.SimpleDateFormat

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_BLE_TYPE
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.data.Devices
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Encryption
import kr.co.obriria.smartashley.reference.ExtentionJSONObject
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.reference.ble.BLEDevice
import kr.co.obriria.smartashley.structure.DeviceVo
import kr.co.obriria.smartashley.structure.RTCConfigPacket

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the listener for both models, so APIModel results arrive in onResponse/onErrorResponse
 * and BLEModel results in onComplete/onError/onDeviceDisconnected. Each callback dispatches on the
 * request type that was passed when the call was made.
 */
class MainPresenter(internal var mContext: Context, internal var view: View) : APIModel.ApiConstract, BLEModel.BleConstract {
    var apiModel: APIModel = APIModel(mContext, this)
    /**
     * Obtained through getInstance rather than constructed here, which is why setCallback below
     * exists to point the model back at this presenter.
     */
    var bleModel: BLEModel = BLEModel.getInstance(mContext, this)

    /**
     * Device from the last i-key scan. It is kept so its MAC is available once the mobile key
     * download returns, and its BLE name is available when logging the open result. It is not
     * updated on the direct-key path.
     */
    var bleDevice : BLEDevice? = null
    /**
     * Selects the unlock path: true uses the direct key stored in DataBaseModel, false uses the
     * downloaded i-key. Set by openDirect/openIKey and read again in the scan, exchange and open
     * callbacks.
     */
    var isDkey: Boolean = false
    /**
     * Single random byte sent to the lock during key exchange. It is filled from exchangeKey's
     * return in the GET_TIME step and read back in EXCHANGE_KEY.
     */
    var mobileRandomKey = ByteArray(1)
    /**
     * Set in GET_TIME when the lock's clock is off by more than one minute either way. After a
     * successful open it decides whether setTime runs before the link is dropped.
     */
    var needTimeSync: Boolean = false
    /**
     * Base64 text of the downloaded mobile key, decoded in EXCHANGE_KEY on the i-key path.
     */
    var ikey: String? = null
    var serverSign: String? = null

    /**
     * The presenter calls hideAnim and hideLoading at the top of every model callback before it
     * shows any result.
     */
    interface View {
        fun onSuccessGetDoorList(deviceList: ArrayList<DeviceVo>)
        fun onSuccessGetDoorGroupList(deviceList: ArrayList<Devices>)
        fun setEditMode(isEditMode: Boolean)
        fun refreshDrawer()
        fun hideRefreshing()

        fun showToastPopup(message: String)
        fun showLoading()
        fun hideLoading()
        fun showAnim()
        fun hideAnim()
        fun showMessage(message: String)
        fun showErrorMessage(message: String)
        fun showErrorMessage(message: String, listener: DialogInterface.OnClickListener?)
    }

    /**
     * Yields three fixed entries, then password, leave-member and sign-out when logged in (six
     * items), or only sign-in when not (four items). Positions after the third entry therefore
     * depend on login state.
     */
    fun getDrawerList(): ArrayList<String> {
        val drawerList: ArrayList<String> = ArrayList()
        drawerList.add(mContext.getString(R.string.doorlockSettings))
        drawerList.add(mContext.getString(R.string.appsetting))
        drawerList.add(mContext.getString(R.string.appinfo))
        if (DataBaseModel.getInstance(mContext).isLogin()) {
            drawerList.add(mContext.getString(R.string.title_password))
            drawerList.add(mContext.getString(R.string.leave_member))
            drawerList.add(mContext.getString(R.string.signOut))
        } else
            drawerList.add(mContext.getString(R.string.signIn))

        return drawerList
    }

    fun setCallback() {
        // Re-registers this presenter as the BLE listener, since the model instance is not owned
        // by this object.
        bleModel.setCallback(this)
    }

    fun setBackgroundCallback() {
        bleModel.setBackgroundCallback()
    }

    /**
     * Scans on a worker thread for names matching YL followed by exactly six word characters.
     * deviceName narrows the match on the i-key path and is null on the direct path. A 3000 ms
     * timeout is set right after the scan starts, and the result returns as TYPE_BLE_SCAN_DEVICE.
     */
    private fun findDevice(deviceName: String?) {
        Trace.d("findDevice")
        view.showAnim()
        Thread( Runnable {
            bleModel.startScan(REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE, "^YL\\w{6}$", deviceName)
            bleModel.setScanTimeout(3000)
        }).start()
    }

    /**
     * Connection success comes back as TYPE_BLE_CONNECT_DEVICE, which moves the chain on to
     * getTime.
     */
    private fun connectDevice(mac: String) {
        view.showAnim()
        Thread( Runnable {
            bleModel.connectDevice(REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE, mac)
        }).start()
    }

    fun disconnectDevice() {
        Trace.d("disconnectDevice")
        Thread( Runnable {
            bleModel.disconnectDevice(REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
        }).start()
    }

    /**
     * When not logged in, no request is made and the view receives an empty list at once, so
     * callers need not check login first.
     */
    fun getDoorList() {
        Trace.d("getDoorList")
        if (DataBaseModel.getInstance(mContext).isLogin()) {
            view.showLoading()
            Thread(Runnable {
                apiModel.getDoorList(REQUEST_API_TYPE.TYPE_API_DOORLIST)
            }).start()
        } else {
            val deviceList = ArrayList<DeviceVo>()
            view.onSuccessGetDoorList(deviceList)
        }
    }

    /**
     * Same login gate as getDoorList. The network result is parsed in onResponse under
     * TYPE_API_DOORGROUPLIST.
     */
    fun getDoorGroupList() {
        Trace.d("getDoorGroupList")
        if (DataBaseModel.getInstance(mContext).isLogin()) {
            view.showLoading()
            Thread(Runnable {
                apiModel.getDoorGroupList(REQUEST_API_TYPE.TYPE_API_DOORGROUPLIST)
            }).start()
        } else {
            val deviceList = ArrayList<Devices>()
            view.onSuccessGetDoorGroupList(deviceList)
        }
    }

    fun withdrawal() {
        Trace.d("withdrawal")
        view.showLoading()
        Thread( Runnable {
            // Credentials are read from DataBaseModel inside the worker thread, not on the
            // caller's thread.
            val email = DataBaseModel.getInstance(mContext).getEmail()
            val password = DataBaseModel.getInstance(mContext).getPassword()
            apiModel.withdrawal(REQUEST_API_TYPE.TYPE_API_WITHDRAWAL, email, password)
        }).start()
    }

    /**
     * mobilekey is the makeAES256 output built in the EXCHANGE_KEY step. The lock's answer returns
     * as TYPE_BLE_OPEN.
     */
    private fun openDoor(isDkey: Boolean, mobilekey: ByteArray) {
        Trace.d("openDoor: " + isDkey)
        view.showAnim()
        Thread(Runnable {
            bleModel.openDoor(REQUEST_BLE_TYPE.TYPE_BLE_OPEN, isDkey, mobilekey)
        }).start()
    }

    /**
     * Draws one random byte and hands a copy to the worker thread for sending to the lock. It
     * returns the original so the caller can keep it in mobileRandomKey, and the lock's reply
     * arrives as TYPE_BLE_EXCHANGE_KEY.
     */
    @Throws(CloneNotSupportedException::class)
    fun exchangeKey(): ByteArray {
        Trace.d("exchangeKey")
        view.showAnim()
        val tempKeyBytes = ByteArray(1)
        SecureRandom().nextBytes(tempKeyBytes)
        // The thread gets its own array, so later writes to the returned one do not change the
        // byte being sent.
        val tempKey = tempKeyBytes.clone()
        Thread(Runnable {
            bleModel.exchangeKey(REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY, tempKey[0])
        }).start()
        return tempKeyBytes
    }

    fun getTime() {
        Trace.d("getTime")
        view.showAnim()
        Thread( Runnable {
            bleModel.getTime(REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME)
        }).start()
    }

    fun setTime() {
        Trace.d("setTime")
        view.showLoading()
        Thread( Runnable {
            // The value written to the lock is whatever Utils.getLogDate returns at the moment the
            // thread runs.
            bleModel.setTime(REQUEST_BLE_TYPE.TYPE_BLE_SET_TIME, Utils.getLogDate())
        }).start()
    }

    fun logout() {
        Trace.d("logout")
        view.showLoading()
        Thread( Runnable {
            apiModel.logout(REQUEST_API_TYPE.TYPE_API_LOGOUT)
        }).start()
    }

    /**
     * The response is handled under TYPE_API_DOWNLOAD_MOBILEKEY, which stores the key and only
     * then connects to bleDevice.
     */
    fun downloadMobileKey(bleName: String?) {
        Trace.d("downloadMobileKey")
        view.showAnim()
        Thread(Runnable {
            apiModel.downloadMobileKey(REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY, bleName)
        }).start()
    }

    fun modifyDeiceName(serialno: String, devicename: String, devicegroup: String, devicegroupsub: String) {
        Trace.d("modifyDeiceName:${serialno} devicename:${devicename} devicegroupsub:${devicegroupsub}")
        view.showLoading()
        Thread(Runnable {
            apiModel.modifyDeiceName(REQUEST_API_TYPE.TYPE_API_MODIFY_DEVICE, serialno, devicename, devicegroup, devicegroupsub)
        }).start()
    }

    fun deleteDevice(serialno: String) {
        Trace.d("modifyDeiceName:${serialno}")
        view.showLoading()
        Thread(Runnable {
            apiModel.deleteDevice(REQUEST_API_TYPE.TYPE_API_DELETE_DEVICE, serialno)
        }).start()
    }

    fun deleteMobilekey(serialno: String) {
        Trace.d("deleteMobilekey:${serialno}")
        view.showLoading()
        Thread(Runnable {
            // The stored account email is sent along with the serial number.
            apiModel.deleteMobilekey(REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY, serialno, DataBaseModel.getInstance(mContext).getEmail())
        }).start()
    }

    private fun sendLog() {
        Trace.d("sendLog")
        view.showLoading()
        Thread(Runnable {
            // Uploads every stored log. Only a successful response deletes them, so after a
            // failure they remain for the next send.
            apiModel.sendLog(REQUEST_API_TYPE.TYPE_API_SEND_LOG, DataBaseModel.getDBInstance(mContext).allLogs)
        }).start()
    }

    fun openDirect() {
        Trace.d("openDirect")
        // isDkey must be set before the scan, because the scan callback reads it to pick the next
        // step.
        isDkey = true
        findDevice(null)
    }

    fun openIKey(deviceName: String) {
        Trace.d("openIKey:${deviceName}")
        isDkey = false
        findDevice(deviceName)
    }

    override fun onComplete(type: REQUEST_BLE_TYPE, obj: Any?) {
        Trace.d("onComplete")

        view.hideAnim()
        view.hideLoading()

        when (type) {
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                // A scan that found nothing may deliver null, which the safe calls below turn into
                // no further step.
                val bleDevice: BLEDevice? = obj as BLEDevice?

                if (isDkey) {
                    // 디바이스 검색 성공
                    // 해당 디바이스 mac으로 접속 요청
                    val mac: String? = bleDevice?.getMac()
                    // Without a MAC the chain stops here; the indicators were already hidden
                    // above.
                    mac?.let { macAddr ->
                        connectDevice(macAddr)
                    }
                } else {
                    // Stored before the download so the download response can find the MAC to
                    // connect to.
                    this.bleDevice = bleDevice
                    val bleName: String? = bleDevice?.getBleName()
                    bleName?.let { bleName ->
                        downloadMobileKey(bleName)
                    }
                }
            }
            REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> {
                // The lock's clock is read before key exchange so the time difference is known by
                // the time the door opens.
                getTime()
            }
            REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME -> {
                try {
                    val data: ByteArray = obj as ByteArray
                    val headerBuff: ByteArray = VirdiBLeDataUtil.getbytes(data, 0, HeaderPacket16.PACKET_SIZE)
                    val headerPacket: HeaderPacket16 = HeaderPacket16(headerBuff)
                    // The reply is a header followed by getExtraDataLen() bytes that hold the RTC
                    // configuration.
                    val rtcBuff: ByteArray = VirdiBLeDataUtil.getbytes(data, HeaderPacket16.PACKET_SIZE, headerPacket.getExtraDataLen())
                    val rtcConfigPacket: RTCConfigPacket = RTCConfigPacket(rtcBuff)
                    // 현재 시간 가져오기
                    val getTime: String = Utils.getTimeString(rtcConfigPacket)
                    // 현재 시간 셋팅
                    BaseApplication.time = getTime
                    val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
                    val nowTime = sdf.parse(getTime)
                    // Example: phone at 12:00:30 and lock at 12:01:45 give -75000 ms, below
                    // -60000, so needTimeSync is true. A 30-second gap either way leaves it false.
                    val differenceTime = System.currentTimeMillis() - nowTime.time

                    // 1000 * 60 = 60초 (1분)
                    needTimeSync = differenceTime > 1000 * 60 || differenceTime < -1000 * 60

                    // 키 교환 시작
                    mobileRandomKey = exchangeKey()
                } catch (e: Exception) {
                    // Any parse failure in this block, including a bad cast or date, goes through
                    // onError with "102", which shows the code and disconnects.
                    onError(type, "102", null)
                }
            }
            REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY -> {
                val buff: ByteArray? = obj as ByteArray?
                val packet: HeaderPacket16 = HeaderPacket16(buff)
                val encryption = Encryption()

                // Combines the byte this side sent in exchangeKey with the first byte of the
                // lock's param3. The result is passed with the key material to makeAES256, whose
                // output becomes the open payload.
                val sha1 = encryption.makeSHA1(mobileRandomKey[0], packet.getParam3()[0])

                if (isDkey) {   // d-key 사용중
                    openDoor(true, encryption.makeAES256(sha1, DataBaseModel.getInstance(mContext).getDirectKey()))
                } else {        // i-key 사용중
                    // ikey holds the Base64 text saved from the download response on this path.
                    val decoded = Base64.decode(ikey, Base64.DEFAULT)
                    openDoor(false, encryption.makeAES256(sha1, decoded))
                }
            }
            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                // 0x00 열림 성공
                view.showToastPopup(mContext.getString(R.string.errorcode00))

                // 시간 동기화 시간 확인
                if (needTimeSync) // 시간 동기화 필요
                    // setTime is chosen when needTimeSync is true; its completion
                    // (TYPE_BLE_SET_TIME) then disconnects.
                    setTime()
                else
                    disconnectDevice()

                // On the i-key path the result "00" is logged under the device's BLE name. sendLog
                // runs even when the name is missing, uploading whatever logs are already stored.
                if (!isDkey) {  // i-key 사용중
                    val bleName: String? = bleDevice?.getBleName()
                    bleName?.let { bleName ->
                        Utils.makeLog(mContext, bleName, "00")
                    }
                    sendLog()
                }
            }
            REQUEST_BLE_TYPE.TYPE_BLE_SET_TIME -> {
                view.hideLoading()
                // Ends the chain after the clock write.
                disconnectDevice()
            }
        }
    }

    /**
     * For every listed BLE step the code is shown and the link dropped. Types not listed here only
     * hide the indicators.
     */
    override fun onError(type: REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        Trace.d("onError")
        view.hideAnim()
        view.hideLoading()

        when (type) {
            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                // On the i-key path the failing code is logged and uploaded, but only when the BLE
                // name is known.
                if (!isDkey){   // i-key 사용중
                    val bleName: String? = bleDevice?.getBleName()
                    bleName?.let { bleName ->
                        Utils.makeLog(mContext, bleName, errorCode)
                        sendLog()
                    }
                }

                view.showErrorMessage(errorCode)
                disconnectDevice()
            }
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE,
                REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE,
                REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME,
                REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY,
                REQUEST_BLE_TYPE.TYPE_BLE_SET_TIME -> {

                view.showErrorMessage(errorCode)
                disconnectDevice()
            }
        }
    }

    /**
     * Shows a message only for scan, connect and open. For every type it then asks the model to
     * disconnect, directly on the calling thread rather than through disconnectDevice's worker
     * thread.
     */
    override fun onDeviceDisconnected(type: REQUEST_BLE_TYPE) {
        Trace.d("onDeviceDisconnected")

        view.hideAnim()
        view.hideLoading()
        when (type) {
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                view.showErrorMessage("3010")
            }
            REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> {
                view.showErrorMessage("999")
            }
            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                view.showMessage(mContext.getString(R.string.disconnectDoor))
            }
        }
        bleModel.disconnectDevice(REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
    }

    override fun onResponse(type: REQUEST_API_TYPE, response: Any?) {
        Trace.d("onResponse")

        view.hideAnim()
        view.hideLoading()
        // Every API response is treated as text, and null is passed on to the parsers below.
        val result: String? = response as String?

        Trace.d("onResponse : $result")

        when(type) {
            REQUEST_API_TYPE.TYPE_API_LOGOUT -> {
                // After stored data is cleared, getDoorGroupList re-checks login through
                // DataBaseModel before deciding whether to request or return an empty list.
                DataBaseModel.getInstance(mContext).removeAll()
                view.refreshDrawer()
                getDoorGroupList()
            }
            REQUEST_API_TYPE.TYPE_API_DELETE_DEVICE,
                REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY -> {
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                getDoorGroupList()
            }
            REQUEST_API_TYPE.TYPE_API_WITHDRAWAL -> {
                view.showMessage(mContext.getString(R.string.leave_complete))
                DataBaseModel.getInstance(mContext).removeAll()
                view.refreshDrawer()
                getDoorGroupList()
            }
            REQUEST_API_TYPE.TYPE_API_SEND_LOG -> {
                // 로그 일괄삭제
                DataBaseModel.getDBInstance(mContext).removeAllLog()
            }
            REQUEST_API_TYPE.TYPE_API_MODIFY_DEVICE -> {
                getDoorGroupList()
            }
            REQUEST_API_TYPE.TYPE_API_DOORGROUPLIST -> {
                try {
                    val deviceList = ArrayList<Devices>()
                    val jArray = JSONArray(result)
                    // An empty array turns edit mode off and still delivers the empty list, so the
                    // view always receives a result.
                    if (jArray.length() > 0) {
                        for (i in 0 until jArray.length()) {
                            val jsonObject: JSONObject = jArray.getJSONObject(i)
                            val devices = Devices()
                            devices.setJSONObject(jsonObject)
                            deviceList.add(devices)
                        }
                        view.onSuccessGetDoorGroupList(deviceList)
                    } else {
                        view.setEditMode(false)
                        view.onSuccessGetDoorGroupList(deviceList)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    view.showErrorMessage("102")
                }
            }
            REQUEST_API_TYPE.TYPE_API_DOORLIST -> {
                try {
                    val jArray = JSONArray(result)
                    val deviceList = ArrayList<DeviceVo>()
                    if (jArray.length() > 0) {
                        for (i in 0 until jArray.length()) {
                            // Each element is re-parsed through ExtentionJSONObject before the six
                            // named fields are read into DeviceVo.
                            val jsonObject = ExtentionJSONObject(jArray.getJSONObject(i).toString())
                            val deviceVo = DeviceVo(
                                jsonObject.optString("doorlockcd"),
                                jsonObject.optString("serialno"),
                                jsonObject.optString("blename"),
                                jsonObject.optString("authority"),
                                jsonObject.optString("devicename"),
                                jsonObject.optString("regdt"))
                            deviceList.add(deviceVo)
                        }
                        view.onSuccessGetDoorList(deviceList)
                    } else {
                        view.setEditMode(false)
                        view.onSuccessGetDoorList(deviceList)
                    }
                } catch (e: java.lang.Exception) {
                    view.showErrorMessage("102")
                }
            }
            REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY -> {
                try {
                    // A null response throws here and falls into the catch, which shows "102".
                    val jsonObject = JSONObject(result!!)
                    val _ikey = jsonObject.optString("mobilekey", "")
                    val _serverSign = jsonObject.optString("sign", "")

                    // Both the key and the sign must be non-empty before anything is stored;
                    // otherwise no connection is attempted.
                    if (_ikey.isNotEmpty() && _serverSign.isNotEmpty()) {
                        ikey = _ikey
                        serverSign = _serverSign

                        // Uses the device saved from the i-key scan, so it connects to the same
                        // lock the key was downloaded for.
                        val mac: String? = bleDevice?.getMac()
                        mac?.let { macAddr ->
                            connectDevice(macAddr)
                        }
                    } else view.showErrorMessage("102")
                } catch (e: java.lang.Exception) {
                    view.showErrorMessage("102")
                }
            }
        }
    }

    /**
     * DELETE_DEVICE and DELETE_MOBILEKEY errors are not listed, so they only hide the indicators
     * without any message.
     */
    override fun onErrorResponse(type: REQUEST_API_TYPE, error: String) {
        view.hideAnim()
        view.hideLoading()

        when (type) {
            REQUEST_API_TYPE.TYPE_API_SEND_LOG,
            REQUEST_API_TYPE.TYPE_API_MODIFY_DEVICE,
            REQUEST_API_TYPE.TYPE_API_LOGOUT,
            REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY,
            REQUEST_API_TYPE.TYPE_API_WITHDRAWAL -> {

                // For "1040", stored data is cleared at once. The drawer refresh and group-list
                // reload run only when the dialog's listener fires.
                if ("1040" == error) {
                    DataBaseModel.getInstance(mContext).removeAll()
                    view.showErrorMessage(error,
                        DialogInterface.OnClickListener { dialog, which ->
                            view.refreshDrawer()
                            getDoorGroupList()
                        })
                } else
                    view.showErrorMessage(error)
            }
            REQUEST_API_TYPE.TYPE_API_DOORLIST, REQUEST_API_TYPE.TYPE_API_DOORGROUPLIST -> {
                // Also stops the list's refresh indicator, which only the two list requests can
                // have started.
                view.hideRefreshing()

                if ("1040" == error) {
                    DataBaseModel.getInstance(mContext).removeAll()
                    view.showErrorMessage(error,
                        DialogInterface.OnClickListener { dialog, which ->
                            view.refreshDrawer()
                            getDoorGroupList()
                        })
                } else
                    view.showErrorMessage(error)
            }
        }
    }
}
