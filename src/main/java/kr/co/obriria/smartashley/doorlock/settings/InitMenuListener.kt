/*
 * Handles a pick from the reset menu: picking the entry equal to originArr[4] just closes the
 * dialog, and any other pick shows a reset confirmation whose confirm button runs
 * InitConfirmListener with that entry.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import kr.co.obriria.smartashley.R

class InitMenuListener(val activity: SettingActivity, val cs: Array<String>, val originArr: Array<String>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

        val newMode = cs[i]

        if (originArr[4] == newMode) {
            di.dismiss()
            return
        }

        // The cancel button gets no listener, so cancelling only closes the message.
        activity.showMessage(activity.getString(R.string.msg_reset), activity.getString(R.string.confirm), InitConfirmListener(this, newMode), activity.getString(R.string.cancel), null)
    }
}
