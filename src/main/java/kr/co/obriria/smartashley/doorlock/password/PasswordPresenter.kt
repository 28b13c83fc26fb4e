/*
 * Coordinates a password screen with two back ends: BLE commands that read or write the user and
 * master passwords on a door lock, and an API call that changes the account password. Each request
 * method shows loading and runs the model call on a new thread. Results return through the
 * BleConstract and ApiConstract callbacks, which hide loading and pass the outcome to View. User
 * and master requests share the same GET and SET request types, so their results are handled
 * alike.
 */
package kr.co.obriria.smartashley.doorlock.password

import android.content.Context
import android.content.DialogInterface

import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel

/**
 * Implementing both contracts lets one presenter act as the callback for both the BLE model and
 * the API model.
 */
class PasswordPresenter(mContext: Context, view: PasswordPresenter.View) : BLEModel.BleConstract, APIModel.ApiConstract {

    var bleModel: BLEModel
    var apiModel: APIModel

    internal var mContext: Context

    internal var view: PasswordPresenter.View

    interface View {
        fun finish()

        fun showLoading()
        fun hideLoading()

        fun showMessage(message: String, listener: DialogInterface.OnClickListener?)
        fun onDisconnected()

        fun onFailBLE(error: String)

        fun onSuccessGetPassword(password: String)

        fun showErrorMessage(errorCode: String)
    }

    init {
        this.mContext = mContext
        this.view = view
        bleModel = BLEModel.getInstance(mContext, this)
        apiModel = APIModel(mContext, this)
    }

    /**
     * Points the BLE model's callbacks back at this presenter.
     */
    fun setCallback() {
        bleModel.setCallback(this)
    }

    fun setBackgroundCallback() {
        bleModel.setBackgroundCallback()
    }

    fun getUserPassword() {
        view.showLoading()
        // The BLE call runs off the calling thread. The callbacks below pair each showLoading with
        // a hideLoading.
        Thread {
            bleModel.getUserPassword(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_PASSWORD)
        }.start()
    }

    fun setUserPassword(password: String) {
        view.showLoading()
        Thread {
            // toByteArray uses UTF-8 by default, matching String(bytes) when a password is read
            // back in onComplete.
            bleModel.setUserPassword(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_PASSWORD, password.toByteArray())
        }.start()
    }

    fun getMasterPassword() {
        view.showLoading()
        Thread {
            // This reuses TYPE_BLE_GET_PASSWORD, so onComplete cannot tell a master password from
            // a user password.
            bleModel.getMasterPassword(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_PASSWORD)
        }.start()
    }

    fun setMasterPassword(password: String) {
        view.showLoading()
        Thread {
            bleModel.setMasterPassword(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_PASSWORD, password.toByteArray())
        }.start()
    }

    fun disconnectDevice() {
        bleModel.disconnectDevice(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DISCONNECT_DEVICE)
    }

    fun setAPIPassword(newpasswd: String){
        view.showLoading()
        Thread {
            // Sends the locally stored user number, email and current password together with the
            // new password.
            val userno = DataBaseModel.getInstance(mContext).getUserno()
            val email = DataBaseModel.getInstance(mContext).getEmail()
            val password = DataBaseModel.getInstance(mContext).getPassword()
            apiModel.changePassword(BaseValue.REQUEST_API_TYPE.TYPE_API_CHANGE_PASSWORD, userno, email, password, newpasswd)
        }.start()
    }


    override fun onComplete(type: BaseValue.REQUEST_BLE_TYPE, obj: Any?) {
        view.hideLoading()

        // The first 16 bytes are the packet header; extra data follows it
        val packet16 = VirdiBLeDataUtil.getbytes(obj as ByteArray, 0, HeaderPacket16.PACKET_SIZE)
        // This cast requires obj to be a ByteArray at least PACKET_SIZE long.
        val header = HeaderPacket16(packet16)

        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_PASSWORD -> {
                try {
                    // The payload starts right after the header and is extraDataLen bytes long.
                    // For example, if the header gives 4, bytes 16 to 19 are decoded as the
                    // password. A failure is reported as error "102" through onError, which calls
                    // onFailBLE.
                    val bytes = VirdiBLeDataUtil.getbytes(obj, HeaderPacket16.PACKET_SIZE, header.extraDataLen)
                    view.onSuccessGetPassword(String(bytes))
                } catch (exception: Exception) {
                    onError(type, "102", null)
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_PASSWORD -> {
                val msg = mContext.getString(R.string.msg_passwordChanged)
                // Dismissing the confirmation dialog closes the screen.
                view.showMessage(msg,
                        DialogInterface.OnClickListener { dialog, which ->
                            view.finish()
                        })
            }
        }
    }

    override fun onError(type: BaseValue.REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        view.hideLoading()

        when (type) {
            // Other request types only hide the loading indicator.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_PASSWORD, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_PASSWORD -> {
                view.onFailBLE(errorCode)
            }
        }
    }

    override fun onDeviceDisconnected(type: BaseValue.REQUEST_BLE_TYPE) {
        view.hideLoading()
        view.onDisconnected()
    }

    override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_CHANGE_PASSWORD -> {
                // The response is stored as the new local password. A later setAPIPassword then
                // sends it as the current password.
                val newPassword = response as String?
                DataBaseModel.getInstance(mContext).setPassword(newPassword)

                val msg = mContext.getString(R.string.msg_passwordChanged)
                view.showMessage(msg,
                        DialogInterface.OnClickListener { dialog, which ->
                            view.finish()
                        })
            }
        }
    }

    override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
        view.hideLoading()
        // The error string is passed to the View as an error code.
        view.showErrorMessage(error)
    }
}
