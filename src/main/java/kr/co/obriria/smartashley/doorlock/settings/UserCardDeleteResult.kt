/*
 * Validates the user ID typed into the delete-card input popup and forwards it to the presenter;
 * when the popup reports result false, nothing happens.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class UserCardDeleteResult internal constructor(private val parent: UserCardMenuClickListener) :
    BaseActivity.OnResult {


    override fun onResult(result: Boolean, value: String) {
        if (result) {
            // An empty entry calls deleteUserCard with no ID, whereas the enroll path asks for an
            // ID instead.
            if (value.isEmpty())
                parent.activity.presenter.deleteUserCard()
            else if (value.length < 4)
                parent.activity.showMessage(
                    parent.activity.getString(R.string.id_lenght_error)
                )
            else if (value.length > 4) {
                parent.activity.showMessage(
                    parent.activity.getString(R.string.msg_size_overflow_userid)
                )
            } else {
                // Only exactly four characters reach here, so "0042" becomes 42.
                val userId = value.toInt()

                parent.activity.presenter.deleteUserCard(userId)
            }
        }
    }

}
