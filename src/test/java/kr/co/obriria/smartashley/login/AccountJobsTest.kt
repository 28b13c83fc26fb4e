/*
 * Each test starts from reset singletons and a fresh BackendServer, whose address is written into
 * the app's server setting. tearDown stops the server again. signUp, signedUp and loggedIn chain
 * sign-up to the log-in screen it opens and then to a stored session, which later tests take as
 * their starting state. Outcomes are read from the popups through TestSupport.message and confirm,
 * and from the DataBaseModel settings. The last test replaces the backend with a bare HttpServer
 * that answers with chosen statuses.
 */
package kr.co.obriria.smartashley.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.TestSupport.confirm
import kr.co.obriria.smartashley.TestSupport.dialog
import kr.co.obriria.smartashley.TestSupport.message
import kr.co.obriria.smartashley.doorlock.password.PasswordActivity
import kr.co.obriria.smartashley.main.MainActivity
import kr.co.obriria.smartashley.model.DataBaseModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** The account jobs, from their screens through the app's server classes to the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private lateinit var server: BackendServer
    /**
     * A getter, not a stored value, so each read goes through getInstance again after reset or
     * removeAll.
     */
    private val prefs get() = DataBaseModel.getInstance(TestSupport.app())
    private val email = "ann@example.com"

    @Before
    fun setUp() {
        TestSupport.reset()
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun text(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Returns without waiting; callers wait for a started screen or a popup.
     */
    private fun signUp(): SignupActivity {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        text(a, R.id.etEmail, email)
        text(a, R.id.etPassword, "pass1234")
        text(a, R.id.etPassword2, "pass1234")
        text(a, R.id.etName, "Ann")
        click(a, R.id.btnSignup)
        return a
    }

    /** Signs up on the sign-up screen; gives the intent of the log-in screen it opens. */
    private fun signedUp(): Intent {
        val a = signUp()
        TestSupport.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    private fun login(password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        text(a, R.id.etEmail, email)
        text(a, R.id.etPassword, password)
        click(a, R.id.btnLogin)
        return a
    }

    private fun loggedIn() {
        // The log-in screen opened by sign-up logs on without any click, which is why only the
        // session flag is awaited.
        Robolectric.buildActivity(LoginActivity::class.java, signedUp()).setup()
        TestSupport.idleUntil { prefs.isLogin() }
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun drawer(main: MainActivity, item: Int) {
        val lv = main.findViewById<ListView>(R.id.lvDrawer)
        // The entry is found by its label, so a change in drawer order does not break the tests.
        val pos = (0 until lv.count).first { lv.adapter.getItem(it) == main.getString(item) }
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
    }

    @Test
    fun signUpCreatesTheAccountThatTheLogInScreenThenUses() {
        // An empty form stops at the first check, the email.
        click(Robolectric.buildActivity(SignupActivity::class.java).setup().get(), R.id.btnSignup)
        assertEquals(TestSupport.app().getString(R.string.msg_input_email), message())

        val next = signedUp()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNotNull(prefs.getDeviceKey())
        Robolectric.buildActivity(LoginActivity::class.java, next).setup()
        TestSupport.idleUntil { prefs.isLogin() }

        // A second sign-up with the same email is refused with errorcode2000.
        signUp()
        assertEquals(TestSupport.app().getString(R.string.errorcode2000), message())
    }

    @Test
    fun logInStoresTheSessionAndShowsAWrongPassword() {
        signedUp()
        login("wrong999")
        // A wrong password shows errorcode2020 and leaves no session.
        assertEquals(TestSupport.app().getString(R.string.errorcode2020), message())
        assertFalse(prefs.isLogin())

        val a = login("pass1234")
        TestSupport.idleUntil { a.isFinishing }
        assertTrue(prefs.isLogin())
        assertEquals("pass1234", prefs.getPassword())
        assertTrue(prefs.getaccessToken()!!.isNotEmpty())
    }

    @Test
    fun logInFromASecondInstallAsksAndForces() {
        loggedIn()
        prefs.removeAll()   // another install: no device key, no session

        val a = login("pass1234")
        // errorcode2030 asks whether to go on, and pressing OK forces the log-in through.
        assertEquals(TestSupport.app().getString(R.string.errorcode2030), confirm())
        TestSupport.idleUntil { a.isFinishing }
        assertTrue(prefs.isLogin())
    }

    @Test
    fun forgottenPasswordMailsOneThatLogsIn() {
        signedUp()
        val a = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        text(a, R.id.etEmail, email)
        click(a, R.id.btnSend)
        assertEquals(a.getString(R.string.check_email), confirm())
        assertTrue(a.isFinishing)

        // The backend records the password it mails, and that password logs in.
        val b = login(server.lastMailTo(email))
        TestSupport.idleUntil { b.isFinishing }
        assertTrue(prefs.isLogin())
    }

    @Test
    fun passwordChangeFromTheDrawer() {
        loggedIn()
        val main = main()
        drawer(main, R.string.title_password)
        val a = Robolectric.buildActivity(PasswordActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        text(a, R.id.etOriginPassword, "pass1234")
        text(a, R.id.etNewPassword, "newpass55")
        text(a, R.id.etNewPasswordConfirm, "newpass55")
        click(a, R.id.rlChangeUserPassword)
        assertEquals(a.getString(R.string.msg_passwordChanged), message())
        assertEquals("newpass55", prefs.getPassword())

        // After the change the old password is refused.
        login("pass1234")
        assertEquals(a.getString(R.string.errorcode2020), message())
    }

    @Test
    fun logOutFromTheDrawerEndsTheSession() {
        loggedIn()
        val main = main()
        drawer(main, R.string.signOut)
        assertEquals(main.getString(R.string.msg_wantLogout), confirm())
        TestSupport.idleUntil { !prefs.isLogin() }
        val lv = main.findViewById<ListView>(R.id.lvDrawer)
        // After logging out the drawer shrinks to four entries, the last of which is sign-in.
        TestSupport.idleUntil { lv.count == 4 }
        assertEquals(main.getString(R.string.signIn), lv.adapter.getItem(3))

        // No session is left on the server, so logging in again asks nothing.
        val a = login("pass1234")
        TestSupport.idleUntil { a.isFinishing }
        assertTrue(prefs.isLogin())
    }

    @Test
    fun withdrawalFromTheDrawerDeletesTheAccount() {
        loggedIn()
        val main = main()
        drawer(main, R.string.leave_member)
        // Withdrawal asks twice before the account is deleted.
        confirm()
        confirm()
        assertEquals(main.getString(R.string.leave_complete), message())
        TestSupport.idleUntil { !prefs.isLogin() }

        login("pass1234")
        // After deletion the account is unknown, and errorcode2010 is shown.
        assertEquals(main.getString(R.string.errorcode2010), message())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallReplayed() {
        loggedIn()
        val token = prefs.getaccessToken()
        val refresh = prefs.getRefreshtoken()
        server.expireAccessTokens()

        val main = main()   // asks for its door list on resume
        // The footer showing means the door-list call succeeded after the token refresh and the
        // replay.
        TestSupport.idleUntil { main.findViewById<View>(R.id.rlFooter).visibility == View.VISIBLE }
        assertNotEquals(token, prefs.getaccessToken())
        assertNotEquals(refresh, prefs.getRefreshtoken())
        // The refresh happened without any popup.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun serverThreadReportsOtherStatusesBadBodiesLostServersAndNoNetwork() {
        // A status other than 200/400/401 still hands its body on; sign-in reads the errorCode in it.
        val replies = ArrayDeque(listOf(404 to """{"errorCode":"2010"}""", 400 to "Bad Request", 204 to ""))
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            val (status, body) = replies.removeFirst()
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        // The context "/" answers any path, including the app's /app-api/ prefix.
        prefs.setServerUrl("http://127.0.0.1:${http.address.port}/app-api/")
        val app = TestSupport.app()

        login("pass1234")
        assertEquals(app.getString(R.string.errorcode2010), message())
        login("pass1234")
        // A 400 with a body that is not JSON gives errorcode9999 with ErrorCode:-1.
        assertEquals(app.getString(R.string.errorcode9999) + "\nErrorCode:-1", message())
        // a success with no body at all still gets an answer
        login("pass1234")
        assertEquals(app.getString(R.string.errorcode9999) + "\nErrorCode:9999", message())
        http.stop(0)
        // With the server stopped the connection fails, and the disconnect message is shown.
        login("pass1234")
        assertEquals(app.getString(R.string.disconnectDoor), message())

        // With no active network the app shows errorcode9998 without reaching the server.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        login("pass1234")
        assertEquals(app.getString(R.string.errorcode9998), message())
    }
}
