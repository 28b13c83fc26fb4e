/*
 * Runs one shake-triggered door opening as a chain of asynchronous steps: scan for a lock,
 * optionally download a mobile key, connect, exchange random bytes, send an encrypted open
 * command, then disconnect and report. open() starts the chain. Each step runs on a new thread,
 * and its result returns through onComplete or onResponse, which starts the next step. onError,
 * onErrorResponse and onDeviceDisconnected end the chain. The processing flag makes open() refuse
 * a second run until an ending path clears it, while bleDevice, ikey, isDkey and mobileRandomKey
 * carry state between the callbacks.
 */
package kr.co.obriria.smartashley.service

import android.content.Context
import android.util.Base64

import com.pelsato.virditechblemanager.packet.HeaderPacket16

import java.security.SecureRandom

import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_BLE_TYPE
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Encryption
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.reference.ble.BLEDevice

import org.json.JSONObject

class ShakeBackgroundPresenter(internal var mContext: Context, private val service: BackgroundService) :
        APIModel.ApiConstract, BLEModel.BleConstract {
    private var apiModel: APIModel = APIModel(mContext, this)
    private var bleModel: BLEModel = BLEModel.getInstance(mContext, this)
    private var encryption: Encryption = Encryption()

    /**
     * True means the open uses the direct key from DataBaseModel instead of a downloaded key. It
     * is set from the login state in open() and forced to true when the download gives no usable
     * key.
     */
    private var isDkey = false
    private var processing = false
    private var serverSign: String? = null
    /**
     * Base64 mobile key from the download response, decoded in the exchange-key step when isDkey
     * is false.
     */
    private var ikey: String? = null

    private var bleDevice: BLEDevice? = null
    /**
     * Must be set by exchangeKey before the exchange-key response arrives, because that step reads
     * byte 0 of it.
     */
    private lateinit var mobileRandomKey: ByteArray

    /**
     * Registers this presenter with the shared BLEModel as its background callback, besides
     * passing it to getInstance.
     */
    init{
        bleModel.saveBackgroundCallback(this)
    }

    fun isBackground() = bleModel.isBackground()

    private fun findDevice(){
        Thread(Runnable {
            // devices named "YL" followed by six word characters
            bleModel.startScan(REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE, "^YL\\w{6}\$", null)
            // Set on the scan thread right after startScan; the value is in milliseconds.
            bleModel.setScanTimeout(3000)
        }).start()
    }

    private fun connectDevice(mac: String?){
        Thread(Runnable {
            // A null address, for example after a scan that returned no device, is passed on as an
            // empty string.
            bleModel.connectDevice(REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE, mac ?: "")
        }).start()
    }

    fun exchangeKey(): ByteArray{
        // Holds a single random byte; exchangeKey keeps it for the later hash step and returns the
        // same array.
        mobileRandomKey = ByteArray(1)

        val random = SecureRandom()
        random.nextBytes(mobileRandomKey)

        // The thread sends a copy, so reassigning mobileRandomKey afterwards does not change the
        // byte that was sent.
        val tempKey : ByteArray = mobileRandomKey.clone()
        Thread(Runnable {
            bleModel.exchangeKey(REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY, tempKey[0])
        }).start()

        return mobileRandomKey
    }

    private fun openDoor(isDkey: Boolean, mobilekey: ByteArray){
        Thread(Runnable {
            bleModel.openDoor(REQUEST_BLE_TYPE.TYPE_BLE_OPEN, isDkey, mobilekey)
        }).start()
    }

    fun disconnectDevice(){
        Thread(Runnable {
            bleModel.disconnectDevice(REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
        }).start()
    }

    private fun downloadMobileKey(bleName: String?){
        Thread(Runnable {
            apiModel.downloadMobileKey(REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY, bleName)
        }).start()
    }

    private fun sendLog(){
        Thread(Runnable {
            apiModel.sendLog(REQUEST_API_TYPE.TYPE_API_SEND_LOG, DataBaseModel.getDBInstance(mContext).allLogs)
        }).start()
    }

    /**
     * Returns false while a run is in progress. A user who is not logged in skips the download and
     * goes straight to the direct key.
     */
    fun open(): Boolean{
        if(!processing){
            processing = true
            Trace.e("processing = true")
            isDkey = !DataBaseModel.getInstance(mContext).isLogin()
            findDevice()
            return true
        }else{
            return false
        }
    }

    /**
     * Clears processing before reporting, so every code passed to the service also ends the run.
     */
    private fun showErrorMessage(error: String){
        processing = false
        Trace.e("processing = false")
        service.showErrorMessage(error)
    }

    override fun onResponse(type: REQUEST_API_TYPE, response: Any?) {
        // A response that is not a String throws here, before the when.
        response as String?
        when(type){
            REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY -> {
                try{
                    // A null response makes !! throw inside the try, so it falls back to the
                    // direct key like malformed JSON does.
                    val reader = JSONObject(response!!)
                    val key = reader.optString("mobilekey", "")
                    val sign = reader.optString("sign", "")
                    // Both fields must be non-empty; if either is missing, the run still connects
                    // but switches to the direct key.
                    if(key.isNotEmpty() && sign.isNotEmpty()){
                        ikey = key
                        serverSign = sign
                        connectDevice(bleDevice?.mac)
                    }else{
                        isDkey = true
                        connectDevice(bleDevice?.mac)
                    }
                }catch (e: Exception){
                    isDkey = true
                    connectDevice(bleDevice?.mac)
                }
            }

            REQUEST_API_TYPE.TYPE_API_SEND_LOG -> {
                // Stored logs are deleted only after a successful upload.
                DataBaseModel.getDBInstance(mContext).removeAllLog()
            }
            else -> {}
        }
    }

    override fun onErrorResponse(type: REQUEST_API_TYPE, error: String) {
        when(type){

            // A failed log upload comes after the door has opened: the logs stay for the next one.
            REQUEST_API_TYPE.TYPE_API_LOGOUT,
            REQUEST_API_TYPE.TYPE_API_DOWNLOAD_MOBILEKEY -> {
                // "404" falls back to the direct key and continues. "1040" wipes all stored data
                // before reporting, and any other code only reports and ends the run.
                when(error){
                    "404" -> {
                        isDkey = true
                        connectDevice(bleDevice?.mac)
                    }
                    "1040" -> {
                        DataBaseModel.getInstance(mContext).removeAll()
                        showErrorMessage(error)
                    }
                    else -> {
                        showErrorMessage(error)
                    }
                }
            }
            else -> {}
        }
    }

    override fun onComplete(type: REQUEST_BLE_TYPE, obj: Any?) {
        when(type){
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                // After a scan, the next step depends on isDkey: connect at once, or first
                // download a key for the found device name.
                bleDevice = obj as BLEDevice?
                if(isDkey){
                    connectDevice(bleDevice?.mac)
                }else{
                    downloadMobileKey(bleDevice?.bleName)
                }
            }

            REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> {
                // A successful connection leads straight into the key exchange.
                mobileRandomKey = exchangeKey()
            }

            REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY -> {
                // The device's random byte is taken from param3[0] of the response packet and
                // hashed together with the mobile byte. The AES step then combines that hash with
                // the chosen key to build the open payload.
                val deviceRandomKey = HeaderPacket16(obj as ByteArray).param3[0]
                val sha1 = encryption.makeSHA1(mobileRandomKey[0], deviceRandomKey)
                if(isDkey){
                    val directKey = DataBaseModel.getInstance(mContext).getDirectKey()
                    openDoor(true, encryption.makeAES256(sha1, directKey))
                }else{
                    val mobileKey: ByteArray = Base64.decode(ikey, Base64.DEFAULT)
                    openDoor(false, encryption.makeAES256(sha1, mobileKey))
                }
            }

            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                disconnectDevice()
                // A log entry and upload happen only on the downloaded-key path.
                if(!isDkey){
                    val bleName = bleDevice?.bleName ?: ""
                    Utils.makeLog(mContext, bleName, "00")
                    sendLog()
                }
                // "00" reaches the service after the open completes, which also clears processing.
                showErrorMessage("00")
            }
            else -> {}
        }
    }

    override fun onError(type: REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        when(type){
            // A failed scan ends the run without reporting anything to the service.
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                processing = false
                Trace.e("processing = false")
                disconnectDevice()
            }
            REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE,
            REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY,
            REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG -> {
                processing = false
                Trace.e("processing = false")
                disconnectDevice()
            }
            // The failed open's errorCode is logged on the downloaded-key path and also reported
            // to the service.
            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                if(!isDkey){
                    val bleName = bleDevice?.bleName ?: ""
                    Utils.makeLog(mContext, bleName, errorCode)
                    sendLog()
                }
                showErrorMessage(errorCode)
                disconnectDevice()
            }
            else -> {}
        }
    }

    /**
     * Any disconnect clears processing. Only a disconnect during open or terminal config reports
     * "999", and every branch ends with a disconnect request.
     */
    override fun onDeviceDisconnected(type: REQUEST_BLE_TYPE) {
        processing = false
        Trace.e("processing = false")
        when(type){
            REQUEST_BLE_TYPE.TYPE_BLE_SCAN_DEVICE -> {
                processing = false
                Trace.e("processing = false")
            }
            REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE -> {
                processing = false
                Trace.e("processing = false")
            }
            REQUEST_BLE_TYPE.TYPE_BLE_GET_TERMINAL_CONFIG,
            REQUEST_BLE_TYPE.TYPE_BLE_OPEN -> {
                showErrorMessage("999")
            }
            else -> {}
        }
        disconnectDevice()
    }

    companion object {
        private val TAG = ShakeBackgroundPresenter::class.simpleName
        fun getTAG(): String? {
            return TAG
        }
    }

    /**
     * Implemented by the caller to receive the final code of each run.
     */
    interface BackgroundService{
        fun showErrorMessage(errorCode: String)
    }
}
