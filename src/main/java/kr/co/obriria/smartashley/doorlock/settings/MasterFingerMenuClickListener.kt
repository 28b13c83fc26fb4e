/*
 * Reacts to a pick in the master fingerprint menu by matching the chosen label against localized
 * strings, then acting by the current device mode. In master mode, enroll and delete go straight
 * to the presenter with no id. In management mode, they open a numeric input popup. Its result
 * goes to MasterFingerEnrollResult or MasterFingerDeleteResult, which call back through this
 * listener's activity. In both modes, enroll is refused at the fingerprint limit and delete when
 * the count is zero, before the presenter or a popup is reached.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication

/**
 * The cs array must hold the same labels in the same order as the shown menu, because the clicked
 * index is looked up in it and the label is then compared by text.
 */
class MasterFingerMenuClickListener(activity : SettingActivity , cs : Array<String>) : DialogInterface.OnClickListener {
    /**
     * This field is public so the result handlers can reach the activity's presenter and message
     * popups.
     */
    var activity = activity
    private var cs = cs
    override fun onClick(dialog: DialogInterface?, index: Int) {
       val selected = cs[index]
        // A mode outside these two branches leaves the click with no effect.
        when(BaseApplication.CURRENT_MODE){
            BaseApplication.DEVICE_MODE.MODE_MASTER ->{
                when{
                    activity.getString(R.string.enroll) == selected -> {
                        // With 5 or more fingerprints stored, for example 5, enroll shows the
                        // limit message and returns before the presenter is called.
                        if(BaseApplication.CURRENT_REGISTEREDMASTERFINGER>=5){
                            activity.showMessage(activity.getString(R.string.maxFingerNum))
                            return
                        }
                        activity.presenter.enrollMasterFinger()   }
                    activity.getString(R.string.delete) == selected -> {
                        if(BaseApplication.CURRENT_REGISTEREDMASTERFINGER==0){
                            activity.showMessage(activity.getString(R.string.delete_no_finger))
                            return
                        }
                        activity.presenter.deleteMasterFinger()
                    }
                    // Delete all skips the zero-count check that guards single delete.
                    activity.getString(R.string.deleteAll) == selected -> activity.presenter.deleteAllMasterFinger()
                    activity.getString(R.string.cancel) == selected ->  dialog?.dismiss()
                }
            }
            // In this mode a user id is asked for before enrolling or deleting
            BaseApplication.DEVICE_MODE.MODE_MANAGEMENT ->{
                when{
                    activity.getString(R.string.enroll) == selected -> {
                        if(BaseApplication.CURRENT_REGISTEREDMASTERFINGER>=5){
                            activity.showMessage(activity.getString(R.string.maxFingerNum))
                            return
                        }
                        // A number input with the hint 0000 ~ 9999; the typed id is checked in
                        // MasterFingerEnrollResult.
                        activity.showInputPopup(InputType.TYPE_CLASS_NUMBER , "0000 ~ 9999" , activity.getString(R.string.msg_input_userid) ,
                                activity.getString(R.string.confirm) , activity.getString(R.string.cancel) , MasterFingerEnrollResult(this))                   }
                    activity.getString(R.string.delete) == selected -> {
                        if(BaseApplication.CURRENT_REGISTEREDMASTERFINGER==0){
                            activity.showMessage(activity.getString(R.string.delete_no_finger))
                            return
                        }
                        activity.showInputPopup(InputType.TYPE_CLASS_NUMBER , "0000 ~ 9999" , activity.getString(R.string.msg_input_userid) ,
                                activity.getString(R.string.confirm) , activity.getString(R.string.cancel) , MasterFingerDeleteResult(this))              }
                    activity.getString(R.string.deleteAll) == selected -> activity.presenter.deleteAllMasterFinger()
                    activity.getString(R.string.cancel) == selected ->  dialog?.dismiss()
                }
            }
        }

    }
}
