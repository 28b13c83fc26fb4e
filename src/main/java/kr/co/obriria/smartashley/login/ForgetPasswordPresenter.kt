/*
 * Sends a forgot-password request for an email through APIModel on a background thread and turns
 * the reply into calls on its View. In init it registers itself as APIModel's callback, so
 * onResponse or onErrorResponse is expected after each send. Both callbacks hide the loading
 * indicator that send showed.
 */
package kr.co.obriria.smartashley.login

import android.content.Context
import android.content.DialogInterface
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_API_TYPE
import kr.co.obriria.smartashley.model.APIModel

class ForgetPasswordPresenter(mContext: Context, view: View) : APIModel.ApiConstract {

    interface View {
        fun showLoading()
        fun hideLoading()
        fun showMessage(message: String, listener: DialogInterface.OnClickListener?)
        fun showErrorMessage(errorCode: String)
        fun finish()
    }

    private var apiModel: APIModel

    internal var mContext: Context
    internal var view: View

    init {
        this.mContext = mContext
        this.view = view

        this.apiModel = APIModel(this.mContext, this)
    }

    fun send(email: String) {
        this.view.showLoading()

        // The request runs on a new thread, so only showLoading happens before send returns.
        Thread {
            apiModel.findPassword(REQUEST_API_TYPE.TYPE_API_FIND_PASSWORD, email)
        }.start()
    }

    override fun onResponse(type: REQUEST_API_TYPE, response: Any?) {
        this.view.hideLoading()

        when (type) {
            REQUEST_API_TYPE.TYPE_API_FIND_PASSWORD -> {
                var msg = mContext.getString(R.string.check_email)
                // Dismissing the confirmation closes the reset screen.
                this.view.showMessage(msg, DialogInterface.OnClickListener { dialog, which ->
                    this.view.finish()
                })

            }

            else -> {}
        }
    }

    override fun onErrorResponse(type: REQUEST_API_TYPE, error: String) {
        this.view.hideLoading()

        this.view.showErrorMessage(error)

    }

}
