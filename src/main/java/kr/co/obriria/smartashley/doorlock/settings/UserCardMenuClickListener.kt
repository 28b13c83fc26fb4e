/*
 * Dispatches the card menu by comparing the chosen item's text with the enroll, delete, deleteAll
 * and cancel string resources, so the match holds whatever order the items in cs have. Enroll and
 * delete open a numeric input popup handled by UserCardEnrollResult or UserCardDeleteResult.
 * deleteAll calls the presenter directly, without an input step.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication

internal class UserCardMenuClickListener internal constructor(
    internal val activity: SettingActivity,
    private val cs: Array<String>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val text = cs[which]

        if (activity.getString(R.string.enroll) == text) {
          // Enrolling is refused once the shared count in BaseApplication reaches 200, before any
          // popup appears.
          if(BaseApplication.CURRENT_REGISTEREDUSERCARD >= 200) {
              activity.showMessage(activity.getString(R.string.maxCardNum))
              return
          }

            val msgInputUserID = activity.getString(R.string.msg_input_userid)
            val confirm = activity.getString(R.string.confirm)
            val cancel = activity.getString(R.string.cancel)

            activity.showInputPopup(InputType.TYPE_CLASS_NUMBER
                , "0000 ~ 9999", msgInputUserID, confirm, cancel, UserCardEnrollResult(this))
        } else if (activity.getString(R.string.delete) == text) {
            // With no registered cards, deletion is refused before an ID is asked for.
            if(BaseApplication.CURRENT_REGISTEREDUSERCARD == 0) {
                activity.showMessage(activity.getString(R.string.delete_no_card))
                return
            }

            val msgInputUserID = activity.getString(R.string.msg_input_userid)
            val confirm = activity.getString(R.string.confirm)
            val cancel = activity.getString(R.string.cancel)

            activity.showInputPopup(InputType.TYPE_CLASS_NUMBER
                , "0000 ~ 9999", msgInputUserID, confirm, cancel, UserCardDeleteResult(this))
        } else if (activity.getString(R.string.deleteAll) == text) {
            activity.presenter.deleteAllUserCard()
        } else if (activity.getString(R.string.cancel) == text) {
            dialog.dismiss()
        }
    }
}
