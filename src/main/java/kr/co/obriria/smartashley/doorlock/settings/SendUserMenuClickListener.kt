/*
 * Acts on the user-file menu: choice 0 offers the files in the activity's files directory for
 * export, choice 1 offers them for deletion, and any other choice closes the dialog. Both lists
 * are built the same way, as the file names followed by a cancel label. That same array goes to
 * ExportUserClickListener or DeleteUserFileClickListener, so their which indexes line up with the
 * popup entries.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import java.io.File

import kr.co.obriria.smartashley.R

class SendUserMenuClickListener internal constructor(internal val activity: kr.co.obriria.smartashley.doorlock.settings.SettingActivity) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {

        val dir = activity.filesDir.absolutePath
        // Names are read again on every click, so the lists reflect the directory as it is now.
        val file_list = File(dir).list()

        when (i) {
            0 -> // export
                if (file_list.isEmpty()) {
                    activity.showMessage(activity.getString(R.string.msg_no_exist_file_name))
                } else {
                    // There is one extra slot for cancel: with two files the array has size 3, and
                    // index 2, its lastIndex, is the cancel entry the child listeners check for.
                    val arr = arrayOfNulls<String>(file_list.size + 1)

                    for (j in file_list.indices) {
                        arr[j] = file_list[j]
                    }

                    arr[file_list.size] = activity.getString(R.string.cancel)
                    activity.showSingleChoicePopup(
                        activity.getString(R.string.title_user_export),
                        arr.requireNoNulls(),
                        ExportUserClickListener(this, arr)
                    )
                }

            1 -> // delete
                if (file_list.isEmpty()) {
                    activity.showMessage(activity.getString(R.string.msg_no_exist_file_name))
                } else {
                    val arr = arrayOfNulls<String>(file_list.size + 1)

                    for (j in file_list.indices) {
                        arr[j] = file_list[j]
                    }

                    arr[file_list.size] = activity.getString(R.string.cancel)
                    activity.showSingleChoicePopup(
                        activity.getString(R.string.title_user_delete),
                        arr.requireNoNulls(),
                        DeleteUserFileClickListener(this, arr)
                    )
                }

            else -> di!!.dismiss()
        }
    }
}
