/*
 * Screen for creating an account. The sign-up button checks the form fields in a fixed order and
 * passes them to SignupPresenter, which reports back through onSuccessSignup or onFailSignup. Both
 * callbacks post a message to resultHandler, and its handleMessage does the UI work. On success it
 * opens LoginActivity with the entered email and password as extras and closes this screen; on
 * failure it shows the message for the returned error code.
 */
package kr.co.obriria.smartashley.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.EditText

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.reference.Utils

class SignupActivity : BaseActivity(), SignupPresenter.View, View.OnClickListener {

    /**
     * Created in initData, which onCreate runs after the click listeners are set.
     */
    lateinit var presenter: SignupPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        this.initView()
        this.initData()
    }

    internal fun initView() {
        val btnBack = findViewById<Button>(R.id.btnBack)
        val btnSignup = findViewById<Button>(R.id.btnSignup)

        btnBack.setOnClickListener(this)
        btnSignup.setOnClickListener(this)
    }

    internal fun initData() {
        presenter = SignupPresenter(this, this)
    }

    private fun signUp() {
        val etEmail = findViewById<EditText>(R.id.etEmail)
        // Trimming drops every leading and trailing character at or below a space, so a field
        // holding only spaces reads as empty.
        val email = etEmail.text.toString().trim { it <= ' ' }
        if ("" == email) {
            Utils.showPopup(this, getString(R.string.msg_input_email))
            return
        }

        if (!Utils.isEmail(email)) {
            Utils.showPopup(this, getString(R.string.errorcode1000))
            return
        }

        val etPassword = findViewById<EditText>(R.id.etPassword)
        val password = etPassword.text.toString().trim { it <= ' ' }
        if ("" == password) {
            Utils.showPopup(this, getString(R.string.errorPwdEmpty))
            return
        }

        // Length is counted after trimming and both bounds are inclusive: 4 to 20 characters pass,
        // so "abc" (3) is rejected.
        if (password.length < 4 || password.length > 20) {
            Utils.showPopup(this, getString(R.string.errorPwdLength2))
            return
        }

        val etPassword2 = findViewById<EditText>(R.id.etPassword2)
        val password2 = etPassword2.text.toString().trim { it <= ' ' }
        if ("" == password2) {
            Utils.showPopup(this, getString(R.string.errorPwdEmpty))
            return
        }

        // The first check that fails shows its popup and stops, so the two passwords are compared
        // only once both are non-empty.
        if (password != password2) {
            Utils.showPopup(this, getString(R.string.msg_wrongPassword))
            return
        }

        val etName = findViewById<EditText>(R.id.etName)
        val name = etName.text.toString()
        if ("" == name) {
            Utils.showPopup(this, getString(R.string.msg_input_name))
            return
        }

        presenter.signUp(email, password, name)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBack -> finish()
            R.id.btnSignup -> this.signUp()
        }
    }

    override fun onSuccessSignup() {
        resultHandler.sendEmptyMessage(SUCCESS)
    }

    override fun onFailSignup(error: String) {
        // The error code travels in msg.obj, and handleMessage casts it back to String.
        val msg = Message.obtain()
        msg.what = FAIL
        msg.obj = error
        resultHandler.sendMessage(msg)
    }

    private val resultHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SUCCESS -> {
                    val intent = Intent(this@SignupActivity, LoginActivity::class.java)
                    // Values are read again from the fields and trimmed as in signUp, so they
                    // match what was sent.
                    intent.putExtra("email", findViewById<EditText>(R.id.etEmail).text.toString().trim { it <= ' ' })
                    intent.putExtra("passwd", findViewById<EditText>(R.id.etPassword).text.toString().trim { it <= ' ' })
                    // CLEAR_TOP reuses a LoginActivity already in the back stack and removes the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
                FAIL -> {
                    val error = msg.obj as String
                    Utils.showPopup(this@SignupActivity, Utils.getErrorMsg(this@SignupActivity, error))
                }
            }
        }
    }

    companion object {
        /**
         * Values for the what field of messages sent to resultHandler.
         */
        const val SUCCESS = 0
        const val FAIL = 1
    }
}
