package kr.co.obriria.smartashley.main

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelsato.virditechblemanager.packet.HeaderPacket16
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_BLE_TYPE
import kr.co.obriria.smartashley.login.LoginActivity
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Encryption
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.structure.TerminalInfoPacket
import kr.co.obriria.smartashley.structure.TerminalRegisterPacket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StandInLock
import java.time.Duration
import kotlin.math.abs

/**
 * Logs on to the lock as its master, exchanges a key and sends one request sealed with it, the way
 * the settings and log-on screens do; the screen's callback goes back to the background one after.
 */
internal fun sealed(lock: StandInLock, mac: String, request: (BLEModel, ByteArray, TerminalInfoPacket) -> Unit) {
    val replies = ArrayList<Any?>()
    val model = BLEModel.getInstance(TestSupport.app(), object : BLEModel.BleConstract {
        override fun onComplete(type: REQUEST_BLE_TYPE, obj: Any?) { replies.add(obj) }
        override fun onError(type: REQUEST_BLE_TYPE, errorCode: String, obj: Any?) { replies.add(errorCode) }
        override fun onDeviceDisconnected(type: REQUEST_BLE_TYPE) { replies.add(type) }
    })
    // The reply count is taken before sending, so only a new reply ends the wait. The reply can be
    // an error code or a disconnect type, so the casts below fail on any error.
    fun ask(send: () -> Unit): Any? {
        val count = replies.size
        send()
        TestSupport.idleUntil { replies.size > count }
        return replies.last()
    }
    ask { model.connectDevice(REQUEST_BLE_TYPE.TYPE_BLE_CONNECT_DEVICE, mac) }
    // Bytes 16 to 48 skip the 16-byte header and keep the 32 bytes of terminal info.
    val info = TerminalInfoPacket((ask { model.logOn(REQUEST_BLE_TYPE.TYPE_BLE_LOGON, lock.masterPassword, 2) } as ByteArray).copyOfRange(16, 48))
    val reply = ask { model.exchangeKey(REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY, 7) } as ByteArray
    // The 7 must match the one passed to exchangeKey, because both sides derive the secret from it
    // and the lock's param3[0].
    val secret = Encryption().makeSHA1(7, HeaderPacket16(reply).param3[0])
    assertTrue(ask { request(model, secret, info) } is ByteArray)
    ask { model.disconnectDevice(REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE) }
    // BLEModel.getInstance took this test callback, so it is handed back here for the screens that
    // run next.
    model.setBackgroundCallback()
}

internal fun enrolDirectKey(lock: StandInLock, mac: String) = sealed(lock, mac) { model, secret, _ ->
    model.enrollDKey(REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY, Encryption().makeAES256(secret, DataBaseModel.getInstance(TestSupport.app()).getDirectKey()), -1)
}

/** One call to the server through the app's APIModel; the body or the error code. */
internal fun call(request: (APIModel) -> Unit): String {
    val answers = ArrayList<String>()
    request(APIModel(TestSupport.app(), object : APIModel.ApiConstract {
        // A body that is not a String throws here.
        override fun onResponse(type: REQUEST_API_TYPE, response: Any?) { answers.add(response as String) }
        override fun onErrorResponse(type: REQUEST_API_TYPE, error: String) { answers.add(error) }
    }))
    TestSupport.idleUntil { answers.isNotEmpty() }
    // Only the first answer is kept.
    return answers[0]
}

/** Signs up and logs in on the login screen. */
internal fun logIn() {
    // The sign-up answer is ignored, so the account may already exist.
    call { it.signUp("ann@example.com", "pass1234", "Ann") }
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etEmail).setText("ann@example.com")
    login.findViewById<EditText>(R.id.etPassword).setText("pass1234")
    login.findViewById<View>(R.id.btnLogin).performClick()
    TestSupport.idleUntil { DataBaseModel.getInstance(TestSupport.app()).isLogin() }
}

/** Registers the lock to the server and gives the lock the registration, as the log-on dialog does; the serial. */
internal fun registerLock(lock: StandInLock, mac: String): String {
    var serial = ""
    sealed(lock, mac) { model, secret, info ->
        serial = info.getSerialNumber()
        val device = JSONObject(call { it.registDevice(REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE, serial, "Front door", "Home", "", info.getMacAddress(), "N") })
        val packet = TerminalRegisterPacket().apply {
            serverKey = device.getString("cipherkey")
            // substring(2) drops the "YL" prefix. The lock keeps only the 6 hex digits of its
            // name.
            name = device.getString("blename").substring(2)
            signKey = device.getString("signkey")
        }
        model.registerDevice(REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DEVICE, Encryption().makeAES256(secret, packet.bytes))
    }
    return serial
}

/** The server's log of the lock, sent there by the app. */
internal fun serverLog(serial: String) =
    JSONArray(call { it.getLogList(REQUEST_API_TYPE.TYPE_API_GET_LOGLIST, "20000101000000", "99991231235959", serial) })

/** Opening a door from the main screen, against the stand-in lock and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class OpenDoorJobsTest {

    private val app get() = TestSupport.app()

    @Before
    fun setUp() = TestSupport.reset()

    /** The next popup's message; the clock runs on by [step] while waiting. */
    private fun popup(step: Duration = Duration.ZERO): String {
        // The main-looper clock moves on by step on every poll, so scan timeouts can run out. With
        // ZERO, only queued work runs.
        TestSupport.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(step); ShadowAlertDialog.getLatestAlertDialog() != null }
        // The reset makes the next call wait for a new dialog instead of seeing this one again.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().also { ShadowAlertDialog.reset() }
    }

    /** The row at [at] of the door list, once it is laid out. */
    private fun row(list: RecyclerView, at: Int, id: Int): View {
        // This waits until the RecyclerView has laid out the row.
        TestSupport.idleUntil { list.findViewHolderForAdapterPosition(at) != null }
        return list.findViewHolderForAdapterPosition(at)!!.itemView.findViewById(id)
    }

    @Test
    fun directKeyOpensTheNearestLockAndSyncsItsClock() {
        val lock = StandInLock("YL12AB34", "00:11:22:33:44:55", StandInLock.TYPE_KEYPAD, "1234", "5678")
        lock.comeInRange()
        enrolDirectKey(lock, "00:11:22:33:44:55")
        lock.clock = System.currentTimeMillis() - 10 * 60_000
        // The D-key is random, not made from the phone id, and a log-out keeps it.
        val key = DataBaseModel.getInstance(app).getDirectKey()
        assertFalse(String(key).startsWith(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)))
        // removeAll is the log-out; the D-key must outlive it.
        DataBaseModel.getInstance(app).removeAll()
        assertArrayEquals(key, DataBaseModel.getInstance(app).getDirectKey())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnDirectKey).performClick()
        TestSupport.idleUntil { lock.advertise() }
        assertEquals(app.getString(R.string.errorcode00), popup())
        // The time is set after the open, so the open is the second-to-last log row.
        TestSupport.idleUntil { lock.log.last()[7].toInt() == StandInLock.EVENT_TIME_SET }
        assertEquals(StandInLock.EVENT_OPEN_DKEY, lock.log[lock.log.size - 2][7].toInt())
        assertTrue(abs(lock.clock - System.currentTimeMillis()) < 5000)

        // a lock that does not hold this phone's D-key refuses it, and the user sees why
        lock.leaveRange()
        val other = StandInLock("YL56CD78", "00:11:22:33:44:66", StandInLock.TYPE_KEYPAD, "1234", "5678")
        other.comeInRange()
        main.findViewById<View>(R.id.btnDirectKey).performClick()
        TestSupport.idleUntil { other.advertise() }
        assertEquals(Utils.getErrorMsg(app, "14"), popup())
        assertEquals("14", other.lastOpenResult)
        // The refused open never reached the first lock, which opened only once.
        assertEquals(1, lock.openCount)

        // a lock that cannot exchange a key says so, and the app lets it go
        other.refuse(0x06)
        main.findViewById<View>(R.id.btnDirectKey).performClick()
        TestSupport.idleUntil { other.advertise() }
        assertEquals(Utils.getErrorMsg(app, "13"), popup())
        TestSupport.idleUntil { !TestSupport.linked() }

        // with no lock in range the scan gives up after three seconds and says so
        other.leaveRange()
        main.findViewById<View>(R.id.btnDirectKey).performClick()
        // The clock moves 1 s per poll, so the three-second scan timeout passes after a few polls.
        assertEquals(Utils.getErrorMsg(app, "3010"), popup(Duration.ofSeconds(1)))
    }

    @Test
    fun mobileKeyFromTheServerOpensTheTappedDoorAndTheOpenIsLogged() {
        val server = TestSupport.startServer()
        logIn()
        val lock = StandInLock("YD12AB34", "00:11:22:33:44:77", StandInLock.TYPE_KEYPAD, "1234", "5678")
        lock.comeInRange()
        val serial = registerLock(lock, "00:11:22:33:44:77")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvDoorList)
        // Rows 0 and 1 are the Home header and its "No Group" sub-header, because the sub-group
        // was left empty. Row 2 is the door.
        row(list, 0, R.id.llLayout).performClick()
        row(list, 1, R.id.llLayout).performClick()
        row(list, 2, R.id.cell).performClick()
        TestSupport.idleUntil { lock.advertise() }
        assertEquals(app.getString(R.string.errorcode00), popup())
        assertEquals(StandInLock.EVENT_OPEN_IKEY, lock.log.last()[7].toInt())
        TestSupport.idleUntilLogsSent()
        val log = serverLog(serial).getJSONObject(0)
        assertEquals(listOf("0", "ann@example.com"), listOf(log.getString("result"), log.getString("email")))
        server.stop()
    }
}
