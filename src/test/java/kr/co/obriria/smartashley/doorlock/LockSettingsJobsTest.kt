/*
 * Drives the lock's settings, password and log screens against a StandInLock and checks two
 * things: what the screens show, and what the lock object holds afterwards. Every test reaches
 * SettingActivity through openSettings. That method runs the log-on dialog and builds the settings
 * screen from the intent the dialog started. It first waits until the previous link is gone, so a
 * test can call it again after Save, Back or initialise has closed the screen. The helpers choose,
 * answer, initialise and waitFor all spin the main looper through TestSupport.idleUntil, because
 * the app answers on worker threads. Menu entries are picked by index, so these tests depend on
 * the order of the items in each menu.
 */
package kr.co.obriria.smartashley.doorlock

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.doorlock.log.LogActivity
import kr.co.obriria.smartashley.doorlock.password.PasswordActivity
import kr.co.obriria.smartashley.doorlock.settings.SettingActivity
import kr.co.obriria.smartashley.main.LoginDialog
import java.io.File
import java.text.SimpleDateFormat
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

@RunWith(RobolectricTestRunner::class)
class LockSettingsJobsTest {

    /**
     * JUnit makes a new test-class instance per test, so each test starts with a fresh
     * fingerprint-type lock. The last two strings act as the user password ("1234") and the master
     * password ("9876"), as the password test shows. Tests that need another lock type replace
     * this field before calling openSettings.
     */
    private var lock = StandInLock("YD0A1B2C", "00:11:22:33:44:55", StandInLock.TYPE_FINGERPRINT, "1234", "9876")

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    @Test
    fun doorSettingsAreWrittenToTheLockAndReadBack() {
        // The four version and serial strings are what the settings screen reads from the lock
        // when it opens.
        var screen = openSettings()
        assertEquals("1.04.00", screen.text(R.id.tvFWversion))
        assertEquals("1.0.0", screen.text(R.id.tvBLEversion))
        assertEquals("SN001122334455000000", screen.text(R.id.tvSerial))
        assertEquals("1.05", screen.text(R.id.tvFingerversion))

        // A click on the switch sends the change at once, so its success popup must be answered
        // before the next menu is used.
        screen.findViewById<Switch>(R.id.scUserPWAuth).performClick()
        answer(screen.getString(R.string.msg_success))
        // Picks the fourth item of the LFD menu, which reads back as "high" after reopening.
        screen.choose(R.id.btnLFD, 3)
        answer(screen.getString(R.string.msg_success))
        screen.choose(R.id.btnBuzzer, 1)
        // Autolock is flipped without a click and no popup is awaited for it. The success answered
        // after Save at 145 is the only confirmation this change gets.
        screen.findViewById<Switch>(R.id.scAutolock).isChecked = false
        screen.findViewById<Button>(R.id.btnSave).performClick()
        answer(screen.getString(R.string.msg_success))
        assertTrue(screen.isFinishing)

        // Reopening re-reads every setting from the lock, so the assertions below check what the
        // lock stored, not leftover screen state.
        screen = openSettings()
        assertFalse(screen.findViewById<Switch>(R.id.scUserPWAuth).isChecked)
        assertFalse(screen.findViewById<Switch>(R.id.scAutolock).isChecked)
        assertEquals(screen.getString(R.string.low) + " >", screen.text(R.id.btnBuzzer))
        assertEquals(screen.getString(R.string.high) + " >", screen.text(R.id.btnLFD))
        assertEquals(screen.getString(R.string.userMode) + " >", screen.text(R.id.btnChangeMode))
        // Item 1 of the mode menu takes two popups: a confirmation of the mode change, then its
        // success.
        screen.choose(R.id.btnChangeMode, 1)
        answer(screen.getString(R.string.mode_change_msg))
        answer(screen.getString(R.string.msg_success_change_mode))

        screen = openSettings()
        assertEquals(screen.getString(R.string.managementMode) + " >", screen.text(R.id.btnChangeMode))
        // The user-auth row is only checked once the screen reports management mode.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rlUserAuth).visibility)
        screen.findViewById<Switch>(R.id.scUserAuth).performClick()
        answer(screen.getString(R.string.msg_success))
        assertFalse(screen.findViewById<Switch>(R.id.scUserAuth).isChecked)
    }

    @Test
    fun lockClockIsReadAndSetFromThePhone() {
        // The pattern has no zone, so parsing here and the app's own formatting both use the
        // default time zone.
        val format = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        lock.setClock(format.parse("2021.03.04 05:06:07")!!.time)
        val screen = openSettings()
        // Only the prefix up to the tens digit of the minutes is compared, so a shown time a few
        // minutes past the one set still passes.
        TestSupport.idleUntil { screen.text(R.id.tvTime).startsWith("2021.03.04 05:0") }

        // Item 1 pushes the phone's time to the lock. The 5000 ms margin at 175 covers the time
        // the round trip takes.
        screen.choose(R.id.rlTimeSync, 1)
        answer(screen.getString(R.string.msg_success_time_sync))
        assertTrue(Math.abs(lock.clock - System.currentTimeMillis()) < 5000)
        lock.setClock(format.parse("2022.01.02 03:04:05")!!.time)
        // Item 0 reads the lock's clock back, so the screen must now show the 2022 time set
        // directly on the lock.
        screen.choose(R.id.rlTimeSync, 0)
        answer(screen.getString(R.string.msg_success_time_get))
        TestSupport.idleUntil { screen.text(R.id.tvTime).startsWith("2022.01.02 03:0") }
    }

    @Test
    fun cardFingerAndDKeyMenusOfAFingerprintLock() {
        // No id is typed in this mode: every choose call below passes no input.
        lock.setMode(2)
        var screen = openSettings()
        val enrolled = screen.getString(R.string.enroll)
        for (n in listOf(1, 2)) {
            // Enrolling twice raises the count from 1 to 2, and item 1 at 192 deletes one, taking
            // it back to 1.
            screen.choose(R.id.btnEditMasterCard, 0)
            answer(screen.getString(R.string.msg_edit_mode))
            screen.waitFor(R.id.tvMasterCardCount, "$enrolled $n / 100")
        }
        screen.choose(R.id.btnEditMasterCard, 1)
        answer(screen.getString(R.string.msg_edit_mode))
        screen.waitFor(R.id.tvMasterCardCount, "$enrolled 1 / 100")
        screen.choose(R.id.btnEditMasterFinger, 0)
        answer(screen.getString(R.string.msg_finger_edit_mode))
        screen.waitFor(R.id.tvMasterFingerCount, "$enrolled 1/5")
        // Item 2 of the finger menu deletes and is answered with the delete-success popup, leaving
        // 0 of 5.
        screen.choose(R.id.btnEditMasterFinger, 2)
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvMasterFingerCount, "$enrolled 0/5")

        // Management mode asks for an id each time.
        lock.setMode(3)
        // Back drops the link, so that openSettings can wait for the link to close and reconnect
        // to read the lock in its new mode.
        screen.findViewById<View>(R.id.btnBack).performClick()
        screen = openSettings()
        for (id in listOf("0001", "0002")) {
            screen.choose(R.id.btnEditUserCard, 0, input = id)
            answer(screen.getString(R.string.msg_edit_mode))
            screen.choose(R.id.btnEditUserFinger, 0, input = id)
            answer(screen.getString(R.string.msg_finger_edit_mode))
            // Each pass enrols one finger, so the finger count equals the id's number: 1/200 after
            // "0001", 2/200 after "0002".
            screen.waitFor(R.id.tvUserFingerCount, "$enrolled ${id.toInt()}/200")
        }
        screen.waitFor(R.id.tvUserCardCount, "$enrolled 2 / 100")
        // An id that already holds a card is refused.
        screen.choose(R.id.btnEditUserCard, 0, input = "0001")
        answer(screen.getString(R.string.error_duplicate_id))
        screen.choose(R.id.btnEditUserCard, 1, input = "0001")
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvUserCardCount, "$enrolled 1 / 100")
        // Item 2 takes no id and clears the remaining card, taking the count from 1 to 0.
        screen.choose(R.id.btnEditUserCard, 2)
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvUserCardCount, "$enrolled 0 / 100")
        // No popup is awaited after deleting the finger of "0002"; only the count, dropping from 2
        // to 1, is checked.
        screen.choose(R.id.btnEditUserFinger, 1, input = "0002")
        screen.waitFor(R.id.tvUserFingerCount, "$enrolled 1/200")
        screen.choose(R.id.btnEditMasterCard, 0, input = "0003")
        answer(screen.getString(R.string.msg_edit_mode))
        screen.waitFor(R.id.tvMasterCardCount, "$enrolled 2 / 100")
        screen.choose(R.id.btnEditMasterCard, 2)
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvMasterCardCount, "$enrolled 0 / 100")
        screen.choose(R.id.btnEditMasterFinger, 0, input = "0004")
        answer(screen.getString(R.string.msg_finger_edit_mode))
        screen.waitFor(R.id.tvMasterFingerCount, "$enrolled 1/5")

        screen.choose(R.id.btnDeleteAllDkey, 0, input = "0005")
        answer(screen.getString(R.string.msg_successRegisterDevice))
        screen.waitFor(R.id.tvDkeyCount, "$enrolled 1/100")
        // Even with an empty id the delete succeeds, and the count goes from 1 to 0.
        screen.choose(R.id.btnDeleteAllDkey, 1, input = "")
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvDkeyCount, "$enrolled 0/100")
        screen.choose(R.id.btnDeleteAllDkey, 0, input = "0006")
        answer(screen.getString(R.string.msg_successRegisterDevice))
        screen.choose(R.id.btnDeleteAllDkey, 1, input = "0006")
        answer(screen.getString(R.string.msg_successDelete))
        screen.waitFor(R.id.tvDkeyCount, "$enrolled 0/100")
        // Initialising the user data leaves the admin's finger.
        screen.initialise(0)
        assertTrue(screen.isFinishing)
        // The admin finger that stays is the one enrolled for "0004" at 230.
        assertEquals(listOf(0, 1), listOf(lock.userFingerCount, lock.masterFingerCount))
    }

    @Test
    fun managerMenusOfADummyLockEnrolAndDeleteIdsCardsAndDKeys() {
        // A dummy-type lock shows a different set of version fields and uses two-level manage
        // menus.
        lock = StandInLock("YD0A1B2C", "00:11:22:33:44:55", StandInLock.TYPE_DUMMY, "1234", "9876")
        val screen = openSettings()
        assertEquals(listOf("1.04.00", "1.02.00", "1.0.0", "SN001122334455000000"),
            listOf(R.id.tvYNCFWversion, R.id.tvYDRFWversion, R.id.tvBLEversionNew, R.id.tvSerialNew).map { screen.text(it) })
        // The first index picks the top-level action (0 enrols, 1 deletes), the second picks the
        // entry in the menu that follows, and the id is typed last.
        screen.choose(R.id.btnMasterManage, 0, 1, input = "0001")
        answer(screen.getString(R.string.msg_edit_mode))
        screen.waitFor(R.id.tvMasterManage, screen.people(R.string.admin, 1))
        screen.choose(R.id.btnUserManage, 0, 0, input = "0002")
        answer(screen.getString(R.string.msg_success))
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 1))
        // Id "0003" is unused, yet the request is refused with the duplicate-key message, not the
        // duplicate-id one given for "0002" at 265.
        screen.choose(R.id.btnUserManage, 0, 2, input = "0003")
        answer(screen.getString(R.string.error_duplicate_key))
        screen.choose(R.id.btnUserManage, 0, 1, input = "0002")
        answer(screen.getString(R.string.error_duplicate_id))
        screen.choose(R.id.btnUserManage, 0, 1, input = "0004")
        answer(screen.getString(R.string.msg_edit_mode))
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 2))

        // Deleting by an id that was never enrolled gives the not-registered message and changes
        // nothing.
        screen.choose(R.id.btnUserManage, 1, 0, input = "0009")
        answer(screen.getString(R.string.error_notRegist_id))
        // This delete entry asks for no id and takes the user count from 2 to 1.
        screen.choose(R.id.btnUserManage, 1, 1)
        answer(screen.getString(R.string.msg_success))
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 1))
        screen.choose(R.id.btnMasterManage, 1, 2)
        answer(screen.getString(R.string.msg_edit_mode))
        screen.waitFor(R.id.tvMasterManage, screen.people(R.string.admin, 0))
        // The same master delete a second time finds no card left and reports it.
        screen.choose(R.id.btnMasterManage, 1, 2)
        answer(screen.getString(R.string.error_notRegist_card))
        screen.choose(R.id.btnUserManage, 1, 0, input = "0004")
        answer(screen.getString(R.string.msg_success))
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 0))
        assertEquals(0, lock.idCount)
    }

    @Test
    fun dummyLockTakesAndGivesItsUserFileAndIsInitialised() {
        lock = StandInLock("YD0A1B2C", "00:11:22:33:44:55", StandInLock.TYPE_DUMMY, "1234", "9876")
        lock.setMode(3)
        // A user file as the app keeps them: 64-byte records of type (1 admin, 2 user), id digits, D-key and card flag.
        val files = TestSupport.app().filesDir
        // Five 64-byte records make a 320-byte file: id 1 is an admin, ids 2 to 5 are users, so
        // the lock should report 1 admin and 4 users.
        File(files, "office").writeBytes((1..5).map { id -> ByteArray(64).also { it[0] = if (id == 1) 1 else 2; it[4] = id.toByte(); it[37] = 1 } }.reduce(ByteArray::plus))
        val screen = openSettings()
        // "office" is the only file at this point, so item 0 of the file list picks it.
        screen.choose(R.id.rlSendUser, 0, 0)
        answer(screen.getString(R.string.msg_success))
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 4))
        screen.waitFor(R.id.tvMasterManage, screen.people(R.string.admin, 1))
        // Receiving writes the lock's users into a new file named by the input. The byte
        // comparison at 301 shows the send and receive round trip changes nothing.
        screen.choose(R.id.rlReceiveUser, input = "backup")
        answer(screen.getString(R.string.msg_success))
        assertArrayEquals(File(files, "office").readBytes(), File(files, "backup").readBytes())
        screen.findViewById<View>(R.id.rlSendUser).performClick()
        shadowOf(dialog()).clickOnItem(1)
        // The file is picked by name, since the order of the two files in the list is not fixed.
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOf("office"))
        answer(screen.getString(R.string.msg_successDelete))
        assertEquals(listOf("backup"), files.list()!!.toList())

        screen.initialise(0)
        screen.waitFor(R.id.tvUserManage, screen.people(R.string.user, 0))
        screen.initialise(1)
        screen.waitFor(R.id.tvMasterManage, screen.people(R.string.admin, 0))
        screen.initialise(2)
        // After the third initialise item the lock's log holds exactly one entry.
        assertEquals(1, lock.log.size)
        screen.initialise(3)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun lockUserAndMasterPasswordsAreReadAndChanged() {
        lock.setMode(3)
        val screen = openSettings()
        // Each triple is a menu item with the old and new password: item 1 changes the user
        // password, item 0 the master password.
        for ((item, old, new) in listOf(Triple(1, "1234", "5678"), Triple(0, "9876", "4321"))) {
            screen.choose(R.id.rlChangeUserPassword, item)
            val password = Robolectric.buildActivity(PasswordActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            // The password screen shows a dialog while it starts; the fields are filled only after
            // it closes.
            TestSupport.idleUntil { !password.dialog.isShowing }
            // The confirmation gets an extra "0" so that the first attempt fails with the
            // wrong-password popup before the correct one is sent.
            for ((id, text) in listOf(R.id.etOriginPassword to old, R.id.etNewPassword to new, R.id.etNewPasswordConfirm to new + "0")) {
                password.findViewById<EditText>(id).setText(text)
            }
            password.findViewById<View>(R.id.rlChangeUserPassword).performClick()
            answer(password.getString(R.string.msg_wrongPassword))
            password.findViewById<EditText>(R.id.etNewPasswordConfirm).setText(new)
            password.findViewById<View>(R.id.rlChangeUserPassword).performClick()
            answer(password.getString(R.string.msg_passwordChanged))
            assertTrue(password.isFinishing)
        }
        assertEquals(listOf("5678", "4321"), listOf(lock.userPassword, lock.masterPassword))
    }

    @Test
    fun lockLogsAreListedPageByPageAndSharedAsCsv() {
        val screen = openSettings()
        // Each time set and enrolment is an entry in the lock's log; the newest comes first.
        repeat(11) {
            screen.choose(R.id.rlTimeSync, 1)
            answer(screen.getString(R.string.msg_success_time_sync))
        }
        screen.choose(R.id.btnDeleteAllDkey, 0)
        answer(screen.getString(R.string.msg_successRegisterDevice))
        screen.findViewById<View>(R.id.rlLog).performClick()
        val logs = Robolectric.buildActivity(LogActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val list = logs.findViewById<ListView>(R.id.lvLog)
        TestSupport.idleUntil { list.adapter.count == 10 }
        val row = list.adapter.getView(0, null, list)
        // The enrolment, done last, is the first row.
        assertEquals(logs.getString(R.string.event86) + " 0001", row.findViewById<TextView>(android.R.id.text2).text.toString())
        logs.findViewById<View>(R.id.btnMore).performClick()
        TestSupport.idleUntil { list.adapter.count == 12 }
        logs.findViewById<View>(R.id.btnMore).performClick()
        // A further More press finds nothing left and hides the button.
        TestSupport.idleUntil { logs.findViewById<View>(R.id.btnMore).visibility == View.GONE }

        logs.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.idleUntil { shadowOf(logs).peekNextStartedActivity() != null }
        // Save starts a chooser whose wrapped send intent carries the file's uri in EXTRA_STREAM.
        val uri = shadowOf(logs).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val csv = logs.contentResolver.openInputStream(uri)!!.readBytes().toString(Charsets.UTF_8)
        assertEquals(File(logs.cacheDir, "deviceLog.csv").readText(), csv)
        // Lines are split on "\r", so the 13 parts are a header line plus the 12 entries.
        assertEquals(13, csv.trim().split("\r").size)
        assertTrue(csv.split("\r")[1].endsWith(",Event 0x86,0x86 ,0001,"))
    }

    /** Opens the link the app's way: LoginDialog (REQUEST 0) finds the lock, logs on as admin and starts the settings screen. */
    private fun openSettings(): SettingActivity {
        val app = TestSupport.app()
        // The screen before has let go of the link.
        TestSupport.idleUntil { !TestSupport.linked() }
        val login = Robolectric.buildActivity(LoginDialog::class.java, Intent(app, LoginDialog::class.java).putExtra(LoginDialog.REQUEST, 0)).setup().get()
        lock.comeInRange()
        // advertise is called on every round of the wait, which ends when it returns true or when
        // the OK button is enabled.
        TestSupport.idleUntil { lock.advertise() || login.findViewById<Button>(R.id.btnOk).isEnabled }
        // The master password with the auth toggle on logs on as admin.
        login.findViewById<EditText>(R.id.etInputBox).setText("9876")
        login.findViewById<ToggleButton>(R.id.tbAuth).isChecked = true
        login.findViewById<Button>(R.id.btnOk).performClick()
        TestSupport.idleUntil { login.isFinishing }
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /**
     * Unlike TestSupport.dialog, this neither waits nor resets the latest dialog, so it may still
     * return a popup already answered.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Waits for the popup showing [message] and presses its first button. */
    private fun answer(message: String) {
        // Matching the message as well as isShowing keeps an earlier popup that is still the
        // latest from being pressed again.
        TestSupport.idleUntil { dialog()?.isShowing == true && shadowOf(dialog()).message == message }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { true }
    }

    /** Taps [id] and picks [items] from the menus that follow; [input], when given, is typed into the popup after them. */
    private fun Activity.choose(id: Int, vararg items: Int, input: String? = null) {
        findViewById<View>(id).performClick()
        for (item in items) {
            // Each click goes to the latest dialog, which is the menu opened by the click before.
            shadowOf(dialog()).clickOnItem(item)
        }
        TestSupport.idleUntil { true }
        if (input != null) {
            (shadowOf(dialog()).view as EditText).setText(input)
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
    }

    /** Initialises the data of init menu item [item] after the confirmation. */
    private fun Activity.initialise(item: Int) {
        choose(R.id.rlInitDevice, item)
        // Initialising takes two popups: a confirmation, then success.
        answer(getString(R.string.msg_reset))
        answer(getString(R.string.msg_success))
    }

    /**
     * For example admin with count 1 gives the admin label, a space, "1" and the person-count
     * suffix.
     */
    private fun Activity.people(label: Int, count: Int) = getString(label) + " " + count + getString(R.string.person_count)

    /**
     * Fails after TestSupport.idleUntil's default 10 second timeout if the text never matches.
     */
    private fun Activity.waitFor(id: Int, text: String) = TestSupport.idleUntil { text(id) == text }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
