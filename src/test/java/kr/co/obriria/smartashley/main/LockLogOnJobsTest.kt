/*
 * Finds a lock and logs on to it through LoginDialog, and registers it to an account, using
 * StandInLock objects that the tests move in and out of range. loginDialog puts the lock in range
 * and builds the LoginDialog that MainActivity started. It then waits until the lock has
 * advertised and OK is enabled; ok types a password, sets the master toggle and taps OK. The first
 * test follows a log-on through to SettingActivity and checks what BaseApplication holds
 * afterwards. The second test signs up through the screens, registers the same lock twice and then
 * checks the door list.
 */
package kr.co.obriria.smartashley.main

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.TestSupport.confirm
import kr.co.obriria.smartashley.TestSupport.dialog
import kr.co.obriria.smartashley.TestSupport.message
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.doorlock.settings.SettingActivity
import kr.co.obriria.smartashley.login.LoginActivity
import kr.co.obriria.smartashley.login.SignupActivity
import kr.co.obriria.smartashley.model.DataBaseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInLock
import java.util.Calendar

/** Finding a lock and logging on to it, and registering it to the account, from LoginDialog against the stand-in lock. */
@RunWith(RobolectricTestRunner::class)
class LockLogOnJobsTest {

    /**
     * The address is written in upper case; the first test checks that the app reports it in lower
     * case.
     */
    private val mac = "AA:BB:CC:00:11:22"

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    /** Opens the dialog the main screen started and waits until it has found [lock]. */
    private fun loginDialog(main: MainActivity, lock: StandInLock): LoginDialog {
        // The lock is put in range before the dialog starts, so the dialog's scan can find it.
        lock.comeInRange()
        // The dialog is built from the exact Intent MainActivity started, so it gets that Intent's
        // extras.
        val dialog = Robolectric.buildActivity(LoginDialog::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // advertise is called again and again until it returns true.
        TestSupport.idleUntil { lock.advertise() }
        // An enabled OK button is taken as the sign that the dialog has found the lock.
        TestSupport.idleUntil { dialog.findViewById<Button>(R.id.btnOk).isEnabled }
        return dialog
    }

    private fun ok(dialog: LoginDialog, password: String, master: Boolean) {
        dialog.findViewById<EditText>(R.id.etInputBox).setText(password)
        // tbAuth checked means the log-on is made as master.
        dialog.findViewById<ToggleButton>(R.id.tbAuth).isChecked = master
        dialog.findViewById<Button>(R.id.btnOk).performClick()
    }

    @Test
    fun logOnFromDrawerReadsTheLockAndOpensSettings() {
        // This test logs on with 567890 and master on; the register test uses 1234 with master
        // off.
        val lock = StandInLock("YD12AB34", mac, StandInLock.TYPE_FINGERPRINT, "1234", "567890")
        // Calendar months start at 0, so this is 2 January 2030, 03:04:05, which comes back in the
        // time string checked at the end.
        lock.setClock(Calendar.getInstance().apply { set(2030, 0, 2, 3, 4, 5) }.timeInMillis)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<ListView>(R.id.lvDrawer)
        // The drawer entry is found by its text, not by a fixed position.
        val pos = (0 until drawer.count).first { drawer.adapter.getItem(it) == main.getString(R.string.doorlockSettings) }
        drawer.performItemClick(drawer.adapter.getView(pos, null, drawer), pos, pos.toLong())
        val dialog = loginDialog(main, lock)

        // A three-digit password is refused inside the dialog.
        ok(dialog, "123", false)
        assertEquals(dialog.getString(R.string.errorPwdLength), message())
        // A well-formed but wrong password reaches the lock, and the lock logs a failed log-on.
        ok(dialog, "5678", false)
        assertEquals(dialog.getString(R.string.msg_wrongPassword), message())
        // Index 7 of a lock log record holds the event code.
        assertEquals(StandInLock.EVENT_LOGON_FAIL, lock.log.last()[7].toInt())
        // a lock that cannot read its clock stops the log-on with its error, and the link is dropped
        lock.refuse(0x09)
        // With refuse set, the log-on as master fails with errorcode13; refuse(-1) is called
        // before the next try.
        ok(dialog, "567890", true)
        assertEquals(dialog.getString(R.string.errorcode13), message())
        // Waits until the app has dropped its link to the lock.
        TestSupport.idleUntil { !TestSupport.linked() }
        lock.refuse(-1)

        // The same log-on, tried again, now opens SettingActivity.
        ok(dialog, "567890", true)
        TestSupport.idleUntil { shadowOf(dialog).peekNextStartedActivity() != null }
        assertEquals(SettingActivity::class.java.name, shadowOf(dialog).nextStartedActivity.component!!.className)
        with(BaseApplication) {
            // These values are compared as BaseApplication holds them after a master log-on to
            // this fingerprint lock.
            assertEquals(listOf(1, 2, 1), listOf(CURRENT_TYPE, CURRENT_AUTH, CURRENT_MODE))
            assertEquals(mac.lowercase(), CURRENT_TERMINALINFOPACKET!!.getMacAddress())
            assertEquals("1.04.00", CURRENT_TERMINALCONFIGPACKET!!.getFwVersion())
            assertEquals(listOf(0, 100, 0, 100, 0, 100, 0, 0), listOf(CURRENT_REGISTEREDMASTERCARD, CURRENT_TOTALMASTERCARD,
                CURRENT_REGISTEREDUSERCARD, CURRENT_TOTALUSERCARD, CURRENT_REGISTEREDDKEY, CURRENT_TOTALDKEY,
                CURRENT_REGISTEREDUSERFINGER, CURRENT_REGISTEREDMASTERFINGER))
            assertEquals(listOf(1, "1.05", true, true), listOf(CURRENT_LFD_LEVEL, CURRENT_FINGER_VERSION, CURRENT_USERAUTH, CURRENT_USERPWAUTH))
            // Only the first 16 characters are compared, so the seconds are left out.
            assertEquals("2030.01.02 03:04", time.substring(0, 16))
        }
    }

    @Test
    fun registerFromAddButtonWritesTheLockAndListsIt() {
        // This test is the only one in the file that starts the server.
        val server = TestSupport.startServer()
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        for ((id, value) in listOf(R.id.etEmail to "ann@example.com", R.id.etPassword to "pass1234", R.id.etPassword2 to "pass1234", R.id.etName to "Ann")) {
            signup.findViewById<EditText>(id).setText(value)
        }
        signup.findViewById<Button>(R.id.btnSignup).performClick()
        // Sign-up starts LoginActivity, and that Intent is passed on unchanged.
        TestSupport.idleUntil { shadowOf(signup).peekNextStartedActivity() != null }
        Robolectric.buildActivity(LoginActivity::class.java, shadowOf(signup).nextStartedActivity).setup()
        TestSupport.idleUntil { DataBaseModel.getInstance(TestSupport.app()).isLogin() }
        // The controller is kept so the activity can be paused and resumed below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // The second lock is the first one reset: same address, so the same serial number.
        for ((round, lock) in List(2) { StandInLock("YD55CC66", mac, StandInLock.TYPE_KEYPAD, "1234", "567890") }.withIndex()) {
            // btnAdd starts the LoginDialog that loginDialog builds.
            main.get().findViewById<Button>(R.id.btnAdd).performClick()
            // Logs on with 1234 and master off.
            ok(loginDialog(main.get(), lock), "1234", false)
            // dialog() from TestSupport gives the naming popup shown after the log-on.
            val popup = dialog()
            for ((id, value) in listOf(R.id.etName to "Front", R.id.etGroup to "Home", R.id.etSubGroup to "Hall")) {
                popup.findViewById<EditText>(id).setText(value)
            }
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // In the second round the server first answers with errorcode3000 for the serial
            // already used, and the registration still ends in success. confirm returns each
            // message as it closes it.
            if (round == 1) assertEquals(TestSupport.app().getString(R.string.errorcode3000), confirm())
            assertEquals(TestSupport.app().getString(R.string.msg_successRegisterDevice), confirm())
            // The server's name for the lock (YL + 6 hex digits) and its keys.
            assertTrue(lock.bleName.matches(Regex("YL[0-9A-F]{6}")) && lock.bleName == "YL" + lock.registeredName)
            assertFalse(lock.serverKey.contentEquals(ByteArray(16)) || lock.signKey.contentEquals(lock.serverKey))
            // The app drops the link once the message is closed.
            TestSupport.idleUntil { !TestSupport.linked() }
            // The lock leaves range so that the next round's dialog finds only the new lock.
            lock.leaveRange()
        }

        // The main screen reloads its list when it is back in front.
        main.pause().resume()
        // The real RecyclerView is used here, not holders created by hand.
        val list = main.get().findViewById<RecyclerView>(R.id.rvDoorList)
        // One group remains after the same serial is registered twice.
        TestSupport.idleUntil { list.adapter!!.itemCount == 1 }
        // The list is measured and laid out again for each position, because clicking the header
        // before it inserted rows.
        assertEquals(listOf("Home", "Hall", "Front"), (0..2).map { pos ->
            list.measure(0, 0)
            // A fixed size is given so the RecyclerView creates holders for the positions read.
            list.layout(0, 0, 1000, 2000)
            val row = list.findViewHolderForAdapterPosition(pos)!!.itemView
            // Only header rows have llLayout; for door rows the click is skipped.
            row.findViewById<View>(R.id.llLayout)?.performClick()
            (row.findViewById<TextView>(R.id.header_title) ?: row.findViewById(R.id.tvName)).text.toString()
        })
        // Three rows remain: the group, the sub-group and one door.
        assertEquals(3, list.adapter!!.itemCount)
        server.stop()
    }
}
