/*
 * Dispatches the fingerprint menu by matching the chosen item's text against the enroll, delete,
 * deleteAll and cancel string resources, so the order of items in cs does not matter. Enroll and
 * delete open a numeric input popup handled by UserFingerEnrollResult or UserFingerDeleteResult.
 * deleteAll goes straight to the presenter, and text matching none of these does nothing.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication

internal class UserFingerMenuClickListener internal constructor(
    internal val activity: SettingActivity,
    private val cs: Array<String>
) : DialogInterface.OnClickListener {


    override fun onClick(dialog: DialogInterface, which: Int) {
        val text = cs[which]

        if (activity.getString(R.string.enroll) == text) {
            // The fingerprint count kept in BaseApplication caps enrollment at 200; at or above
            // that count, no popup opens.
            if(BaseApplication.CURRENT_REGISTEREDUSERFINGER >= 200) {
                activity.showMessage(activity.getString(R.string.maxFingerNum))
                return
            }

            val msgInputUserID = activity.getString(R.string.msg_input_userid)
            val confirm = activity.getString(R.string.confirm)
            val cancel = activity.getString(R.string.cancel)

            activity.showInputPopup(InputType.TYPE_CLASS_NUMBER,
                "0000 ~ 9999", msgInputUserID, confirm, cancel,UserFingerEnrollResult(this))
        } else if (activity.getString(R.string.delete) == text) {
            // Deletion needs at least one registered fingerprint, so a zero count stops here with
            // a message.
            if(BaseApplication.CURRENT_REGISTEREDUSERFINGER == 0) {
                activity.showMessage(activity.getString(R.string.delete_no_finger))
                return
            }

            val msgInputUserID = activity.getString(R.string.msg_input_userid)
            val confirm = activity.getString(R.string.confirm)
            val cancel = activity.getString(R.string.cancel)

            activity.showInputPopup(InputType.TYPE_CLASS_NUMBER,
                "0000 ~ 9999", msgInputUserID, confirm, cancel,UserFingerDeleteResult(this))
        } else if (activity.getString(R.string.deleteAll) == text) {
            activity.presenter.deleteAllUserFinger()
        } else if (activity.getString(R.string.cancel) == text) {
            dialog.dismiss()
        }
    }
}
