/*
 * Asks for a password and, once the presenter reports a nearby BLE device, passes the device's
 * MAC, the password and a user or admin auth level to LoginDialogPresenter.connectDevice. The
 * caller picks the flow through the REQUEST extra. Connect leads to SettingActivity, and register
 * leads to a popup asking for a door name, group and sub-group. The presenter answers through the
 * View callbacks onFoundDevice and goNext. Scanning starts on resume and is cancelled on pause, on
 * Cancel and on every OK tap.
 */
package kr.co.obriria.smartashley.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.doorlock.settings.SettingActivity
import kr.co.obriria.smartashley.reference.ble.BLEDevice

class LoginDialog : BaseActivity(), View.OnClickListener, LoginDialogPresenter.View {
    /**
     * Holds the REQUEST extra, with -1 marking a missing value; goNext branches on it.
     */
    private var requestCode: Int = 0

    lateinit var presenter: LoginDialogPresenter

    /**
     * MAC of the last device found, used for every connect attempt.
     */
    private var mac = ""
    /**
     * Group and sub-group from the caller. When non-empty they are prefilled and locked in the
     * register popup.
     */
    private var group: String? = ""
    private var subGroup: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_dialog)
        // The intent must carry extras or the !! throws. finish() below does not end this method,
        // so views and the presenter are still set up.
        val bundle = intent.extras!!
        requestCode = bundle.getInt(REQUEST, -1)
        if (requestCode == -1) {
            finish()
        }

        initView()
        initData()
    }

    override fun onResume() {
        super.onResume()
        // presenter is created by initData inside onCreate, which runs before onResume, so the
        // lateinit is already set here.
        presenter.setCallback()
        presenter.findDevice()
    }

    override fun onPause() {
        super.onPause()
        presenter.cancelFindDevice()
        presenter.setBackgroundCallback()
    }

    internal fun initView() {
        findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        findViewById<Button>(R.id.btnCancel).setOnClickListener(this)
    }

    internal fun initData() {
        findViewById<ToggleButton>(R.id.tbAuth).isChecked = false
        presenter = LoginDialogPresenter(this, this)
        group = intent.getStringExtra("GROUP")
        subGroup = intent.getStringExtra("SUB_GROUP")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                presenter.cancelFindDevice()
                presenter.disconnectDevice()

                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.btnOk -> {
                presenter.cancelFindDevice()
                // The password must be 4 to 16 characters inclusive: "1234" passes, while a 3- or
                // 17-character entry shows the length error.
                if (findViewById<EditText>(R.id.etInputBox).text.toString().length >= 4 && findViewById<EditText>(R.id.etInputBox).text.toString().length <= 16) {
                    // A checked toggle logs in with admin rights
                    if (findViewById<ToggleButton>(R.id.tbAuth).isChecked) {
                        presenter.connectDevice(mac, findViewById<EditText>(R.id.etInputBox).text.toString(), AUTH_ADMIN, requestCode)
                    } else {
                        presenter.connectDevice(mac, findViewById<EditText>(R.id.etInputBox).text.toString(), AUTH_USER, requestCode)
                    }
                } else {
                    val msg = getString(R.string.errorPwdLength)
                    showMessage(msg)
                }
            }
        }
    }

    /**
     * Enables OK and records the MAC for connectDevice. A null MAC leaves the previous value in
     * place.
     */
    override fun onFoundDevice(bleDevice: BLEDevice) {
        findViewById<Button>(R.id.btnOk).isEnabled = true
        bleDevice.mac?.let {
            mac = it
        }
    }

    override fun goNext() {
        // Request code 0 opens SettingActivity and closes this screen, 1 keeps it open for the
        // register popup, and any other value does nothing.
        when (requestCode) {
            REQUESTCODE_CONNECT_DEVICE -> {
                val intent = Intent(this, SettingActivity::class.java)
                startActivity(intent)
                finish()
            }
            REQUESTCODE_REGIST_DEVICE -> showInputPopup()
        }
    }

    fun showInputPopup() {
        val dialogRef = AlertDialog.Builder(this)
        dialogRef.setMessage(getString(R.string.msg_enterBynameDoorLock))

        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_register, null)

        val etByname = dialogView.findViewById<View>(R.id.etName) as EditText
        etByname.hint = getString(R.string.doorName)

        val etGroup = dialogView.findViewById<View>(R.id.etGroup) as EditText
        etGroup.hint = getString(R.string.groupName)
        if (null != group && "" != group) {
            etGroup.setText(group)
            etGroup.isEnabled = false
        }

        val etSubGroup = dialogView.findViewById<View>(R.id.etSubGroup) as EditText
        etSubGroup.hint = getString(R.string.subGroupName)
        if (null != subGroup && "" != subGroup) {
            etSubGroup.setText(subGroup)
            etSubGroup.isEnabled = false
        }

        dialogRef.setView(dialogView)

        dialogRef.setPositiveButton(getString(R.string.confirm)
        ) { dialog, which ->

            val byname = etByname.text.toString()
            val group = etGroup.text.toString()
            val subGroup = etSubGroup.text.toString()

            // A non-empty door name registers the device with the entered group and sub-group. An
            // empty name shows a message whose button disconnects and closes the screen instead.
            if ("" != byname) {
                presenter.registDevice(byname, group, subGroup, false)
            } else {
                val msg = getString(R.string.msg_enterBynameDoorLock)
                showMessage(msg, DialogInterface.OnClickListener { dialog, which ->
                    presenter.disconnectDevice()
                    finish()
                })
            }
        }

        // Cancelling the popup drops the connection and closes the screen without registering.
        dialogRef.setNegativeButton(getString(R.string.cancel)
        ) { dialog, which ->
            presenter.disconnectDevice()
            finish()
        }

        val previewDlg = dialogRef.show()
        // The message view exists only after show(), so centering the prompt text has to follow
        // that call.
        val previewTv = previewDlg.findViewById<View>(android.R.id.message) as TextView
        previewTv.gravity = Gravity.CENTER

        previewDlg.show()
    }

    companion object {
        const val REQUEST = "REQUEST"

        const val REQUESTCODE_CONNECT_DEVICE = 0
        const val REQUESTCODE_REGIST_DEVICE = 1

        const val KEY_MAC = "mac"
        const val KEY_INPUT = "input"
        const val KEY_AUTH = "auth"

        /**
         * Auth levels for connectDevice: 1 when the toggle is unchecked, 2 when it is checked.
         */
        const val AUTH_USER = 1
        const val AUTH_ADMIN = 2
    }
}
