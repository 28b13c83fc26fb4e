package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import kr.co.obriria.smartashley.R

/**
 * Dialog handler for the manage menu: item 0 opens the enroll choices, item 1 the delete choices,
 * and any other item closes the dialog. The permission label titles both popups.
 */
class PopManageClickListener(activity: SettingActivity , permission: String, isMaster: Boolean) : DialogInterface.OnClickListener {
    var activity = activity
    private var permission = permission
    var isMaster = isMaster
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(which){
            0 ->{
                // The order here fixes the index each choice reaches in ManageEnrollListener;
                // cancel is always last.
                val cs = arrayOf<String>(activity.getString(R.string.title_dkey)+" "+activity.getString(R.string.enroll),activity.getString(R.string.title_card)+" "+activity.getString(R.string.enroll),
                                                activity.getString(R.string.title_cardndkey)+" "+activity.getString(R.string.enroll) , activity.getString(R.string.cancel))
                activity.showSingleChoicePopup(permission+" "+activity.getString(R.string.enroll), cs , ManageEnrollListener(this))
            }
            1 ->{
                // Delete offers an id entry that enroll lacks, so indexes differ between the two
                // lists.
                val cs = arrayOf<String>(activity.getString(R.string.title_id)+" "+activity.getString(R.string.delete) ,activity.getString(R.string.title_dkey)+" "+activity.getString(R.string.delete),
                                                activity.getString(R.string.title_card)+" "+activity.getString(R.string.delete) , activity.getString(R.string.cancel))
                activity.showSingleChoicePopup(permission+" "+activity.getString(R.string.delete), cs , ManageDeleteListener(this))
            }
            else -> dialog?.dismiss()
        }
    }
}
