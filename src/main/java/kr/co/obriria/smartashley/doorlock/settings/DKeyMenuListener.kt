/*
 * Handles a pick from the key menu, and what a pick does depends on the global
 * BaseApplication.CURRENT_MODE. In user and master mode, enroll, delete and delete-all go straight
 * to the presenter. In management mode, enroll and delete first open a numeric input popup and
 * hand the typed ID to DKeyEnrollResultListener or DKeyDeleteResultListener. Those listeners reach
 * the activity and presenter through this object's activity field.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.text.InputType

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication

class DKeyMenuListener(val activity: SettingActivity, val cs: Array<String>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // The chosen entry is matched by its text against the localized labels, not by position,
        // so the order of cs does not matter, but its entries must equal those strings.
        val s = cs[i]

        // A mode not listed here ignores the tap, and the dialog stays open.
        when (BaseApplication.CURRENT_MODE) {
            BaseApplication.DEVICE_MODE.MODE_USER, BaseApplication.DEVICE_MODE.MODE_MASTER -> {
                if (activity.getString(R.string.enroll) == s) {

                    activity.presenter.enrollDkey()

                } else if (activity.getString(R.string.delete) == s) {

                    activity.presenter.deleteDkey()

                } else if (activity.getString(R.string.deleteAll) == s) {

                    activity.presenter.deleteAllDkey()

                } else if (activity.getString(R.string.cancel) == s) {
                    di.dismiss()
                }
            }
            BaseApplication.DEVICE_MODE.MODE_MANAGEMENT -> {
                // Enroll and delete here need a user ID first; the popup hint shows the four-digit
                // range that the result listeners check.
                if (activity.getString(R.string.enroll) == s) {

                    val title = activity.getString(R.string.msg_input_userid)
                    val btn1 = activity.getString(R.string.confirm)
                    val btn2 = activity.getString(R.string.cancel)
                    activity.showInputPopup(
                        InputType.TYPE_CLASS_NUMBER, "0000 ~ 9999", title,
                        btn1, btn2, DKeyEnrollResultListener(this)
                    )

                } else if (activity.getString(R.string.delete) == s) {

                    val title = activity.getString(R.string.msg_input_userid)
                    val btn1 = activity.getString(R.string.confirm)
                    val btn2 = activity.getString(R.string.cancel)

                    activity.showInputPopup(
                        InputType.TYPE_CLASS_NUMBER,
                        "0000 ~ 9999",
                        title,
                        btn1,
                        btn2,
                        DKeyDeleteResultListener(this)
                    )

                } else if (activity.getString(R.string.deleteAll) == s) {

                    // Delete-all needs no ID in any mode, so it goes straight to the presenter
                    // just as in user and master mode.
                    activity.presenter.deleteAllDkey()

                } else if (activity.getString(R.string.cancel) == s) {
                    di.dismiss()
                }

            }
        }
    }
}
