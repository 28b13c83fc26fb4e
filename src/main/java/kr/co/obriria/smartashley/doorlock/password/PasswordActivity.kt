/*
 * Lets the user change one of three passwords (user, master or API), picked by the serializable
 * "type" extra. onCreate hooks up the back and change buttons, reads the type, creates the
 * presenter and sets the three input fields to numeric or text password entry. For user and
 * master, the current password comes back from the presenter through onSuccessGetPassword; for API
 * it is read from DataBaseModel. On the change button, the trimmed fields pass through checkValid
 * before the matching presenter setter runs.
 */
package kr.co.obriria.smartashley.doorlock.password

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.main.MainActivity
import kr.co.obriria.smartashley.model.DataBaseModel

class PasswordActivity : BaseActivity(), PasswordPresenter.View, View.OnClickListener {

    /**
     * Besides choosing the presenter call, the type sets the keyboard (digits for user and master,
     * text for API) and the length limit (4–16 or 4–20).
     */
    enum class PASSWORD_TYPE {
        TYPE_USER,
        TYPE_MASTER,
        TYPE_API
    }

    lateinit var presenter: PasswordPresenter
    /**
     * Stays null if the extra is missing or cannot be cast; initData then calls finish().
     */
    internal var type: PASSWORD_TYPE? = null

    /**
     * Stored current password that checkValid compares against. It stays empty until it is loaded,
     * so a check made before onSuccessGetPassword arrives compares against "".
     */
    private var originPassword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        initView()
        initData()
    }

    override fun onResume() {
        super.onResume()
        // presenter is assigned in initData during onCreate, which runs before onResume, so the
        // lateinit field is set by this point.
        presenter.setCallback()
    }

    override fun onPause() {
        super.onPause()
        presenter.setBackgroundCallback()
    }

    internal fun initView() {
        findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        findViewById<Button>(R.id.rlChangeUserPassword).setOnClickListener(this)
    }

    internal fun initData() {
        try {
            // A missing extra casts null to a non-null type and throws, so both a missing and a
            // wrong-typed extra end up in the catch.
            type = intent.getSerializableExtra("type") as PasswordActivity.PASSWORD_TYPE
        } catch (e: Exception) {
            finish()
        }
        if(type == null) {
            finish()
        }

        presenter = PasswordPresenter(this, this)

        when(type) {
            PasswordActivity.PASSWORD_TYPE.TYPE_USER -> {
                // Digit-only masked entry; the same setting is applied to all three fields.
                findViewById<EditText>(R.id.etOriginPassword).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPassword).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPasswordConfirm).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                // The value is delivered to onSuccessGetPassword, which fills originPassword.
                presenter.getUserPassword()
            }
            PasswordActivity.PASSWORD_TYPE.TYPE_MASTER -> {
                findViewById<EditText>(R.id.etOriginPassword).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPassword).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPasswordConfirm).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                presenter.getMasterPassword()
            }
            PasswordActivity.PASSWORD_TYPE.TYPE_API -> {
                findViewById<EditText>(R.id.etOriginPassword).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPassword).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                findViewById<EditText>(R.id.etNewPasswordConfirm).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                // A null stored value becomes "", so any non-empty current password typed in will
                // then fail the comparison.
                originPassword = DataBaseModel.getInstance(this).getPassword() ?: ""
            }
        }
    }

    internal fun changePassword() {
        // This local shadows the field. It is passed to checkValid as currentPassword and checked
        // there against the field.
        val originPassword = findViewById<EditText>(R.id.etOriginPassword).text.toString().trim()
        val newPassword = findViewById<EditText>(R.id.etNewPassword).text.toString().trim()
        val newPasswordConfirm = findViewById<EditText>(R.id.etNewPasswordConfirm).text.toString().trim()

        // checkValid has already shown the reason, so returning is all that is needed here.
        if (!checkValid(originPassword, newPassword, newPasswordConfirm))
            return

        when(type) {
            PasswordActivity.PASSWORD_TYPE.TYPE_USER -> {
                presenter.setUserPassword(newPassword)
            }
            PasswordActivity.PASSWORD_TYPE.TYPE_MASTER -> {
                presenter.setMasterPassword(newPassword)
            }
            PasswordActivity.PASSWORD_TYPE.TYPE_API -> {
                presenter.setAPIPassword(newPassword)
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows a message and returns false.
     * Example: user type, stored "1234", typed current "1234", new "123": the first three checks
     * pass, then the length check rejects "123" with errorPwdLength.
     */
    internal fun checkValid(currentPassword : String, newPassword : String, newPasswordConfirm : String) : Boolean {
        when(type) {
            PasswordActivity.PASSWORD_TYPE.TYPE_USER, PasswordActivity.PASSWORD_TYPE.TYPE_MASTER -> {
                if("" == currentPassword) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(currentPassword.length < 4 || currentPassword.length > 16) {
                    showMessage(getString(R.string.errorPwdLength))
                    return false
                }
                else if(originPassword != currentPassword) {    // 원래 비밀번호와 다름
                    showMessage(getString(R.string.msg_wrongPassword))
                    return false
                }

                if("" == newPassword) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(newPassword.length < 4 || newPassword.length > 16) {
                    showMessage(getString(R.string.errorPwdLength))
                    return false
                }

                if("" == newPasswordConfirm) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(newPasswordConfirm != newPassword) {
                    showMessage(getString(R.string.msg_wrongPassword))
                    return false
                }
            }
            PasswordActivity.PASSWORD_TYPE.TYPE_API -> {
                if("" == currentPassword) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(currentPassword.length < 4 || currentPassword.length > 20) {
                    showMessage(getString(R.string.errorPwdLength2))
                    return false
                }
                else if(originPassword != currentPassword) {    // 원래 비밀번호와 다름
                    showMessage(getString(R.string.msg_wrongPassword))
                    return false
                }

                if("" == newPassword) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(newPassword.length < 4 || newPassword.length > 20) {
                    showMessage(getString(R.string.errorPwdLength2))
                    return false
                }

                if("" == newPasswordConfirm) {
                    showMessage(getString(R.string.errorPwdEmpty))
                    return false
                }
                else if(newPasswordConfirm != newPassword) {
                    showMessage(getString(R.string.msg_wrongPassword))
                    return false
                }
            }
        }
        // Also reached when type is null, because the when has no else branch and no checks run.
        return true
    }

    /**
     * Called back after getUserPassword or getMasterPassword; later validations compare against
     * this value.
     */
    override fun onSuccessGetPassword(password: String) {
        originPassword = password
    }

    override fun onFailBLE(error: String) {
        // Only shows the error; the screen stays open.
        showErrorMessage(error)
    }

    override fun onDisconnected() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes the
        // activities above it, and finish() closes this screen.
        val i = Intent(this, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i)
        finish()
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.btnBack -> finish()
            R.id.rlChangeUserPassword -> {
                changePassword()
            }
        }
    }
}
