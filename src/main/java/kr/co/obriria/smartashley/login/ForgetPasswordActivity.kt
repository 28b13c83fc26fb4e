/*
 * Lets the user enter an email address to ask for a password reset. Send trims and checks the
 * address locally and stops with a message on an empty or malformed entry. Only a valid address is
 * handed to ForgetPasswordPresenter, which onCreate creates after the buttons are wired. The
 * activity passes itself to the presenter both as its context and as the view that receives
 * loading and result callbacks.
 */
package kr.co.obriria.smartashley.login

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.util.Locale
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.reference.Utils

class ForgetPasswordActivity : BaseActivity(), View.OnClickListener, ForgetPasswordPresenter.View {

    lateinit var presenter: ForgetPasswordPresenter


    internal fun getCurrentLocale(): Locale {
        // From API 24 the configuration holds a list of locales, and its first entry is the
        // primary one; older versions only have the single deprecated field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(kr.co.obriria.smartashley.R.layout.activity_forget_password)

        initView()
        initData()
    }

    internal fun initView() {
        var btn = findViewById<Button>(kr.co.obriria.smartashley.R.id.btnBack)
        btn.setOnClickListener(this)

        btn = findViewById<Button>(kr.co.obriria.smartashley.R.id.btnSend)
        btn.setOnClickListener(this)
    }

    internal fun initData() {
        presenter = ForgetPasswordPresenter(this, this)
    }

    private fun send() {
        var etEmail = findViewById<EditText>(kr.co.obriria.smartashley.R.id.etEmail)
        // Trimming removes spaces and control characters at both ends, so an input of only blanks
        // counts as empty.
        val email = etEmail.text.toString().trim { it <= ' ' }

        if ("" == email) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.msg_input_email)
            showMessage(errorMsg)
            return
        } else if (!Utils.isEmail(email)) {
            val errorMsg = getString(kr.co.obriria.smartashley.R.string.errorcode1000)
            showMessage(errorMsg)
            return
        }

        presenter.send(email)
    }

    override fun onClick(view: View) {
        when (view.id) {
            kr.co.obriria.smartashley.R.id.btnBack -> finish()

            kr.co.obriria.smartashley.R.id.btnSend -> send()
        }
    }
}
