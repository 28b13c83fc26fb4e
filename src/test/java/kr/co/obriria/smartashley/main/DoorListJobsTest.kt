/*
 * Drives MainActivity's door list as one account sees it, against a BackendServer started for each
 * test and stopped after it. The top-level helpers are shared with the mobile-key tests: they sign
 * an account up and log it in, register locks through APIModel, and read or confirm the newest
 * AlertDialog. Each test first calls logIn and addLock. It then builds MainActivity and waits on
 * the adapter's item count before it reads any rows. openRows expands every header by clicking it,
 * then binds every position again, so the labels come out in display order.
 */
package kr.co.obriria.smartashley.main

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_BLE_TYPE
import kr.co.obriria.smartashley.login.LoginActivity
import kr.co.obriria.smartashley.main.ikey.IkeyActivity
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.reference.ble.BLEDevice
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendServer

/** Waits for the one answer of an APIModel call, for the test's own set-up. */
internal class Answer : APIModel.ApiConstract {
    @Volatile var body: String? = null
    /**
     * Set by either callback, so call returns after a success and after an error alike.
     */
    @Volatile private var done = false
    /**
     * The cast accepts only a String or null; any other response type throws ClassCastException.
     */
    override fun onResponse(type: REQUEST_API_TYPE, response: Any?) { body = response as String?; done = true }
    override fun onErrorResponse(type: REQUEST_API_TYPE, error: String) { done = true }
    /**
     * Builds an APIModel with this object as its callback and runs the request with the model as
     * receiver. It then waits in TestSupport.idleUntil until a callback has set done, and returns
     * itself so callers can read body.
     */
    fun call(request: APIModel.() -> Unit): Answer = apply { APIModel(TestSupport.app(), this).request(); TestSupport.idleUntil { done } }
}

/** Signs the account up (again only answers 2000) and logs it in through LoginActivity. */
internal fun logIn(email: String) {
    Answer().call { signUp(email, "pass1234", email.substringBefore('@')) }
    // The credentials go to LoginActivity as extras, not typed into its fields.
    val login = Intent(TestSupport.app(), LoginActivity::class.java).putExtra("email", email).putExtra("passwd", "pass1234")
    Robolectric.buildActivity(LoginActivity::class.java, login).setup()
    // The login counts as done only once DataBaseModel holds this email.
    TestSupport.idleUntil { DataBaseModel.getInstance(TestSupport.app()).getEmail() == email }
}

/** Registers a lock to the logged-in account as LoginDialogPresenter does; gives its BLE name. */
internal fun addLock(serial: String, name: String, group: String, sub: String): String {
    // Every lock gets the same MAC and the same trailing flag. An error answer leaves body null,
    // so the !! below throws.
    val answer = Answer().call { registDevice(REQUEST_API_TYPE.TYPE_API_REGIST_DEVICE, serial, name, group, sub, "aa:bb:cc:dd:ee:ff", "N") }
    // Only the blename field of the JSON reply is returned; later tests pass it to
    // downloadMobileKey and Utils.makeLog.
    return JSONObject(answer.body!!).getString("blename")
}

/**
 * The app's popups are checked by the text of the newest AlertDialog.
 */
internal fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

/** Taps the positive button of the latest dialog; the dialog hands the tap on through the main looper. */
internal fun confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // The condition is already true, so the call serves only for the idling it does, which lets
    // the queued tap reach its handler.
    TestSupport.idleUntil { true }
}

@RunWith(RobolectricTestRunner::class)
class DoorListJobsTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        TestSupport.reset()
        // Each test starts its own server; tearDown stops it.
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /** Opens every group and sub-group and gives the rows as the adapter binds them. */
    private fun openRows(main: MainActivity): List<View> {
        // The adapter and the RecyclerView are taken straight from the activity, so no layout pass
        // is needed.
        val adapter = main.expandableListAdapter
        val rv = main.findViewById<RecyclerView>(R.id.rvDoorList)
        // Creates and binds a fresh ViewHolder for position i outside the RecyclerView, so a row
        // can be read or clicked without measuring the list.
        fun row(i: Int) = adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        var i = 0
        // itemCount is read again on each pass because clicking a header inserts rows after it,
        // and the loop then visits those too. For example, clicking Home brings in 1F and 2F, and
        // clicking those brings in their doors.
        while (i < adapter.itemCount) {
            // Only rows whose view type is below 2 get their llLayout clicked; these are the group
            // and sub-group headers.
            if (adapter.getItemViewType(i) < 2) row(i).findViewById<View>(R.id.llLayout).performClick()
            i++
        }
        // Binds every position again after all expanding is done, so the list holds the rows in
        // display order.
        return (0 until adapter.itemCount).map { row(it) }
    }

    /**
     * Header rows carry header_title and door rows carry tvName; whichever is found first gives
     * the label.
     */
    private fun label(row: View) = (row.findViewById<TextView>(R.id.header_title) ?: row.findViewById<TextView>(R.id.tvName)).text.toString()

    /**
     * Throws NoSuchElementException when no row has the label.
     */
    private fun door(rows: List<View>, name: String) = rows.first { label(it) == name }

    @Test
    fun doorListShowsTheUsersGroupsAndLocks() {
        logIn("owner@test.kr")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A visible footer is taken as the sign that the empty list has loaded, before any lock
        // exists.
        TestSupport.idleUntil { main.findViewById<View>(R.id.rlFooter).visibility == View.VISIBLE }

        // The locks are added after the screen has loaded, so they only show after the refresh
        // below.
        addLock("SN-1", "Front door", "Home", "1F")
        addLock("SN-2", "Back door", "Home", "2F")
        // An empty sub-group puts the lock under "No Group", as asserted below.
        addLock("SN-3", "Gate", "Office", "")
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, which runs the screen's own reload without a swipe gesture.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Two top-level groups are expected here: Home and Office.
        TestSupport.idleUntil { main.expandableListAdapter.itemCount == 2 }
        // The footer is hidden once the list has rows.
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlFooter).visibility)

        val rows = openRows(main)
        // Each door follows its sub-group header, and Gate falls under No Group.
        assertEquals(listOf("Home", "1F", "Front door", "2F", "Back door", "Office", "No Group", "Gate"), rows.map { label(it) })
        val setting = door(rows, "Back door").findViewById<View>(R.id.btnDoorSetting)
        // The owner's door rows show the key-settings button.
        assertEquals(View.VISIBLE, setting.visibility)
        setting.performClick()
        // The tap both starts IkeyActivity and sets BaseApplication.CURRENT_DEVICE to the tapped
        // lock.
        assertEquals(IkeyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("SN-2", BaseApplication.CURRENT_DEVICE!!.serialno)
    }

    @Test
    fun editModeRenamesRegroupsAndDeletesLocks() {
        logIn("owner@test.kr")
        addLock("SN-1", "Front door", "Home", "1F")
        addLock("SN-2", "Back door", "Home", "1F")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both locks share Home/1F, so the list has one top-level group.
        TestSupport.idleUntil { main.expandableListAdapter.itemCount == 1 }
        // Turns on edit mode, in which tapping a door opens a dialog with name, group and
        // sub-group fields.
        main.findViewById<View>(R.id.btnEdit).performClick()

        // A blank name is refused on the phone.
        val rows = openRows(main)
        door(rows, "Front door").performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etName).setText("")
        confirm()
        // The error popup is now the newest dialog, so the message is read from it.
        assertEquals(main.getString(R.string.msg_enterBynameDoorLock), latestMessage())

        // The row bound earlier is tapped again to reopen the edit dialog.
        door(rows, "Front door").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etName).setText("Main door")
        dialog.findViewById<EditText>(R.id.etGroup).setText("Office")
        dialog.findViewById<EditText>(R.id.etSubGroup).setText("")
        confirm()
        // Moving the lock to Office with an empty sub-group gives two top-level groups.
        TestSupport.idleUntil { main.expandableListAdapter.itemCount == 2 }

        // The rows are rebuilt because the list has changed; deleting Back door leaves Home
        // without locks.
        door(openRows(main), "Back door").findViewById<View>(R.id.btnDeleteDoor).performClick()
        confirm()
        // Home is gone once it is empty, so one group is left.
        TestSupport.idleUntil { main.expandableListAdapter.itemCount == 1 }
        assertEquals(main.getString(R.string.msg_successDelete), latestMessage())
        // Main door sits under No Group because its sub-group was cleared.
        assertEquals(listOf("Office", "No Group", "Main door"), openRows(main).map { label(it) })
    }

    @Test
    fun keyDownloadNeedsAValidKeyAndOpenLogsAreUploaded() {
        logIn("owner@test.kr")
        // The owner registers both locks, but only SN-1 gets a key issued to the guest.
        val front = addLock("SN-1", "Front door", "Home", "")
        val back = addLock("SN-2", "Back door", "Home", "")
        Answer().call { issueMobilekey(REQUEST_API_TYPE.TYPE_API_ISSUE_MOBILEKEY, "SN-1", "guest@test.kr", "Guest", "", "202001010000", "999912312359", "false") }

        // This switches accounts: the guest signs up and logs in, and replaces the owner in
        // DataBaseModel.
        logIn("guest@test.kr")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The guest sees one group, the one holding the lock they have a key for.
        TestSupport.idleUntil { main.expandableListAdapter.itemCount == 1 }
        // A key holder sees the lock without key management.
        assertEquals(View.GONE, door(openRows(main), "Front door").findViewById<View>(R.id.btnDoorSetting).visibility)

        // The guest holds no key for back, so the dialog shows the message for code "404" and no
        // ikey is kept.
        main.presenter.downloadMobileKey(back)
        TestSupport.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(Utils.getErrorMsg(main, "404"), latestMessage())
        assertNull(main.presenter.ikey)
        main.presenter.downloadMobileKey(front)
        // The key for front arrives in presenter.ikey.
        TestSupport.idleUntil { main.presenter.ikey != null }

        // The lock reports a failed try and then an opening; both rows go up and the table empties.
        Utils.makeLog(main, front, "05")
        // bleDevice is set by hand, so onComplete for an open is handled as if the presenter were
        // linked to front.
        main.presenter.bleDevice = BLEDevice().apply { bleName = front }
        main.presenter.onComplete(REQUEST_BLE_TYPE.TYPE_BLE_OPEN, null)
        // Waits until the app has sent its pending log rows to the server.
        TestSupport.idleUntilLogsSent()

        // The log is read back as the owner, so the owner logs in again.
        logIn("owner@test.kr")
        val logs = JSONArray(Answer().call { getLogList(REQUEST_API_TYPE.TYPE_API_GET_LOGLIST, "20200101000000", "99991231235959", "SN-1") }.body)
        // Each row is compared as result|email|username, in the order the server returns them.
        assertEquals(listOf("-1|guest@test.kr|Guest", "0|guest@test.kr|Guest"),
            (0 until logs.length()).map { logs.getJSONObject(it).run { "${getString("result")}|${getString("email")}|${getString("username")}" } })
    }
}
