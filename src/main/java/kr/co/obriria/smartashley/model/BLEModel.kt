/*
 * Wraps Android Bluetooth LE scanning and a shared connection manager into one process-wide model
 * that finds a terminal by name, connects to it, sends protocol commands and routes every outcome
 * to a single listener. A scan matches each advertised name exactly or against an upper-cased
 * regex and reports the first hit as a BLEDevice; on Lollipop and later it also filters
 * advertisers by service UUID. Separate Handler timers turn a silent scan or connect into an
 * error. Each command method records its request type in CURRENT_TYPE, builds packets through
 * BLEProtocol and hands them to BaseApplication.mBLEConnectManager; the reply returns through
 * VirdiBLeListener.onResponse, is re-posted to mHandler, and is reported under whatever type was
 * recorded last. The listener fields bleCallback and backgroundCallback live in the companion, so
 * they are shared by all callers and swapped by getInstance and the callback setters.
 */
package kr.co.obriria.smartashley.model

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelUuid

import com.pelsato.virditechblemanager.VirdiBLeBuffer
import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.VirdiBLeListener
import com.pelsato.virditechblemanager.VirdiGattAttributes
import com.pelsato.virditechblemanager.packet.HeaderPacket16

import java.util.regex.Pattern

import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.reference.ble.BLEDevice
import kr.co.obriria.smartashley.reference.ble.BLEProtocol
import kr.co.obriria.smartashley.structure.RTCConfigPacket
import kr.co.obriria.smartashley.structure.TerminalConfigPacket

/**
 * The constructor is private, so the one instance comes from getInstance. Only the context passed
 * on that first call is used, and only to look up the BluetoothManager.
 */
class BLEModel private constructor(context: Context, callback: BleConstract) {
    private val mBluetoothManager: BluetoothManager
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Raised while one scan result is being checked, or while a match waits for its main-thread
     * delivery; while it is true, further scan results are dropped. It is reset on a mismatch,
     * after delivery, at each scan start and by disconnectedTerminal.
     */
    internal var matching: Boolean = false
    /**
     * Used when deviceName is null or empty. It must match the whole upper-cased advertised name,
     * so lower-case literal letters in it cannot match.
     */
    private var regex: String? = null
    private var password: String? = null
    /**
     * When non-null and non-empty it takes precedence over regex, and the advertised name must
     * equal it exactly, case included.
     */
    private var deviceName: String? = null
    /**
     * Request type attached to every callback. Each public command overwrites it, so a reply or
     * timeout is reported under the most recent request. Reading it before any request has set it
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var CURRENT_TYPE: BaseValue.REQUEST_BLE_TYPE
    /**
     * True from onDeviceConnected until disconnectedTerminal runs; only this class can change it.
     */
    var isConnectedDevice: Boolean = false
        private set
    private var auth: Int = 0

    /**
     * Used only below Lollipop and created by initScanCallbackSupport.
     */
    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null

    /**
     * Used on Lollipop and later and created by initCallbackLollipop.
     */
    private var scanCallback: ScanCallback? = null

    /**
     * All three handlers are created in init on the constructing thread, so their delayed
     * runnables run on that thread's looper.
     */
    private var mConnectTimeoutHandler: Handler?
    private var mScanTimeoutHandler: Handler?
    private var mDisconnectTimeoutHandler: Handler?

    private val mScanTimoutRunnable = object : Runnable {
        override fun run() {
            // Fires when the delay from setScanTimeout passes with no match. It stops the scan
            // through the same API branch that started it, then reports "3010". matching is left
            // as is, and the next scan start clears it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            } else {
                if (mBluetoothAdapter != null)
                    if (mBluetoothAdapter!!.bluetoothLeScanner != null)
                        mBluetoothAdapter!!.bluetoothLeScanner.stopScan(scanCallback)
            }

            bleCallback?.onError(CURRENT_TYPE, "3010", null)
        }
    }

    private val mConnectTimoutRunnable = object : Runnable {
        // Fires CONNECT_PERIOD ms (30 s) after connectDevice unless onDeviceConnected,
        // onDeviceDisconnected or disconnectDevice removes it first. It only reports "999" and
        // does not close the link.
        override fun run() {
            bleCallback?.onError(CURRENT_TYPE, "999", null)
        }
    }

    private val mDisconnectTimoutRunnable = object : Runnable {
        // Fires DISCONNECT_PERIOD ms (3 s) after a disconnect request the manager accepted. It
        // clears local state even if onDeviceDisconnected never arrives, and no listener is
        // notified in that case.
        override fun run() {
            disconnectedTerminal()
        }
    }

    /**
     * Assigned in initUnionBLeConnectManager, which init calls, so it is set before any public
     * method can run.
     */
    private lateinit var mVirdiBLeListener: VirdiBLeListener

    /**
     * Replaces the shared listener for all later events; getInstance does the same on every call.
     */
    fun setCallback(callback: BleConstract) {
        bleCallback = callback
    }

    /**
     * Only stores the listener; it becomes active when setBackgroundCallback is called.
     */
    fun saveBackgroundCallback(callback: BleConstract) {
        backgroundCallback = callback
    }

    /**
     * Restores the stored background listener. If none was saved, the current listener stays in
     * place.
     */
    fun setBackgroundCallback() {
        if (backgroundCallback != null) {
            bleCallback = backgroundCallback
        }
    }

    /**
     * Compares by identity, so it is true only while the exact saved object is active. It is also
     * true when both are null.
     */
    fun isBackground(): Boolean {
        return bleCallback === backgroundCallback
    }

    /**
     * Bluetooth 스캔 시작/종료
     */
    internal fun scanLeDevice(enable: Boolean) {
        // Stopping first cancels any pending scan timeout, then stops the scan through the API
        // branch used to start it. Starting does not arm a timeout; setScanTimeout does that
        // separately.
        if (!enable) {
            /**
             * 스캔 종료
             */
            if (mScanTimeoutHandler != null && mScanTimeoutHandler != null) {
                mScanTimeoutHandler!!.removeCallbacks(mScanTimoutRunnable)
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            } else {
                if (mBluetoothAdapter != null)
                    if (mBluetoothAdapter!!.bluetoothLeScanner != null)
                        mBluetoothAdapter!!.bluetoothLeScanner.stopScan(scanCallback)

            }
        } else {
            /**
             * 스캔 시작
             */
            matching = false
            // Below Lollipop the scan has no filter, so every advertiser reaches onLeScan and is
            // filtered only by name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter!!.startLeScan(mLeScanCallback)
            } else {
                // On Lollipop and later only advertisers of VirdiGattAttributes.RX_SERVICE_UUID
                // are reported, and low-latency mode scans most often.
                val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(VirdiGattAttributes.RX_SERVICE_UUID)).build()
                val filters = ArrayList<ScanFilter>()
                filters.add(filter)

                val settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build()

                // bluetoothLeScanner can be null, for example while Bluetooth is off. The scan
                // then does not start, and only the timeout, if armed, reports anything.
                if (mBluetoothAdapter != null)
                    if (mBluetoothAdapter!!.bluetoothLeScanner != null)
                        mBluetoothAdapter!!.bluetoothLeScanner.startScan(filters, settings, scanCallback)
            }
        }
    }

    /**
     * Bluetooth 스캔 콜백함수 초기화
     */
    private fun initScanCallback() {
        // Only the callback for the running API level is created; the other stays null, in line
        // with the branches in scanLeDevice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initCallbackLollipop()
        } else {
            initScanCallbackSupport()
        }
    }

    /**
     * Lollipop 미만 scan callback
     */
    private fun initScanCallbackSupport() {
        mLeScanCallback = object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
                Trace.d("onLeScan")
                // Prefers the system-cached device name and falls back to the name parsed from the
                // raw advertisement. An advertiser with neither is skipped before matching is
                // touched.
                val name = device.name ?: VirdiBLeDataUtil.parseAdertisedData(scanRecord).name ?: return

                // The flag is raised before comparing, so a second result that arrives during the
                // check, or before the posted delivery runs, is dropped.
                if (!matching) {
                    matching = true

                    // An exact name match applies when deviceName is set. For example, deviceName
                    // "YD123456" accepts only that exact string and rejects a device named
                    // "yd123456".
                    if (deviceName != null && "" != deviceName) {
                        if (deviceName == name) {
                            // Scanning stops before delivery so no more results arrive; this also
                            // removes the pending scan timeout.
                            scanLeDevice(false)

                            val bleDevice = BLEDevice()

                            bleDevice.mac = device.address
                            bleDevice.bleName = name

                            // Delivery is posted to the main looper so the listener runs on the
                            // main thread. matching stays true until then, which keeps later
                            // results out.
                            Handler(Looper.getMainLooper()).post {
                                if (mScanTimeoutHandler != null)
                                    mScanTimeoutHandler!!.removeCallbacks(mScanTimoutRunnable)

                                bleCallback?.onComplete(CURRENT_TYPE, bleDevice)
                                matching = false
                            }
                        } else {
                            // A different name only lowers the flag again, so the next result gets
                            // checked.
                            matching = false
                        }
                    } else {
                        // On the regex path the pattern must match the whole upper-cased name. For
                        // example, with REGEX_CONNECT, "yd12ab34" becomes "YD12AB34" and matches
                        // (YD plus six word characters), while "YD12345" has only five and fails.
                        val pattern = Pattern.compile(regex)
                        if (pattern.matcher(name.toUpperCase()).matches()) {
                            scanLeDevice(false)

                            val bleDevice = BLEDevice()

                            bleDevice.mac = device.address
                            bleDevice.bleName = name

                            Handler(Looper.getMainLooper()).post {
                                if (mScanTimeoutHandler != null)
                                    mScanTimeoutHandler!!.removeCallbacks(mScanTimoutRunnable)
                                bleCallback?.onComplete(CURRENT_TYPE, bleDevice)
                                matching = false
                            }
                        } else
                            matching = false
                    }
                }
            }
        }
    }

    /**
     * Lollipop scan callback
     */
    private fun initCallbackLollipop() {
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // Uses the same name order as the pre-Lollipop callback, reading the advertisement
                // through scanRecord, which may be null.
                val name = if (device.name != null) device.name else VirdiBLeDataUtil.parseAdertisedData(result.scanRecord?.bytes).name

                if (name == null)
                    return
                Trace.d("scanCallback : $name")

                // The matching rules are the same as in onLeScan: exact deviceName when it is set,
                // otherwise the upper-cased name against regex, one result at a time under the
                // matching flag.
                if (!matching) {
                    matching = true

                    if (deviceName != null && "" != deviceName) {
                        if (deviceName == name) {
                            scanLeDevice(false)

                            val bleDevice = BLEDevice()

                            // The matched device's address and name travel to onComplete inside a
                            // BLEDevice.
                            bleDevice.mac = result.device.address
                            bleDevice.bleName = name

                            Handler(Looper.getMainLooper()).post {
                                if (mScanTimeoutHandler != null)
                                    mScanTimeoutHandler!!.removeCallbacks(mScanTimoutRunnable)

                                bleCallback?.onComplete(CURRENT_TYPE, bleDevice)

                                matching = false
                            }
                        } else
                            matching = false
                    } else {
                        val pattern = Pattern.compile(regex)
                        if (pattern.matcher(name.toUpperCase()).matches()) {
                            scanLeDevice(false)

                            val bleDevice = BLEDevice()

                            bleDevice.mac = result.device.address
                            bleDevice.bleName = name

                            Handler(Looper.getMainLooper()).post {
                                if (mScanTimeoutHandler != null)
                                    mScanTimeoutHandler!!.removeCallbacks(mScanTimoutRunnable)

                                bleCallback?.onComplete(CURRENT_TYPE, bleDevice)

                                matching = false
                            }
                        } else {
                            matching = false
                        }
                    }
                }

                super.onScanResult(callbackType, result)
            }
        }
    }

    /**
     * VirdiBLEListener 초기화
     */
    private fun initUnionBLeConnectManager() {
        // Connection events and replies from the shared manager all arrive through this listener.
        // Each method logs, updates local state and forwards to bleCallback under CURRENT_TYPE.
        mVirdiBLeListener = object : VirdiBLeListener {
            override fun onDeviceConnected() {
                // Any exception from building the log text, including reading CURRENT_TYPE before
                // it was set, is caught and printed so the state update below still runs.
                try {
                    Trace.d("onDeviceConnected CURRENT TYPE = " + CURRENT_TYPE + "\tTO : " + bleCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Set before the connect timeout is removed and the listener is told, so
                // isConnectedDevice is already true inside onComplete.
                isConnectedDevice = true

                if (mConnectTimeoutHandler != null)
                    mConnectTimeoutHandler!!.removeCallbacks(mConnectTimoutRunnable)

                // A connect success is reported as onComplete with a null object, unlike scan
                // matches (BLEDevice) and replies (ByteArray).
                bleCallback?.onComplete(CURRENT_TYPE, null)
            }

            override fun onResponse(pData: ByteArray) {
                try {
                    Trace.d("onResponse CURRENT TYPE = " + CURRENT_TYPE + "\tTO : " + bleCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The reply is handed to mHandler as a Message, so header parsing and the listener
                // call run on mHandler's looper thread rather than on the thread that delivered
                // the data.
                val message = Message.obtain()
                message.obj = pData
                mHandler.sendMessage(message)
            }

            override fun onError(errorCode: Int) {
                try {
                    Trace.d("onError CURRENT TYPE = " + CURRENT_TYPE + "\tTO : " + bleCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The integer code becomes its decimal text, so listeners get the same String type
                // as header status codes; no data object is attached.
                bleCallback?.onError(CURRENT_TYPE, "" + errorCode, null)
            }

            override fun onDeviceDisconnected() {
                try {
                    Trace.d("onDeviceDisconnected CURRENT TYPE = " + CURRENT_TYPE + "\tTO : " + bleCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Both timers are removed first so neither can fire after the link is gone; then
                // the local flags are cleared and the listener is told.
                if (mConnectTimeoutHandler != null)
                    mConnectTimeoutHandler!!.removeCallbacks(mConnectTimoutRunnable)

                if (mDisconnectTimeoutHandler != null)
                    mDisconnectTimeoutHandler!!.removeCallbacks(mDisconnectTimoutRunnable)

                disconnectedTerminal()

                bleCallback?.onDeviceDisconnected(CURRENT_TYPE)
            }
        }
        // Registers the listener with the application-wide manager that every command below writes
        // through.
        BaseApplication.mBLEConnectManager.setVirdiBLeListener(mVirdiBLeListener)
    }

    /**
     * 단말과 연결이 끊어졌을 때 처리함수
     */
    private fun disconnectedTerminal() {
        // Clears only local flags; it neither talks to the manager nor notifies any listener.
        matching = false
        isConnectedDevice = false
    }

    /**
     * 스캔 요청
     *
     * @param type
     * @param regex
     * @param deviceName
     */
    fun startScan(type: BaseValue.REQUEST_BLE_TYPE, regex: String, deviceName: String?) {
        // Records the target and starts scanning; a caller that wants a time limit must also call
        // setScanTimeout. A null or empty deviceName selects regex matching.
        if (deviceName == null) {
            Trace.d("startScan\t" + regex + "\tFROM : " + bleCallback)
        } else {
            Trace.d("startScan\t" + deviceName + "\tFROM : " + bleCallback)
        }

        CURRENT_TYPE = type
        this.regex = regex
        this.deviceName = deviceName

        scanLeDevice(true)
    }

    /**
     * 스캔 종료 명령
     *
     * @param type
     */
    fun stopScan(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("stopScan\tFROM : " + bleCallback)

        // Stopping reports nothing to the listener, but CURRENT_TYPE is still overwritten.
        CURRENT_TYPE = type
        scanLeDevice(false)
    }

    /**
     * 스캔 타이머 시작
     *
     * @param timeout
     */
    fun setScanTimeout(timeout: Int) {
        // Schedules the scan timeout in milliseconds. Calling it twice before stopping posts the
        // runnable twice, and the single removeCallbacks in scanLeDevice removes both.
        if (mScanTimeoutHandler != null)
            mScanTimeoutHandler!!.postDelayed(mScanTimoutRunnable, timeout.toLong())
    }

    /**
     * 단말 접속 시작
     *
     * @param type
     * @param mac
     */
    fun connectDevice(type: BaseValue.REQUEST_BLE_TYPE, mac: String) {
        // The connect timeout is armed before connect is attempted; if connect returns false,
        // it is taken back and "999" is reported at once.
        Trace.d("connectDevice\tFROM : " + bleCallback)

        // The type set here labels both the later onDeviceConnected completion and either "999"
        // error.
        CURRENT_TYPE = type

        if (mConnectTimeoutHandler != null)
            mConnectTimeoutHandler!!.postDelayed(mConnectTimoutRunnable, CONNECT_PERIOD.toLong())

        if (!BaseApplication.mBLEConnectManager.connect(mac)) {
            mConnectTimeoutHandler?.removeCallbacks(mConnectTimoutRunnable)
            bleCallback?.onError(CURRENT_TYPE, "999", null)
        }
    }

    /**
     * 단말 연결 해제 시작
     */
    fun disconnectDevice(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("disconnectDevice\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // The connect timeout is removed first so a pending connect attempt cannot report "999"
        // after a deliberate disconnect.
        if (mConnectTimeoutHandler != null)
            mConnectTimeoutHandler!!.removeCallbacks(mConnectTimoutRunnable)

        // When the manager accepts the request, local state waits for onDeviceDisconnected or the
        // 3 s fallback. When it refuses, state is cleared at once and no listener is told.
        if (BaseApplication.mBLEConnectManager.disconnect()) {
            if (mDisconnectTimeoutHandler != null)
                mDisconnectTimeoutHandler!!.postDelayed(mDisconnectTimoutRunnable, DISCONNECT_PERIOD.toLong())
        } else {
            disconnectedTerminal()
        }
    }

    /**
     * 키 교환 명령
     * @param mobileRandomKey
     */
    fun exchangeKey(type: BaseValue.REQUEST_BLE_TYPE, mobileRandomKey: Byte) {
        Trace.d("exchangeKey\tFROM : " + bleCallback)

        // The command methods from here on share one pattern: store the type, build the packet
        // list, then send. Completion or failure arrives later through mHandler or onError,
        // labelled with the type stored here. None of them checks isConnectedDevice first.
        CURRENT_TYPE = type

        // BLEProtocol turns the command into a list of VirdiBLeBuffer packets, and the whole list
        // goes to sendData in one call.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getExchangeKeyProtocol(mobileRandomKey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    /**
     *
     * @param isDkey
     * @param mobileKey
     */
    fun openDoor(type: BaseValue.REQUEST_BLE_TYPE, isDkey: Boolean, mobileKey: ByteArray) {
        Trace.d("openDoor\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // mobileKey is passed on as is, with no length check here.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getOpenDoorProtocol(isDkey, mobileKey)

        printData(data)
        BaseApplication.mBLEConnectManager.sendData(data)
    }

    /**
     * @param type
     * @param password
     * @param auth
     */
    fun logOn(type: BaseValue.REQUEST_BLE_TYPE, password: String, auth: Int) {
        Trace.d("logOn\tFROM : " + bleCallback)

        // CURRENT_TYPE is a single field, so a caller should wait for this reply before sending
        // another command; otherwise the reply is reported under the later type.
        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getLogOnProtocol(password, auth)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollDKey(type: BaseValue.REQUEST_BLE_TYPE, dkey: ByteArray, id:Int) {
        Trace.d("enrollDKey\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // BLEProtocol takes id first and dkey second, the reverse of this method's parameter
        // order.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getRegisterDKeyProtocol(id, dkey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)

    }

    fun deleteDKey(type: BaseValue.REQUEST_BLE_TYPE, dkey: ByteArray, id: Int) {
        Trace.d("deleteDKey\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // As in enrollDKey, id comes before dkey in the BLEProtocol call.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteDKeyProtocol(id, dkey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllDKey(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllDKey\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllDKeyProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getTerminalConfig(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getTerminalConfig\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getTerminalSettingProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getTerminalConfig2(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getTerminalConfig2\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getTerminalSettingProtocol2()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setTerminalConfig(type: BaseValue.REQUEST_BLE_TYPE, mTerminalConfigPacket: TerminalConfigPacket) {
        Trace.d("setTerminalConfig\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetTerminalSettingProtocol(mTerminalConfigPacket)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getDKeyCount(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getDKeyCount\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDKeyCountProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun registerDevice(type: BaseValue.REQUEST_BLE_TYPE, terminalRegister: ByteArray) {
        Trace.d("registerDevice\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getRegisterDeviceProtocol(terminalRegister)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getTime(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getTime\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetTimeProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setTime(type: BaseValue.REQUEST_BLE_TYPE, mRTCConfigPacket: RTCConfigPacket) {
        Trace.d("setTime\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetTimeProtocol(mRTCConfigPacket)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }



    fun getLog(type: BaseValue.REQUEST_BLE_TYPE, isFirst: Boolean) {
        Trace.d("getLog\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // isFirst only selects which packet list BLEProtocol builds; each reply comes back on its
        // own through mHandler.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetLogProtocol(isFirst)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun receiveUser(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("receiveUser\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getReceiveUserProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun sendUser(type: BaseValue.REQUEST_BLE_TYPE, isLast:Boolean, userData: ByteArray) {
        Trace.d("sendUser\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSendUserProtocol(isLast, userData)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getUserPassword(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getUserPassword\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetUserPasswordProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setUserPassword(type: BaseValue.REQUEST_BLE_TYPE, password: ByteArray) {
        Trace.d("setUserPassword\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetUserPasswordProtocol(password)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getMasterPassword(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getMasterPassword\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetMasterPasswordProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setMasterPassword(type: BaseValue.REQUEST_BLE_TYPE, password: ByteArray) {
        Trace.d("setMasterPassword\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetMasterPasswordProtocol(password)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    /**
     * 단말을 초기화 시킨다.
     */
    fun initDevice(type: BaseValue.REQUEST_BLE_TYPE, initType: BLEProtocol.INIT_TYPE) {
        Trace.d("initDevice\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getInitDataProtocol(initType)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    /**
     * 터미널의 모드를 변경한다.
     */
    fun changeMode(type: BaseValue.REQUEST_BLE_TYPE, mode: BLEProtocol.OPERATION_MODE) {
        Trace.d("changeMode\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getChangeModeProtocol(mode)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getCount(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getMasterCardCount\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getCountProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getMasterCardCount(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getMasterCardCount\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getMasterCardCountProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getUserCardCount(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getUserCardCount\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getUserCardCountProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollMasterCard(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("enrollMasterCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getEnrollMasterCardProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollMasterFinger(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("enrollMasterFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getEnrollMasterFingerProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollUserFinger(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("enrollUserFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getEnrollUserFingerProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollUserCard(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("enrollUserCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getEnrollUserCardProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteMasterCard(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("deleteMasterCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteMasterCardProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteMasterFinger(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("deleteMasterFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteMasterFingerProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteUserFinger(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("deleteUserFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteUserFingerProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteUserCard(type: BaseValue.REQUEST_BLE_TYPE, id: Int) {
        Trace.d("deleteUserCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteUserCardProtocol(id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllMasterCard(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllMasterCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllMasterCardProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllMasterFinger(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllMasterFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllMasterFingerProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllUserCard(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllUserCard\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllUserCardProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getUserAuth(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getUserAuth\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetUserAuthProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setUserAuth(type: BaseValue.REQUEST_BLE_TYPE, auth: Boolean) {
        Trace.d("setUserAuth\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetUserAuthProtocol(auth)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getFingerCount(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getFingerCount\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetFingerCountProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getFingerVersion(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getFingerVersion\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetFingerVersionProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getLFDLevel(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getLFDLevel\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetLfdLevelProtocol()


        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllUserFinger(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllUserFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllUserFingerProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteAllFinger(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("deleteAllFinger\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteAllFingerProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setLFDLevel(type: BaseValue.REQUEST_BLE_TYPE, level: Int) {
        // Unlike the other commands, the level is included in the log line; it reaches BLEProtocol
        // unchecked.
        Trace.d("setLFDLevel $level\tFROM : $bleCallback")

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetLFDLevelProtocol(level)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun getUserPWAuth(type: BaseValue.REQUEST_BLE_TYPE) {
        Trace.d("getUserPWAuth\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getGetUserPWAuthProtocol()

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun setUserPWAuth(type: BaseValue.REQUEST_BLE_TYPE, auth: Boolean) {
        Trace.d("setUserPWAuth\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getSetUserPWAuthProtocol(auth)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollDKeyForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean, dkey: ByteArray, id: Int) {
        Trace.d("enrollDKeyForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // isMaster comes first, then id before dkey, which again reverses this method's order of
        // dkey and id.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getRegisterDKeyForDummyProtocol(isMaster, id, dkey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollCardAndDKeyForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean, dkey: ByteArray, id: Int) {
        Trace.d("enrollCardAndDKeyForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // Same argument order as enrollDKeyForDummy: isMaster, id, then dkey.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getRegisterCardAndDKeyForDummyProtocol(isMaster, id, dkey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun enrollCardForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean, id: Int) {
        Trace.d("enrollCardForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getRegisterCardForDummyProtocol(isMaster, id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteDKeyForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean, dkey: ByteArray) {
        Trace.d("deleteDKeyForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        // This delete targets an entry by key, whereas deleteIDForDummy targets one by id.
        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteDKeyForDummyProtocol(isMaster, dkey)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteIDForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean, id: Int) {
        Trace.d("deleteIDForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteIDForDummyProtocol(isMaster, id)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    fun deleteCardForDummy(type: BaseValue.REQUEST_BLE_TYPE, isMaster: Boolean) {
        Trace.d("deleteCardForDummy\tFROM : " + bleCallback)

        CURRENT_TYPE = type

        val data: ArrayList<VirdiBLeBuffer> = BLEProtocol.getDeleteCardForDummyProtocol(isMaster)

        printData(data)

        BaseApplication.mBLEConnectManager.sendData(data)
    }

    /**
     * Bluetooth 명령 결과 처리 핸들러
     */
    internal var mHandler: Handler = object : Handler() {
        // Created while the instance is constructed, so it uses the constructing thread's looper;
        // replies forwarded from onResponse are handled there.
        override fun handleMessage(msg: Message) {
            // obj must be a ByteArray; any other object would make this cast throw.
            val pData = msg.obj as ByteArray
            // The first HeaderPacket16.PACKET_SIZE bytes form the header, which supplies the
            // status code as a String.
            val headerData = VirdiBLeDataUtil.getbytes(pData, 0, HeaderPacket16.PACKET_SIZE)

            val headerPacket16 = HeaderPacket16(headerData)
            val errorCode = headerPacket16.errorCode

            printData(pData)

            // Status "00" counts as success, and the whole reply, header included, goes to
            // onComplete. Any other status goes to onError with both the code and the full reply.
            if ("00" == errorCode) {
                bleCallback?.onComplete(CURRENT_TYPE, pData)
            } else {
                bleCallback?.onError(CURRENT_TYPE, errorCode, pData)
            }
        }
    }

    init {
        // Only the adapter is kept. It is null on a device without Bluetooth, and every use above
        // checks for that.
        mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = mBluetoothManager.adapter

        // Handler() binds to the calling thread's looper, so the first getInstance call must come
        // from a thread with a looper, such as the main thread; otherwise construction throws.
        mScanTimeoutHandler = Handler()
        mConnectTimeoutHandler = Handler()
        mDisconnectTimeoutHandler = Handler()

        // The scan callbacks must exist before scanLeDevice hands them to the adapter.
        initScanCallback()

        // Registered last, so the listener is attached only after the handlers and scan callbacks
        // are ready.
        initUnionBLeConnectManager()
    }

    companion object {

        //접속 연결 대기 시간
        const val CONNECT_PERIOD = 30000

        //접속 해제 대기 시간
        const val DISCONNECT_PERIOD = 3000

        /**
         * Matches YD followed by exactly six word characters. For example, "YD0A1B2C" matches and
         * "YD0A1B2" fails.
         */
        const val REGEX_CONNECT = "^YD\\w{6}$"

        /**
         * Same shape with the prefix YL. For example, "YL0A1B2C" matches, while "YL0A1B2C3" has
         * seven trailing characters and fails.
         */
        const val REGEX_OPEN = "^YL\\w{6}$"

        @Volatile
        private var instance: BLEModel? = null

        /**
         * Shared across callers: getInstance, setCallback and setBackgroundCallback each overwrite
         * it, and every event goes to whichever listener was set last.
         */
        internal var bleCallback: BleConstract? = null

        /**
         * Saved by saveBackgroundCallback and kept until overwritten.
         */
        internal var backgroundCallback: BleConstract? = null

        /**
         * Returns the single shared model, with the given callback installed.
         */
        fun getInstance(context: Context, callback: BleConstract): BLEModel {
            // The callback is installed on every call, even when the instance already exists, so
            // the latest caller receives all later events.
            bleCallback = callback
            // Double-checked locking: the outer test avoids locking once the instance exists, and
            // the inner test stops two threads that both saw null from each building a model.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BLEModel(context, callback)
                    }
                }
            }
            return instance!!
        }
    }

    fun printData(data: ArrayList<VirdiBLeBuffer>) {
    }

    fun printData(array: ByteArray) {
    }

    /**
     * Outcomes by path: a scan match gives onComplete with a BLEDevice, a connect gives onComplete
     * with null, and a reply with status "00" gives onComplete with the ByteArray. Errors carry
     * "3010" for a scan timeout, "999" for a connect timeout or refusal, the listener's decimal
     * code, or the reply's header status together with the reply.
     */
    interface BleConstract {
        fun onComplete(type: BaseValue.REQUEST_BLE_TYPE, `object`: Any?)

        fun onError(type: BaseValue.REQUEST_BLE_TYPE, errorCode: String, `object`: Any?)

        /**
         * Called only after local state has been cleared, so isConnectedDevice is already false
         * here.
         */
        fun onDeviceDisconnected(type: BaseValue.REQUEST_BLE_TYPE)
    }
}
