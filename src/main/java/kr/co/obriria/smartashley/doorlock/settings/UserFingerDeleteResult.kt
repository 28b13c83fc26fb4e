/*
 * Validates the user ID typed into the delete-fingerprint popup and forwards it to the presenter;
 * when the popup reports result false, nothing happens.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class UserFingerDeleteResult internal constructor(private val parent: UserFingerMenuClickListener) :
    BaseActivity.OnResult {


    override fun onResult(result: Boolean, value: String) {
        if (result) {
            if (value.isEmpty())
                // An empty entry calls deleteUserFinger without an ID rather than showing an
                // error.
                parent.activity.presenter.deleteUserFinger()
            else if (value.length < 4)
                parent.activity.showMessage(
                    parent.activity.getString(R.string.id_lenght_error)
                )
            else if (value.length > 4) {
                parent.activity.showMessage(
                    parent.activity.getString(R.string.msg_size_overflow_userid)
                )
            } else {
                // This is reached only with exactly four characters, so "1234" becomes 1234.
                val userId = value.toInt()
                parent.activity.presenter.deleteUserFinger(userId)
            }

        }
    }
}
