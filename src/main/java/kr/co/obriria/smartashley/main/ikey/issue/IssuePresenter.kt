/*
 * Starts issuing a mobile key for a screen and reacts to the server's answer. issueMobilekey shows
 * the loading state, then on a new thread converts the validity range and passes the request, with
 * the current device serial, to the APIModel built in init. APIModel reports back through
 * onResponse or onErrorResponse, which hide the loading state and then close the screen or show
 * the error.
 */
package kr.co.obriria.smartashley.main.ikey.issue

import android.content.Context
import android.content.DialogInterface

import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.reference.Utils

internal class IssuePresenter(internal var mContext: Context, internal var view: View) : APIModel.ApiConstract {

    interface View {
        fun showLoading()
        fun hideLoading()
        fun showMessage(statement: String, listener: DialogInterface.OnClickListener?)
        fun showErrorMessage(error: String)
        fun showToastPopup(statement: String)
        fun finish()
    }

    private var apiModel: APIModel

    init {
        apiModel = APIModel(mContext, this)
    }

    /**
     * Both bounds must convert to a non-null string of at least 12 characters, or the worker
     * thread throws before any request is sent.
     */
    fun issueMobilekey(email: String, username: String, userid: String, bvaliddt: String, evaliddt: String, isExtend: String) {
        view.showLoading()
        Thread(Runnable {
            // The API expects GMT timestamps cut to yyyyMMddHHmm
            val from = Utils.convertLocalToGMT(bvaliddt)!!.substring(0, 12)
            val to = Utils.convertLocalToGMT(evaliddt)!!.substring(0, 12)
            // serialno is sent as null when no current device is set.
            apiModel.issueMobilekey(BaseValue.REQUEST_API_TYPE.TYPE_API_ISSUE_MOBILEKEY, BaseApplication.CURRENT_DEVICE?.serialno, email, username, userid, from, to, isExtend)
        }).start()
    }

    /**
     * Loading is hidden for every type, but only the issue type closes the screen; the response
     * body is not read.
     */
    override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_ISSUE_MOBILEKEY -> {
                view.finish()
            }
        }
    }

    override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_ISSUE_MOBILEKEY -> {
                view.showErrorMessage(error)
            }
        }
    }
}
