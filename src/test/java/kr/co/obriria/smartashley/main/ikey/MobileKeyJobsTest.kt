package kr.co.obriria.smartashley.main.ikey

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.data.IKeyInfo
import kr.co.obriria.smartashley.main.Answer
import kr.co.obriria.smartashley.main.addLock
import kr.co.obriria.smartashley.main.confirm
import kr.co.obriria.smartashley.main.ikey.issue.IssueActivity
import kr.co.obriria.smartashley.main.latestMessage
import kr.co.obriria.smartashley.main.logIn
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.structure.LogVo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class MobileKeyJobsTest {
    private lateinit var server: BackendServer
    /**
     * The lock's BLE name from addLock, used as the lock's key when local log rows are written.
     */
    private lateinit var lock: String

    @Before
    fun setUp() {
        TestSupport.reset()
        server = TestSupport.startServer()
        logIn("owner@test.kr")
        lock = addLock("SN-1", "Front door", "Home", "")
        // The screen reads the lock from CURRENT_DEVICE; the OWNER authority matches the account
        // that registered SN-1.
        BaseApplication.CURRENT_DEVICE = IKeyInfo().apply { serialno = "SN-1"; devicename = "Front door"; authority = "OWNER" }
    }

    @After
    fun tearDown() = server.stop()

    private fun rows(activity: IkeyActivity, list: Int): List<View> {
        val lv = activity.findViewById<ListView>(list)
        // getView with no view to reuse builds each row fresh, so every row can be read without
        // laying out the ListView.
        return (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv) }
    }

    /**
     * A row without tvUsername yields the text "null".
     */
    private fun names(activity: IkeyActivity) = rows(activity, R.id.lvKeyList).map { it.findViewById<TextView>(R.id.tvUsername)?.text.toString() }

    private fun issueForm(ikey: IkeyActivity): IssueActivity =
        Robolectric.buildActivity(IssueActivity::class.java, shadowOf(ikey).nextStartedActivity).setup().get()

    private fun issue(form: IssueActivity, email: String, name: String) {
        form.findViewById<EditText>(R.id.etEmail).setText(email)
        form.findViewById<EditText>(R.id.etName).setText(name)
        form.findViewById<View>(R.id.btnIssue).performClick()
        // Issuing counts as done once the form has finished itself.
        TestSupport.idleUntil { form.isFinishing }
    }

    @Test
    fun ownerListsIssuesExtendsAndDeletesKeys() {
        val controller: ActivityController<IkeyActivity> = Robolectric.buildActivity(IkeyActivity::class.java).setup()
        val ikey = controller.get()
        // The owner's own key is listed as "Me".
        TestSupport.idleUntil { names(ikey) == listOf("Me") }

        ikey.findViewById<View>(R.id.btnAdd).performClick()
        val form = issueForm(ikey)
        // With the email empty, the form refuses to issue and stays open.
        form.findViewById<View>(R.id.btnIssue).performClick()
        assertEquals(form.getString(R.string.msg_input_email), latestMessage())
        assertFalse(form.isFinishing)
        issue(form, "bob@test.kr", "Bob")
        ikey.findViewById<View>(R.id.btnAdd).performClick()
        val unlimited = issueForm(ikey)
        // btnUnlimited gives Carol's key the unlimited period checked below.
        unlimited.findViewById<View>(R.id.btnUnlimited).performClick()
        issue(unlimited, "carol@test.kr", "Carol")
        // The key list reloads only on resume.
        controller.pause().resume()
        TestSupport.idleUntil { names(ikey) == listOf("Me", "Bob", "Carol") }
        val durations = rows(ikey, R.id.lvKeyList).map { it.findViewById<TextView>(R.id.tvDuration).text.toString() }
        // A dated key shows its period as "start ~ end".
        assertTrue(durations[1].contains(" ~ "))
        assertEquals(ikey.getString(R.string.unlimited), durations[2])

        // Bob's key runs out; the owner extends it from the expired tab.
        server.expireKeys("bob@test.kr")
        // The expired tab lists only Bob.
        ikey.findViewById<View>(R.id.btnKeyExpired).performClick()
        TestSupport.idleUntil { names(ikey) == listOf("Bob") }
        val lv = ikey.findViewById<ListView>(R.id.lvKeyList)
        // Tapping an expired key first asks for confirmation; confirming opens the issue form
        // filled in for the extension.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        confirm()
        val extend = issueForm(ikey)
        assertEquals("bob@test.kr", extend.findViewById<EditText>(R.id.etEmail).text.toString())
        // The server's time is parsed as GMT and shown in the device's time zone, so the expected
        // text is built the same way: 12:30 GMT on 1 January 2020.
        val gmt = SimpleDateFormat("yyyyMMddHHmm").apply { timeZone = TimeZone.getTimeZone("GMT") }
        assertEquals(SimpleDateFormat("yyyy.MM.dd\nhh:mm a").format(gmt.parse("202001011230")!!), extend.findViewById<TextView>(R.id.tvStartDate).text.toString())
        extend.findViewById<View>(R.id.tvEndDate).performClick()
        issue(extend, "bob@test.kr", "Bob")
        // Back on the manage tab, Bob's extended key is listed with the others.
        ikey.findViewById<View>(R.id.btnKeyManage).performClick()
        TestSupport.idleUntil { names(ikey) == listOf("Me", "Bob", "Carol") }

        // In edit mode the owner's own key has no delete button.
        ikey.findViewById<View>(R.id.btnEdit).performClick()
        val editRows = rows(ikey, R.id.lvKeyList)
        // The owner's row has no delete button at all.
        assertNull(editRows[0].findViewById<View>(R.id.btnDeleteKey))
        // the own row, scrolled away and reused, shows the next key
        val keys = ikey.findViewById<ListView>(R.id.lvKeyList)
        // Passing the owner's row as the view to reuse checks that the adapter fills it in for
        // Bob.
        assertEquals("Bob", keys.adapter.getView(1, editRows[0], keys).findViewById<TextView>(R.id.tvUsername).text.toString())
        // Deletes Bob's key; confirm answers the question that follows.
        editRows[1].findViewById<View>(R.id.btnDeleteKey).performClick()
        confirm()
        TestSupport.idleUntil { names(ikey) == listOf("Me", "Carol") }
        assertEquals(ikey.getString(R.string.msg_successRemoveMobilekey), latestMessage())

        // a rotation recreates the screen with its key list
        controller.recreate()
        // The recreated activity comes from controller.get(), not from ikey.
        TestSupport.idleUntil { names(controller.get()) == listOf("Me", "Carol") }
    }

    @Test
    fun logTabListsTheLogsBetweenTwoDatesAndSharesThemAsCsv() {
        val app = TestSupport.app()
        Utils.makeLog(app, lock, "00")
        // Two local rows for the lock; the row added below makes three, and allLogs sends all of
        // them in one call.
        Utils.makeLog(app, lock, "05")
        // This row is dated 1 January 2020 12:00, which is outside the tab's first date range, so
        // only two rows are listed at first.
        DataBaseModel.getDBInstance(app).insertLog(LogVo().apply { blename = lock; email = "owner@test.kr"; eventdt = "20200101120000"; action = ""; result = "0" })
        Answer().call { sendLog(REQUEST_API_TYPE.TYPE_API_SEND_LOG, DataBaseModel.getDBInstance(app).allLogs) }

        val controller = Robolectric.buildActivity(IkeyActivity::class.java).setup()
        val ikey = controller.get()
        TestSupport.idleUntil { names(ikey) == listOf("Me") }
        ikey.findViewById<View>(R.id.btnLog).performClick()
        // The null-safe reads let the wait begin before the log list and its adapter exist.
        TestSupport.idleUntil { ikey.findViewById<ListView>(R.id.lvLogList)?.adapter?.count == 2 }
        // The logged-in user's own rows are prefixed with "(Me)".
        assertEquals("(Me) owner@test.kr", rows(ikey, R.id.lvLogList)[0].findViewById<TextView>(R.id.tvEmail).text.toString())

        ikey.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.idleUntil { shadowOf(ikey).peekNextStartedActivity().action == Intent.ACTION_CHOOSER }
        val chooser = shadowOf(ikey).nextStartedActivity
        // The file's Uri is the EXTRA_STREAM of the Intent wrapped inside the chooser.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val csv = File(app.cacheDir, "keyLog.csv").readText()
        // After splitting on \r, three non-empty lines remain.
        assertEquals(3, csv.split("\r").filter { it.isNotEmpty() }.size)
        // Reading through the shared Uri gives the same text as the cache file.
        assertEquals(csv, app.contentResolver.openInputStream(uri)!!.reader().readText())
        // The screen's dialog is closed once sharing has started.
        assertFalse(ikey.dialog.isShowing)

        // An end date before the start date moves the start back to it.
        ikey.findViewById<View>(R.id.tvEndDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months start at 0 here, so this picks 1 January 2020.
        picker.updateDate(2020, 0, 1)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { true }
        // The start date has been moved back to the chosen end date.
        assertEquals("2020.01.01", ikey.findViewById<TextView>(R.id.tvStartDate).text.toString())
        ikey.findViewById<View>(R.id.btnSearch).performClick()
        // Only the row dated 1 January 2020 falls within the new range.
        TestSupport.idleUntil { ikey.findViewById<ListView>(R.id.lvLogList).adapter.count == 1 }

        // a rotation on the log tab recreates the screen
        controller.recreate()
        // Recreating the activity on the log tab still brings back the key list.
        TestSupport.idleUntil { names(controller.get()) == listOf("Me") }
    }
}
