/*
 * Holds app-wide state for a Bluetooth LE terminal app in the companion object: the application
 * context, a shared BLEConnectManager, the currently selected device with its info, config packets
 * and counts, and an adjustable clock. onCreate fills the context and the manager. Every helper
 * here that touches mContext needs onCreate to have finished first. The clock stores only an
 * offset from the phone's time, so the time setters and getters must share the same sdf pattern to
 * stay consistent. Helpers also check Bluetooth readiness and find the running
 * ShakeBackgroundService.
 */
package kr.co.obriria.smartashley.common

import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.pelsato.virditechblemanager.BLEConnectManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.data.IKeyInfo
import kr.co.obriria.smartashley.service.ShakeBackgroundService
import kr.co.obriria.smartashley.structure.TerminalConfig2Packet
import kr.co.obriria.smartashley.structure.TerminalConfigPacket
import kr.co.obriria.smartashley.structure.TerminalInfoPacket

class BaseApplication : Application() {
    companion object {

        /**
         * Assigned in onCreate. Reading it before then throws
         * UninitializedPropertyAccessException, which is also what happens if onCreate returned
         * early on missing splits.
         */
        lateinit var mContext: Context // 전역

        lateinit var mBLEConnectManager: BLEConnectManager

        private val TAG = BaseApplication::class.java.simpleName

        /**
         * These start at -1, or null, "-1" and false further down, until other code stores the
         * values of the current device.
         */
        var CURRENT_MODE: Int = -1
        var CURRENT_AUTH: Int = -1
        var CURRENT_TYPE: Int = -1

        var CURRENT_DEVICE: IKeyInfo? = null
        var CURRENT_TERMINALINFOPACKET: TerminalInfoPacket? = null
        var CURRENT_TERMINALCONFIGPACKET: TerminalConfigPacket? = null
        var CURRENT_TERMINALCONFIG2PACKET: TerminalConfig2Packet? = null
        var CURRENT_REGISTEREDMASTERCOUNT: Int = -1
        var CURRENT_REGISTEREDUSERCOUNT: Int = -1
        var CURRENT_REGISTEREDDKEY: Int = -1
        var CURRENT_TOTALDKEY: Int = -1
        var CURRENT_REGISTEREDUSERCARD: Int = -1
        var CURRENT_TOTALUSERCARD: Int = -1
        var CURRENT_REGISTEREDMASTERCARD: Int = -1
        var CURRENT_TOTALMASTERCARD: Int = -1

        var CURRENT_REGISTEREDUSERFINGER: Int = -1
        var CURRENT_REGISTEREDMASTERFINGER: Int = -1

        var CURRENT_LFD_LEVEL: Int = -1
        var CURRENT_FINGER_VERSION: String = "-1"
        var CURRENT_USERAUTH: Boolean = false
        var CURRENT_USERPWAUTH: Boolean = false

        /**
         * Checks three things in order and shows a toast on the first that fails: the LE feature,
         * an adapter, and the adapter being enabled. It returns true only when all three pass.
         */
        fun checkBluetooth(): Boolean { //블루투스 기능 체크
            // Check for BLE support
            if (!mContext.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(mContext,
                    mContext.resources.getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT).show()
                return false
            }

            // Check for Bluetooth support and enable it if disabled
            val bluetoothManager =
                mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter == null) {
                Toast.makeText(mContext,
                    mContext.resources.getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT).show()
                return false
            }
            if (!bluetoothAdapter.isEnabled) {
                // The request is started from the application context rather than an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required. The method still returns false, so callers
                // must check again once the user has responded.
                val intent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
                Toast.makeText(mContext,
                    mContext.resources.getString(R.string.bleOff),
                    Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }

        /**
         * Milliseconds to add to the phone clock. It starts at 0, so both time getters return the
         * plain phone time until a setter runs.
         */
        private var CURRENT_TIME_OFFSET = 0L
        var time: String
            get() {
                val now: Calendar = Calendar.getInstance()

                // Formats the shifted instant with sdf, so sub-second precision is dropped from
                // the result.
                return BaseApplication.sdf.format(now.timeInMillis + CURRENT_TIME_OFFSET)


            }
            set(value) {
                try {
                    // 휴대폰의 시간값
                    val inputCal: Calendar = Calendar.getInstance()
                    // If the text does not match the sdf pattern, parsing throws. The exception is
                    // caught below and the previous offset stays unchanged.
                    val inputDate: Date = BaseApplication.sdf.parse(value)
                    inputCal.time = inputDate
                    val now: Calendar = Calendar.getInstance()
                    val nowMillis = now.timeInMillis

                    // 입력 time 과 휴대폰의 시간 차이값
                    CURRENT_TIME_OFFSET = (inputCal.timeInMillis) - nowMillis
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        /**
         * Reads return the phone clock plus CURRENT_TIME_OFFSET; assigning a time sets that offset,
         * as the time setter does.
         */
        var timeMilli: Long
            set(value) {
                // Uses the same offset rule as time but takes epoch milliseconds directly, so no
                // parsing is needed and there is no failure path.
                CURRENT_TIME_OFFSET = value - Calendar.getInstance().timeInMillis
            }
            get() {
                val now: Calendar = Calendar.getInstance()

                return now.timeInMillis.plus(CURRENT_TIME_OFFSET)


            }

        /**
         * This pattern is used both to parse input in the time setter and to format output in the
         * time getter, so changing it affects both directions.
         */
        var sdf: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")

        /**
         * Scans every running service the ActivityManager reports. It returns true on the first
         * entry whose class name equals ShakeBackgroundService and whose package is this app's
         * own.
         */
        fun isShakeServiceRunning(): Boolean {
            var isRunning: Boolean = false
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)
            for (i in services.indices) {
                if (ShakeBackgroundService::class.qualifiedName == services.get(
                        i).service.className) {
                    if (mContext.packageName == services.get(i).service.packageName) {
                        isRunning = true
                        break
                    }
                }
            }
            return isRunning
        }

        /**
         * Uses the same matching rule as isShakeServiceRunning. It returns an explicit Intent
         * aimed at the running service's ComponentName, which a caller can pass to stopService, or
         * null if no match is found.
         */
        fun getShakeService(): Intent? {
            var result: Intent? = null
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)
            for (i in services.indices) {
                if (ShakeBackgroundService::class.qualifiedName == services.get(
                        i).service.className) {
                    if (mContext.packageName == services.get(i).service.packageName) {
                        result = Intent()
                        result.component = services.get(i).service
                        Log.e(TAG, "stopService(${services.get(i).service.className})")
                        break
                    }
                }
            }
            return result
        }
    }


    /**
     * Plain integer codes for device type, mode and auth. They are kept apart from the CURRENT_*
     * fields, which start at -1.
     */
    object DEVICE_TYPE {
        const val TYPE_KEYPAD = 0
        const val TYPE_FINGERPRINT = 1
        const val TYPE_DUMMY = 9
    }

    object DEVICE_MODE {
        const val MODE_USER = 1
        const val MODE_MASTER = 2
        const val MODE_MANAGEMENT = 3
    }

    object USER_AUTH {
        const val AUTH_USER = 1
        const val AUTH_MASTER = 2
    }

    override fun onCreate() {
        super.onCreate()

        val missingSplitsManager = MissingSplitsManagerFactory.create(this)
        // If required splits are missing, the app is disabled and onCreate returns before mContext
        // and mBLEConnectManager are assigned.
        val hasMissingSplits = missingSplitsManager.disableAppIfMissingRequiredSplits()
        if (hasMissingSplits) {
            return
        }
        mContext = this

        mBLEConnectManager = BLEConnectManager(mContext, BLEConnectManager.HeaderType.TYPE_16BYTE_HEADER)
        // The header type is given to the constructor and then set again through setHeaderType,
        // with the same value in both places.
        mBLEConnectManager.setHeaderType(BLEConnectManager.HeaderType.TYPE_16BYTE_HEADER)
    }
}
