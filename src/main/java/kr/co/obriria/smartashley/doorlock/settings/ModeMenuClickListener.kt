/*
 * Handles a pick in the mode menu. Choosing the entry equal to originArr[3] just closes the
 * dialog, while any other entry asks for confirmation before ModeChangeClickListener changes the
 * mode.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import kr.co.obriria.smartashley.R

class ModeMenuClickListener(activity : SettingActivity , menu: Array<String> , original : Array<String>) : DialogInterface.OnClickListener {
    var activity = activity
    private var target = menu
    var originArr = original
    override fun onClick(dialog: DialogInterface?, index: Int) {
        val selectedMode = target[index]
        if(originArr[3]==selectedMode){
            dialog?.dismiss()
        }else{
            // Cancel gets a null listener, so only confirm leads to a mode change.
            activity.showMessage(activity.getString(R.string.mode_change_msg) , activity.getString(R.string.confirm) , ModeChangeClickListener(this , selectedMode) , activity.getString(R.string.cancel) , null)
        }
    }
}
