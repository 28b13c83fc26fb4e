/*
 * Checks the user ID from the delete popup once it is confirmed, then asks the presenter to delete
 * a key; unlike the enroll check, an empty field is not an error here and deletes without an ID.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class DKeyDeleteResultListener(private val listener: DKeyMenuListener) : BaseActivity.OnResult {

    override fun onResult(result: Boolean, userID: String) {
        if (result) {
            if (userID.isEmpty()) {
                // An empty entry calls the no-argument deleteDkey instead of showing the "input
                // user ID" message.
                listener.activity.presenter.deleteDkey()
            } else if (userID.length < 4) {
                listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))

            } else if (userID.length > 4) {
                listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))

            } else {
                // Only exactly four characters reach this line, so "0042" becomes 42.
                val id = userID.toInt()
                listener.activity.presenter.deleteDkey(id)
            }
        }
    }
}
