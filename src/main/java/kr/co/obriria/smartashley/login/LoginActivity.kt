/*
 * Login screen that checks an email and password, passes them to LoginPresenter and reacts to its
 * success or failure callbacks. If the starting intent carries both "email" and "passwd" extras,
 * it logs in at once without user input. On success that automatic path opens MainActivity before
 * closing, while a manual login just closes. Presenter callbacks are turned into messages for a
 * Handler, so their handling runs on the main thread. Error code "2030" offers a retry with the
 * force flag set, and a hidden button switches test mode after many taps.
 */
package kr.co.obriria.smartashley.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.content.DialogInterface
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.main.MainActivity
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils

class LoginActivity : BaseActivity(), LoginPresenter.View, View.OnClickListener {
    internal lateinit var presenter: LoginPresenter

    /**
     * Set only in initData when both extras are present; it picks the success path and the source
     * of credentials for a forced retry.
     */
    internal var isAuto = false

    /**
     * Created on the main thread with no looper argument, so it is bound to the main looper; what
     * 0 means success and what 1 carries an error code string in obj.
     */
    private var resultHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    if (isAuto) {
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        intent.putExtra(
                            "message",
                            getString(kr.co.obriria.smartashley.R.string.msg_successRegister)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                    // Reached for both automatic and manual logins, so this screen closes after
                    // any successful login.
                    finish()
                }
                1 -> {
                    val code = msg.obj as String
                    // Only code "2030" gets a two-button dialog: confirming repeats the same login
                    // with isForce true, while cancel just closes the dialog.
                    if ("2030" == code) {
                        showMessage(Utils.getErrorMsg(this@LoginActivity, code),
                            getString(kr.co.obriria.smartashley.R.string.confirm),
                            DialogInterface.OnClickListener { dialog, witch ->
                                // An automatic login resends the credentials it was given.
                                if (isAuto) presenter.login(intent.getStringExtra("email")!!, intent.getStringExtra("passwd")!!, true)
                                else login(true)
                            },
                            getString(kr.co.obriria.smartashley.R.string.cancel),
                            null)
                    } else {
                        // Any other code is mapped to text by Utils.getErrorMsg and shown as a
                        // plain message.
                        showMessage(Utils.getErrorMsg(this@LoginActivity, code))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(kr.co.obriria.smartashley.R.layout.activity_login)

        initView()
        initData()
    }

    internal fun initView() {
        var btn = findViewById<Button>(kr.co.obriria.smartashley.R.id.btnBack)
        btn.setOnClickListener(this)

        btn = findViewById<Button>(kr.co.obriria.smartashley.R.id.btnLogin)
        btn.setOnClickListener(this)

        btn = findViewById<Button>(kr.co.obriria.smartashley.R.id.btnTestMode)
        btn.setOnClickListener(this)

        var tv = findViewById<TextView>(kr.co.obriria.smartashley.R.id.btnSignup)
        tv.setOnClickListener(this)

        tv = findViewById<TextView>(kr.co.obriria.smartashley.R.id.btnForgetPassword)
        tv.setOnClickListener(this)
    }

    internal fun initData() {
        presenter = LoginPresenter(this, this)

        val email = intent.getStringExtra("email")
        val passwd = intent.getStringExtra("passwd")

        // Both extras are needed; if either is missing, the screen waits for manual input.
        if (email != null && passwd != null) {
            isAuto = true
            // The first automatic attempt is not forced; forcing happens only through the "2030"
            // retry.
            presenter.login(email, passwd, false)
        }
    }

    internal fun login(isForce: Boolean) {
        var etEmail = findViewById<EditText>(kr.co.obriria.smartashley.R.id.etEmail)
        val email = etEmail.text.toString().trim { it <= ' ' }

        if ("" == email) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.msg_input_email)
            Utils.showPopup(this, errorMsg)
            return
        } else if (!Utils.isEmail(email)) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.errorcode1000)
            Utils.showPopup(this, errorMsg)
            return
        }

        var editText = findViewById<EditText>(kr.co.obriria.smartashley.R.id.etPassword)
        val password = editText.text.toString().trim { it <= ' ' }

        if ("" == password) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.errorPwdEmpty)
            Utils.showPopup(this, errorMsg)
            return
        } else if (password.length < 4 || password.length > 20) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.errorPwdLength2)
            Utils.showPopup(this, errorMsg)
            return
        }

        presenter.login(email, password, isForce)
    }

    /**
     * Counts taps on the hidden test-mode button and goes back to zero after each mode switch.
     */
    private var touch = 0;

    override fun onClick(view: View) {
        when (view.id) {
            kr.co.obriria.smartashley.R.id.btnBack -> finish()

            kr.co.obriria.smartashley.R.id.btnLogin -> login(false)

            kr.co.obriria.smartashley.R.id.btnForgetPassword -> {
                val intent = Intent(this, ForgetPasswordActivity::class.java)
                startActivity(intent)
            }

            kr.co.obriria.smartashley.R.id.btnSignup -> {
                val intent = Intent(this, SignupActivity::class.java)
                startActivity(intent)
            }

            kr.co.obriria.smartashley.R.id.btnTestMode -> {
                // The post-increment compares the old value, so taps 1 to 21 see 0 to 20 and only
                // the 22nd tap passes.
                if (touch++ > 20) {
                    touch = 0;
                    // Stored data and logs are removed before changeMode is called, and isTestMode
                    // is read afterwards to pick which message to show.
                    DataBaseModel.getInstance(this).removeAll()
                    DataBaseModel.getDBInstance(this).removeAllLog()
                    DataBaseModel.getInstance(this).changeMode()

                    if (DataBaseModel.getInstance(this).isTestMode()) {
                        showMessage("축하합니다. 테스터가 되셨습니다.", DialogInterface.OnClickListener { dialogInterface, i ->
                            val packageManager = baseContext.packageManager
                            // Confirming the message restarts the app from its launcher activity
                            // with CLEAR_TOP.
                            val intent = packageManager.getLaunchIntentForPackage(
                                baseContext.packageName
                            )!!
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                        })
                    } else {
                        showMessage("일반모드로 전환되었습니다.", DialogInterface.OnClickListener { dialogInterface, i ->
                            val packageManager = baseContext.packageManager
                            val intent = packageManager.getLaunchIntentForPackage(
                                baseContext.packageName
                            )!!
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                        })
                    }

                }
            }
        }
    }

    override fun onSuccessLogin() {
        // These callbacks only post to resultHandler, so the presenter may call them from any
        // thread.
        resultHandler.sendEmptyMessage(0)
    }

    override fun onFailLogin(error: String) {
        // Message.obtain takes a message from the pool; the error code travels in obj to the what
        // 1 branch of resultHandler.
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = error
        resultHandler.sendMessage(msg)
    }

    override fun showLoading() {

    }

    override fun hideLoading() {

    }
}
