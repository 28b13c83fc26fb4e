/*
 * Runs a login-and-registration flow against a BLE door terminal, sitting between a dialog View, a
 * BLEModel and an APIModel. Each terminal request is started on a new thread. Its result comes
 * back through onComplete, onError or onDeviceDisconnected, keyed by the request type, and
 * onComplete starts the next request, so one logon walks a fixed chain of reads that ends in
 * goNext. Terminal data read along the way is stored in BaseApplication's shared fields.
 * Registration goes to the server first, through registDevice and onResponse, then does a one-byte
 * key exchange with the terminal, and finally sends an AES-encrypted register packet.
 */
package kr.co.obriria.smartashley.main

import android.content.Context
import android.content.DialogInterface

import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16

import java.security.SecureRandom

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.reference.Encryption
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.reference.ble.BLEDevice
import kr.co.obriria.smartashley.structure.RTCConfigPacket
import kr.co.obriria.smartashley.structure.TerminalConfig2Packet
import kr.co.obriria.smartashley.structure.TerminalConfigPacket
import kr.co.obriria.smartashley.structure.TerminalInfoPacket
import kr.co.obriria.smartashley.structure.TerminalRegisterPacket

import org.json.JSONObject

/**
 * Implements both model callback contracts, so the request type carried by each callback is the
 * only thing that tells apart which step of the flow has finished.
 */
class LoginDialogPresenter(mContext: Context, view: View) : BLEModel.BleConstract, APIModel.ApiConstract {
    internal var mContext: Context = mContext
    internal var view: View = view
    /**
     * Built with this presenter as its callback; setCallback registers the presenter on the same
     * model again.
     */
    private var bleModel: BLEModel = BLEModel.Companion.getInstance(mContext, this)
    private var apiModel: APIModel = APIModel(mContext, this)
    private var encryption: Encryption = Encryption()

    /**
     * Stays -1 until the public connectDevice stores the caller's code. The LOGON result compares
     * it with LoginDialog.REQUESTCODE_REGIST_DEVICE to decide whether a master-mode terminal
     * reached with user-level auth must be refused.
     */
    private var REQUESTCODE: Int = -1

    //단말과 키 교환에 쓰는 모바일 랜덤키 1바이트
    lateinit var mobileRandomKey: ByteArray
    /**
     * Set together with tempAuth by the public connectDevice before either path runs, because
     * logonDevice reads both, including when it is reached later from the CONNECT result.
     */
    lateinit var tempPassword: String
    var tempAuth: Int = 0

    /**
     * Built in onResponse from the server's keys and read by the EXCHANGE_KEY result, so that
     * result is only valid after a successful server response.
     */
    lateinit var mTerminalRegisterPacket: TerminalRegisterPacket
    /**
     * These values are kept so that onErrorResponse can resend the same registration with force
     * set after the user confirms.
     */
    private var tempserial = ""
    private var tempmac = ""
    private var tempname = ""
    private var tempgroup = ""
    private var tempSubGroup = ""

    /**
     * Error dialogs receive codes as strings such as "102", "14" or "3010". Variants that take a
     * listener run the given action when the dialog button is pressed, which is how the flows
     * disconnect and close afterwards.
     */
    interface View {
        fun finish()
        fun goNext()
        fun onFoundDevice(bleDevice: BLEDevice)
        fun showLoading()
        fun hideLoading()
        fun showErrorMessage(errerCode: String)
        fun showErrorMessage(errerCode: String, listener: DialogInterface.OnClickListener?)
        fun showMessage(message: String)
        fun showMessage(message: String, listener: DialogInterface.OnClickListener?)
        fun showMessage(message: String, positiveBtn: String, posiListener: DialogInterface.OnClickListener?, negativeBtn: String, negaListener: DialogInterface.OnClickListener?)
    }

    fun setCallback() {
        bleModel.setCallback(this)
    }

    fun setBackgroundCallback() {
        bleModel.setBackgroundCallback()
    }

    /**
     * The name pattern is anchored at both ends and needs "YD" followed by exactly six word
     * characters, so "YD12AB34" matches and "YD12AB345" does not. Each match is reported through
     * onComplete as TYPE_BLE_SCAN_DEVICE.
     */
    fun findDevice() {
        Thread(Runnable {
            bleModel.startScan(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE, "^YD\\w{6}\$", null)
        }).start()
    }

    // Runs on the caller's thread, so a request started after it is not tagged CANCEL_SCAN.
    fun cancelFindDevice() {
        bleModel.stopScan(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CANCEL_SCAN)
    }

    /**
     * Shows loading before connecting. A successful connect comes back as TYPE_BLE_CONNECT_DEVICE,
     * and onComplete then logs on with the stored password and auth.
     */
    private fun connectDevice(mac: String) {
        view.showLoading()
        Thread(Runnable {
            bleModel.connectDevice(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE, mac)
        }).start()
    }

    fun disconnectDevice() {
        Thread(Runnable {
            bleModel.disconnectDevice(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
        }).start()
    }

    /**
     * The LOGON result both checks the terminal's mode and starts the chain of reads, so this is
     * the entry point of the whole read sequence.
     */
    private fun logonDevice() {
        Thread(Runnable {
            bleModel.logOn(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_LOGON, tempPassword, tempAuth)
        }).start()
    }

    fun getTerminalConfig() {
        Thread(Runnable {
            bleModel.getTerminalConfig(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG)
        }).start()
    }

    fun getTerminalConfig2() {
        Thread(Runnable {
            bleModel.getTerminalConfig2(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG2)
        }).start()
    }

    fun getTime() {
        Thread(Runnable {
            bleModel.getTime(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME)
        }).start()
    }

    fun getCount() {
        Thread(Runnable {
            bleModel.getCount(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_COUNT)
        }).start()
    }

    fun getMasterCardCount() {
        Thread(Runnable {
            bleModel.getMasterCardCount(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_MASTER_CARD_COUNT)
        }).start()
    }

    /**
     * Unlike its siblings this calls the model directly, so it runs on whichever thread delivered
     * the master-card-count result to onComplete.
     */
    fun getUserCardCount() {
        bleModel.getUserCardCount(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_CARD_COUNT)
    }

    fun getDkeyCount() {
        Thread(Runnable {
            bleModel.getDKeyCount(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_DKEY_COUNT)
        }).start()
    }

    fun getUserAuth() {
        Thread(Runnable {
            bleModel.getUserAuth(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_AUTH)
        }).start()
    }

    private fun getFingerCount() {
        Thread(Runnable {
            bleModel.getFingerCount(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_COUNT)
        }).start()
    }

    private fun getFingerVersion() {
        Thread(Runnable {
            bleModel.getFingerVersion(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_VERSION)
        }).start()
    }

    private fun getLFDLevel() {
        Thread(Runnable {
            bleModel.getLFDLevel(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LFD_LEVEL)
        }).start()
    }

    fun getUserPWAuth() {
        Thread(Runnable {
            bleModel.getUserPWAuth(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_PW_AUTH)
        }).start()
    }

    /**
     * The mac is used only when no device is connected yet. With an open connection it goes
     * straight to logon, reusing that connection. Both paths then meet at the LOGON result.
     */
    fun connectDevice(mac: String, password: String, auth: Int, requestCode: Int) {
        REQUESTCODE = requestCode
        tempPassword = password
        tempAuth = auth
        if (bleModel.isConnectedDevice) {
            logonDevice()
        } else {
            connectDevice(mac)
        }
    }

    /**
     * A fresh random byte is drawn for every exchange and kept in mobileRandomKey. The
     * EXCHANGE_KEY result must combine this same byte with the terminal's byte, so the field is
     * written before the request is sent.
     */
    private fun exchangeKey() {
        Thread(Runnable {
            mobileRandomKey = ByteArray(1)
            SecureRandom().nextBytes(mobileRandomKey)
            bleModel.exchangeKey(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY, mobileRandomKey[0])
        }).start()
    }

    /**
     * The packet bytes are encrypted with the key derived from the exchange. The terminal's reply
     * arrives as TYPE_BLE_REGISTER_DEVICE, which shows the success message.
     */
    private fun registerDevice(secretKey: ByteArray, mTerminalRegisterPacket: TerminalRegisterPacket) {
        Thread(Runnable {
            val encryptedKey = encryption.makeAES256(secretKey, mTerminalRegisterPacket.bytes)
            bleModel.registerDevice(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DEVICE, encryptedKey)
        }).start()
    }

    /**
     * Needs the terminal info packet stored by a previous logon, since serial and MAC are taken
     * from it. When none is stored, the method only shows loading and sends nothing.
     */
    fun registDevice(devicename: String, devicegroup: String, deviceSubgroup: String, force: Boolean) {
        Trace.d("registDevice")
        view.showLoading()
        if (BaseApplication.CURRENT_TERMINALINFOPACKET != null) {
            val terminalInfoPacket = BaseApplication.CURRENT_TERMINALINFOPACKET
            tempserial = terminalInfoPacket!!.getSerialNumber()
            tempmac = terminalInfoPacket.getMacAddress()
            tempname = devicename
            tempgroup = devicegroup
            tempSubGroup = deviceSubgroup
            Thread(Runnable{
                // force is sent as "Y" or "N". The first attempt passes false; onErrorResponse
                // resends with true after the user confirms on error "3000".
                if (force) apiModel.registDevice(BaseValue.REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE, tempserial, tempname, tempgroup, tempSubGroup, terminalInfoPacket.getMacAddress(), "Y")
                else apiModel.registDevice(BaseValue.REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE, tempserial, tempname, tempgroup, tempSubGroup, terminalInfoPacket.getMacAddress(), "N")
            }).start()
        }
    }

    /**
     * Chain of steps: LOGON leads to TERMINAL_CONFIG. For a DUMMY terminal that continues to
     * CONFIG2, COUNT, TIME and then USER_AUTH. Other types go to TIME, then MASTER_CARD_COUNT,
     * USER_CARD_COUNT, DKEY_COUNT and USER_AUTH. After USER_AUTH, KEYPAD and DUMMY terminals
     * finish, while FINGERPRINT goes on through FINGER_COUNT, LFD_LEVEL, FINGER_VERSION and
     * USER_PW_AUTH. Types without a branch are ignored.
     */
    override fun onComplete(type: BaseValue.REQUEST_BLE_TYPE, obj: Any?) {
        Trace.d("onComplete $type")
        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                // A null device is ignored, so the scan keeps reporting without updating the view.
                val device = obj as BLEDevice?
                if (device != null) view.onFoundDevice(device)
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> logonDevice()
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_LOGON -> {
                val temp = obj as ByteArray
                // Each reply starts with a HeaderPacket16 of PACKET_SIZE bytes; any extra payload
                // follows it, with its length given by extraDataLen.
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // This refusal returns before anything is stored, so the shared BaseApplication
                // fields keep whatever an earlier session left there.
                if (REQUESTCODE == LoginDialog.REQUESTCODE_REGIST_DEVICE && header.param2 == BaseApplication.DEVICE_MODE.MODE_MASTER && header.param3[0] == BaseApplication.USER_AUTH.AUTH_USER.toByte()) {
                    view.showErrorMessage("14", DialogInterface.OnClickListener { _, _ ->
                        disconnectDevice()
                        view.finish()
                    })
                    return
                }
                // param1 carries the terminal type, param2 the mode and the first byte of param3
                // the auth level. Later branches select their next step from CURRENT_TYPE.
                BaseApplication.CURRENT_TYPE = header.param1
                BaseApplication.CURRENT_AUTH = header.param3[0].toInt()
                BaseApplication.CURRENT_MODE = header.param2

                try {
                    // A payload that cannot be parsed is routed to onError with "102". Under LOGON
                    // that only shows the error and leaves the connection open.
                    val terminalInfoPacket = TerminalInfoPacket(VirdiBLeDataUtil.getbytes(temp, HeaderPacket16.PACKET_SIZE, header.extraDataLen))
                    BaseApplication.CURRENT_TERMINALINFOPACKET = terminalInfoPacket
                    getTerminalConfig()
                } catch (e:Exception) {
                    onError(type, "102", null)
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))

                try {
                    val terminalConfigPacket = TerminalConfigPacket(VirdiBLeDataUtil.getbytes(temp, HeaderPacket16.PACKET_SIZE, header.extraDataLen))
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET = terminalConfigPacket

                    // DUMMY terminals take a detour through CONFIG2 and GET_COUNT before reaching
                    // TIME.
                    if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) getTerminalConfig2()
                    else getTime()
                } catch (e:Exception) {
                    onError(type, "102", null)
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG2 -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))

                try {
                    val terminalConfigPacket2 = TerminalConfig2Packet(VirdiBLeDataUtil.getbytes(temp, HeaderPacket16.PACKET_SIZE, header.extraDataLen))
                    BaseApplication.CURRENT_TERMINALCONFIG2PACKET = terminalConfigPacket2

                    getCount()
                } catch (e:Exception) {
                    onError(type, "102", null)
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_COUNT -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // param1 holds the master count and param2 the user count.
                BaseApplication.CURRENT_REGISTEREDMASTERCOUNT = header.param1
                BaseApplication.CURRENT_REGISTEREDUSERCOUNT = header.param2
                getTime()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                try {
                    val rtcConfigPacket = RTCConfigPacket(VirdiBLeDataUtil.getbytes(temp, HeaderPacket16.PACKET_SIZE, header.extraDataLen))
                    BaseApplication.time = Utils.getTimeString(rtcConfigPacket)

                    // DUMMY terminals skip the card and DKEY counts, because their counts were
                    // already read through GET_COUNT.
                    if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) getUserAuth()
                    else getMasterCardCount()
                } catch (e: Exception) {
                    e.printStackTrace()
                    onError(type, "102", null)
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_MASTER_CARD_COUNT -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                BaseApplication.CURRENT_REGISTEREDMASTERCARD = header.param1
                BaseApplication.CURRENT_TOTALMASTERCARD = header.param2
                // From here each count reply keeps param1 as the registered number and param2 as
                // the total.
                getUserCardCount()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_CARD_COUNT -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                BaseApplication.CURRENT_REGISTEREDUSERCARD = header.param1
                BaseApplication.CURRENT_TOTALUSERCARD = header.param2
                getDkeyCount()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_DKEY_COUNT -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                BaseApplication.CURRENT_REGISTEREDDKEY = header.param1
                BaseApplication.CURRENT_TOTALDKEY = header.param2
                getUserAuth()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_AUTH -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // Only 2 and 3 change the flag. Any other value leaves the previous session's
                // setting in place.
                if (header.param1 == 2) BaseApplication.CURRENT_USERAUTH = true
                else if (header.param1 == 3) BaseApplication.CURRENT_USERAUTH = false
                // For a type other than these three, no further request is sent and loading stays
                // visible.
                if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_KEYPAD || BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) {
                    view.hideLoading()
                    view.goNext()
                } else if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_FINGERPRINT) getFingerCount()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_COUNT -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // The order here is the reverse of GET_COUNT: param2 is the master count and
                // param1 the user count.
                BaseApplication.CURRENT_REGISTEREDMASTERFINGER = header.param2
                BaseApplication.CURRENT_REGISTEREDUSERFINGER = header.param1

                getLFDLevel()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LFD_LEVEL -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                BaseApplication.CURRENT_LFD_LEVEL = header.param1

                getFingerVersion()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_VERSION -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // The minor part is zero-padded to two digits, so param1 1 with param2 5 gives
                // "1.05", and 1 with 12 gives "1.12".
                BaseApplication.CURRENT_FINGER_VERSION = if (header.param2 < 10) header.param1.toString() + ".0" + header.param2 else header.param1.toString() + "." + header.param2

                getUserPWAuth()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_PW_AUTH -> {
                val temp = obj as ByteArray
                val header = HeaderPacket16(VirdiBLeDataUtil.getbytes(temp, 0, HeaderPacket16.PACKET_SIZE))
                // Same 2 and 3 mapping as USER_AUTH; this is the last step of the fingerprint
                // chain.
                if (header.param1 == 2) BaseApplication.CURRENT_USERPWAUTH = true
                else if (header.param1 == 3) BaseApplication.CURRENT_USERPWAUTH = false

                view.hideLoading()
                view.goNext()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY -> {
                val temp = obj as ByteArray
                // This reply is parsed whole as the header without slicing, and only the first
                // byte of param3 is used as the terminal's random key.
                val header = HeaderPacket16(temp)
                val deviceRandomKey = header.param3[0]
                //서버에서 보내준 랜덤키와 클라이언트가 보내준 랜덤키로 Sha1 만든다.
                val secret_key = encryption.makeSHA1(mobileRandomKey[0], deviceRandomKey)
                // Uses the packet built in onResponse, so registration can only reach this point
                // through the server path.
                registerDevice(secret_key, mTerminalRegisterPacket)
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DEVICE -> {
                view.hideLoading()
                val msg = mContext.getString(R.string.msg_successRegisterDevice)
                // The terminal stays connected until the user confirms the success message;
                // confirming disconnects it and closes the view.
                view.showMessage(msg, DialogInterface.OnClickListener { _, _ ->
                    disconnectDevice()
                    view.finish()
                })
            }
        }
    }

    /**
     * Loading is hidden for every type. LOGON errors keep the connection open, except "14", which
     * disconnects after the message is confirmed. Every other listed type shows the code and
     * disconnects at once. A type not listed only hides loading.
     */
    override fun onError(type: BaseValue.REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_LOGON -> {
                when (errorCode) {
                    "14" -> {
                        // Code "14" is shown through a message string resource, not through
                        // showErrorMessage, so it uses the listener variant to close the dialog.
                        val msg = mContext.getString(R.string.errorcode1010)
                        view.showMessage(msg, DialogInterface.OnClickListener { _, _ ->
                            disconnectDevice()
                            view.finish()
                        })
                    }
                    "10" -> {
                        view.showErrorMessage(errorCode)
                    }
                    else -> {
                        view.showErrorMessage(errorCode)
                    }
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG2,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_MASTER_CARD_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_CARD_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_DKEY_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_AUTH,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DEVICE,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_VERSION,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_PW_AUTH,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LFD_LEVEL -> {
                view.showErrorMessage(errorCode)
                disconnectDevice()
            }
        }
    }

    /**
     * Whatever the type, the model is told to disconnect afterwards. This call runs directly on
     * the callback's thread, unlike disconnectDevice(), which starts its own thread.
     */
    override fun onDeviceDisconnected(type: BaseValue.REQUEST_BLE_TYPE) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> view.showErrorMessage("3010")
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> view.showErrorMessage("999")
            // These steps share a single message; types not in any branch show nothing before the
            // disconnect.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_COUNT,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_VERSION,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_PW_AUTH,
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LFD_LEVEL, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_LOGON -> {
                val msg = mContext.getString(R.string.disconnectDoor)
                view.showMessage(msg)
            }
        }
        bleModel.disconnectDevice(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
    }

    /**
     * The response is read as a JSON string. A null response makes the non-null assertion throw,
     * and the catch turns that into error "102".
     */
    override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
        val temp = response as String?
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE -> {
                try {
                    /* 도어락에도 등록 */
                    val contentObj = JSONObject(temp!!)

                    val cipherkey = contentObj.optString("cipherkey", "")
                    val blename = contentObj.optString("blename", "")
                    val signkey = contentObj.optString("signkey", "")

                    // All three keys must be non-empty; the first one missing stops the flow with
                    // "102" before any packet is built.
                    if (cipherkey.length <= 0) {
                        view.hideLoading()
                        view.showErrorMessage("102")
                        return
                    }
                    if (blename.length <= 0) {
                        view.hideLoading()
                        view.showErrorMessage("102")
                        return
                    }
                    if (signkey.length <= 0) {
                        view.hideLoading()
                        view.showErrorMessage("102")
                        return
                    }

                    mTerminalRegisterPacket = TerminalRegisterPacket()
                    mTerminalRegisterPacket.serverKey = cipherkey
                    // The first two characters of blename are dropped, so "YD12AB34" becomes
                    // "12AB34". A name shorter than two characters throws, which the catch reports
                    // as "102".
                    mTerminalRegisterPacket.name = blename.substring(2)
                    mTerminalRegisterPacket.signKey = signkey

                    // Key exchange starts only after the packet is complete, because its result
                    // reads mTerminalRegisterPacket at once.
                    exchangeKey()

                } catch (e: Exception) {
                    view.hideLoading()
                    view.showErrorMessage("102")
                }
            }
        }
    }

    /**
     * Only registration errors are handled. On "3000" the user is offered a confirm that calls
     * registDevice again with force true, using the stored name and group while the serial and MAC
     * are read again from the current terminal info. Cancel passes a null listener, so it only
     * closes the dialog.
     */
    override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE -> {
                if ("3000" == error) {
                    var msg = Utils.getErrorMsg(mContext, error)
                    view.showMessage(msg,
                            mContext.getString(R.string.confirm),
                            DialogInterface.OnClickListener { _, _ ->
                                registDevice(tempname, tempgroup, tempSubGroup, true)
                            },
                            mContext.getString(R.string.cancel),
                            null)
                } else {
                    view.showErrorMessage(error)
                }
            }
        }
    }
}
