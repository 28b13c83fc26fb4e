/*
 * Checks the user ID from the enroll popup once it is confirmed, and enrolls a key only for an
 * entry of exactly four characters; empty, short and long entries each show their own message
 * instead.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class DKeyEnrollResultListener(private val listener: DKeyMenuListener) : BaseActivity.OnResult {

    override fun onResult(result: Boolean, userID: String) {
        // A cancelled popup (result false) does nothing.
        if (result) {
            if (userID.isEmpty()) {
                listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
            } else if (userID.length < 4) {
                listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
            } else if (userID.length > 4) {
                listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
            } else {
                // Leading zeros are dropped, so "0105" enrolls ID 105.
                val id = userID.toInt()
                listener.activity.presenter.enrollDkey(id)
            }
        }
    }
}
