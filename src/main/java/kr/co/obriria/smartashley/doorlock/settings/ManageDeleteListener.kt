/*
 * Handles a pick from the delete menu for dummy devices. Every presenter call passes the isMaster
 * flag of the owning PopManageClickListener, which also supplies the activity. Deleting by ID
 * first opens a numeric input popup, while deleting a key or a card runs at once.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class ManageDeleteListener(private val listener: PopManageClickListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

        // Actions are chosen by position, not by label, so the menu items must come in the order
        // ID, key, card; any other index only closes the dialog.
        when (i) {
            0 -> {
                val title = listener.activity.getString(R.string.msg_input_userid)
                val btn1 = listener.activity.getString(R.string.confirm)
                val btn2 = listener.activity.getString(R.string.cancel)
                listener.activity.showInputPopup(
                    InputType.TYPE_CLASS_NUMBER, "0000 ~ 9999", title,
                    btn1, btn2, object : BaseActivity.OnResult {
                        override fun onResult(result: Boolean, userID: String) {
                            // When the popup returns false, nothing is deleted and no message is
                            // shown.
                            if (result) {

                                // The length checks run in order: empty, then shorter than four,
                                // then longer than four, so each bad entry shows exactly one
                                // message.
                                if (userID.isEmpty()) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
                                } else if (userID.length < 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                                } else if (userID.length > 4) {
                                    listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                                } else {
                                    // Only exactly four characters get here; "0007", for example,
                                    // deletes ID 7.
                                    val id = userID.toInt()
                                    listener.activity.presenter.deleteIDForDummy(id, listener.isMaster)
                                }
                            }
                        }
                    }
                )
            }
            1 -> {
                // Deletes a key without asking for an ID.
                listener.activity.presenter.deleteDKeyForDummy(listener.isMaster)
            }
            2 -> {
                // Deletes a card without asking for an ID.
                listener.activity.presenter.deleteCardForDummy(listener.isMaster)
            }
            else -> di.dismiss()
        }
    }
}
