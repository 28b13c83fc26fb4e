/*
 * Deletes the user file picked in the chooser built by SendUserMenuClickListener, resolving the
 * chosen name against the activity's files directory and then reporting success.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import java.io.File

import kr.co.obriria.smartashley.R

internal class DeleteUserFileClickListener(
    private val parent: SendUserMenuClickListener,
    private val originArr: Array<String?>) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The last slot holds the cancel label added by SendUserMenuClickListener, so choosing it
        // only closes the dialog.
        if(which == originArr.lastIndex) {
            dialog.dismiss()
            return
        }

        try {
            val fileName = originArr[which]
            val filePath = parent.activity.filesDir.absolutePath + "/" + fileName
            val file = File(filePath)

            if(file.exists())
                file.delete()
        } catch (e: Exception) {
        } finally {
            // Because this runs from finally, the message follows every file choice, including one
            // whose delete threw.
            parent.activity.showMessage(parent.activity.getString(R.string.msg_successDelete))
        }
    }
}
