/*
 * Runs the login flow between a screen and APIModel. login shows the loading state, sends the
 * credentials with the stored device key, and keeps the email and password in fields until
 * APIModel calls onResponse or onErrorResponse. A reply carrying a user number, refresh token and
 * device key is stored in DataBaseModel along with those held credentials before the view hears of
 * success. Every other outcome hides the loading state and reports a failure code to the view.
 */
package kr.co.obriria.smartashley.login

import android.content.Context

import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.DataBaseModel

import org.json.JSONObject

class LoginPresenter(internal var mContext: Context, internal var view: View) : APIModel.ApiConstract {
    /**
     * Callbacks the screen implements; the presenter calls hideLoading before each success or
     * failure callback.
     */
    interface View {
        fun showLoading()

        fun hideLoading()

        fun onSuccessLogin()

        fun onFailLogin(error: String)
    }

    private var apiModel = APIModel(mContext, this)

    /**
     * Held from the latest login call until the reply, so they are written to storage only on
     * success.
     */
    private var tempEmail: String? = null
    private var tempPassword: String? = null

    fun login(email: String, password: String, force: Boolean) {
        view.showLoading()
        var deviceKey: String? = DataBaseModel.getInstance(mContext).getDeviceKey()
        // A missing stored key is sent as an empty string instead of null.
        deviceKey = if (deviceKey == null) "" else deviceKey

        tempEmail = email
        tempPassword = password
        apiModel.login(email, password, "", deviceKey, force)
    }

    override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_LOGIN -> {
                val result = response as String?
                if (result != null) {
                    try {
                        val resultMap = JSONObject(result)

                        val userno = resultMap.optString("userno", "")
                        val refreshtoken = resultMap.optString("refreshtoken", "")
                        val devicekey = resultMap.optString("devicekey", "")

                        // All three values must be non-empty; a reply such as {"userno":"7"} with
                        // no token counts as a failure and stores nothing.
                        if (userno.isNotEmpty() && refreshtoken.isNotEmpty() && devicekey.isNotEmpty()) {
                            DataBaseModel.getInstance(mContext).setUserno(userno)
                            DataBaseModel.getInstance(mContext).setRefreshtoken(refreshtoken)
                            DataBaseModel.getInstance(mContext).setDeviceKey(devicekey)
                            DataBaseModel.getInstance(mContext).setEmail(tempEmail)
                            DataBaseModel.getInstance(mContext).setPassword(tempPassword)

                            view.hideLoading()
                            view.onSuccessLogin()
                            return
                        } else {
                            view.hideLoading()
                            view.onFailLogin("9999")
                            return
                        }
                    } catch (e: Exception) {
                        // Malformed JSON falls through to the shared failure path below, which
                        // also clears the held credentials.
                        e.printStackTrace()
                    }
                }

                view.hideLoading()
                view.onFailLogin("9999")
                tempPassword = null
                tempEmail = null
            }
        }
    }

    override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_LOGIN -> {
                view.hideLoading()
                view.onFailLogin(error)
                tempEmail = null
            }
        }
    }
}
