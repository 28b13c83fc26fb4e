/*
 * Sends sign-up details through APIModel and turns its callbacks into view results. A reply whose
 * JSON holds a non-empty device key stores that key in DataBaseModel and reports success. A reply
 * without the key, or one that fails to parse, reports failure code 9999. API errors pass their
 * own code to the view.
 */
package kr.co.obriria.smartashley.login

import android.content.Context

import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.model.DataBaseModel

import org.json.JSONObject

class SignupPresenter(internal var mContext: Context, internal var view: View) : APIModel.ApiConstract {
    private var apiModel = APIModel(mContext, this)


    /**
     * hideLoading is called before every success or failure callback.
     */
    interface View {

        fun showLoading()

        fun hideLoading()

        fun onSuccessSignup()

        fun onFailSignup(error: String)
    }

    fun signUp(email: String, password: String, name: String) {
        view.showLoading()

        apiModel.signUp(email, password, name)
    }

    override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_SIGNUP -> {
                val result = response as String?
                if (result != null) {
                    try {
                        val resultMap = JSONObject(result)

                        val devicekey = resultMap.optString("devicekey", "")

                        if (devicekey.isNotEmpty()) {
                            DataBaseModel.getInstance(mContext).setDeviceKey(devicekey)
                            view.hideLoading()
                            view.onSuccessSignup()
                        } else {
                            view.hideLoading()
                            view.onFailSignup("9999")
                        }
                    } catch (e: Exception) {
                        // Unparseable JSON is logged and then reported the same way as a missing
                        // key.
                        e.printStackTrace()
                        view.hideLoading()
                        view.onFailSignup("9999")
                    }
                }
            }
        }
    }

    override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
        when (type) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_SIGNUP -> {
                view.hideLoading()
                view.onFailSignup(error)
            }
        }
    }
}
