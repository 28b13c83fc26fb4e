/*
 * Handles a pick from the enroll menu for dummy devices. The pick works by position: 0 enrolls a
 * key, 1 a card, and 2 both a card and a key. Each pick first opens the same numeric input popup
 * and applies the same check on the typed ID. Only a confirmed entry of exactly four characters
 * reaches the presenter, converted to an Int, together with the isMaster flag of the owning
 * PopManageClickListener. The three branches differ only in the enroll method they call, so a
 * change to the checks has to be made in all of them.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class ManageEnrollListener(private val listener: PopManageClickListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

        // Menu positions must stay in this order; any other index only closes the dialog.
        when (i) {
            0 -> {
                // Every branch uses the same title, button labels and "0000 ~ 9999" hint, so the
                // user sees the same prompt for each enroll kind.
                val title = listener.activity.getString(R.string.msg_input_userid)
                val btn1 = listener.activity.getString(R.string.confirm)
                val btn2 = listener.activity.getString(R.string.cancel)
                listener.activity.showInputPopup(
                    InputType.TYPE_CLASS_NUMBER, "0000 ~ 9999", title,
                    btn1, btn2, object : BaseActivity.OnResult {
                        override fun onResult(result: Boolean, userID: String) {
                            // A cancelled popup (result false) leaves everything unchanged and
                            // shows no message.
                            if (result) {

                                // The checks run from empty to too short to too long, so one bad
                                // entry gives one message; for example "12" shows the length
                                // error.
                                if (userID.isEmpty()) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
                                } else if (userID.length < 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                                } else if (userID.length > 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                                } else {
                                    // For example, "0420" becomes 420 before enrollDkeyForDummy is
                                    // called.
                                    val id = userID.toInt()
                                    listener.activity.presenter.enrollDkeyForDummy(id, listener.isMaster)
                                }
                            }
                        }
                    }
                )
            }
            1 -> {
                // Same prompt as position 0; only the presenter call at the end differs.
                val title = listener.activity.getString(R.string.msg_input_userid)
                val btn1 = listener.activity.getString(R.string.confirm)
                val btn2 = listener.activity.getString(R.string.cancel)
                listener.activity.showInputPopup(
                    InputType.TYPE_CLASS_NUMBER, "0000 ~ 9999", title,
                    btn1, btn2, object : BaseActivity.OnResult {
                        override fun onResult(result: Boolean, userID: String) {
                            // Same checks as position 0, so a confirmed entry of exactly four
                            // characters is the only one that enrolls a card.
                            if (result) {

                                if (userID.isEmpty()) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
                                } else if (userID.length < 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                                } else if (userID.length > 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                                } else {
                                    val id = userID.toInt()
                                    // Enrolls a card for the four-character ID, passed as an Int
                                    // along with the master flag.
                                    listener.activity.presenter.enrollCardForDummy(id, listener.isMaster)
                                }
                            }
                        }
                    }
                )
            }
            2 -> {
                // Same prompt again, for enrolling a card and a key under one ID.
                val title = listener.activity.getString(R.string.msg_input_userid)
                val btn1 = listener.activity.getString(R.string.confirm)
                val btn2 = listener.activity.getString(R.string.cancel)
                listener.activity.showInputPopup(
                    InputType.TYPE_CLASS_NUMBER, "0000 ~ 9999", title,
                    btn1, btn2, object : BaseActivity.OnResult {
                        override fun onResult(result: Boolean, userID: String) {
                            // Same checks as the other branches; a cancelled popup does nothing.
                            if (result) {

                                if (userID.isEmpty()) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
                                } else if (userID.length < 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                                } else if (userID.length > 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                                } else {
                                    val id = userID.toInt()
                                    // One call enrolls both a card and a key for the same ID, for
                                    // example 9999 from "9999".
                                    listener.activity.presenter.enrollCardAndDkeyForDummy(id, listener.isMaster)
                                }
                            }
                        }
                    }
                )
            }
            else -> di.dismiss()
        }
    }

}
