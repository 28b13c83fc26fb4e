/*
 * Validates the user ID typed into the enroll-fingerprint popup and passes a four-character entry
 * as an integer to the presenter's enrollUserFinger. Empty, shorter and longer entries each get
 * their own message.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class UserFingerEnrollResult internal constructor(private val parent: UserFingerMenuClickListener) :
    BaseActivity.OnResult {

    override fun onResult(result: Boolean, value: String) {
        if (result) {
            // Unlike the delete path, an empty entry sends nothing and only asks for an ID.
            if (value.isEmpty())
                parent.activity.showMessage(
                    parent.activity.getString(R.string.msg_input_userid)
                )
            else if (value.length < 4)
                parent.activity.showMessage(
                    parent.activity.getString(R.string.id_lenght_error)
                )
            else if (value.length > 4) {
                parent.activity.showMessage(
                    parent.activity.getString(R.string.msg_size_overflow_userid)
                )
            } else {
                // For example, "0100" becomes 100.
                val userId = value.toInt()
                parent.activity.presenter.enrollUserFinger(userId)
            }
        }
    }
}
