/*
 * Reads the picked user file as fixed 64-byte records and hands them to the presenter's sendUser.
 * Choosing the last entry, the cancel label, just closes the dialog. Failures while opening or
 * reading are printed, and nothing is sent.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import java.io.File
import java.io.FileInputStream

internal class ExportUserClickListener(
    private val parent: SendUserMenuClickListener,
    private val originArr: Array<String?>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        if (which == originArr.lastIndex) {
            dialog.dismiss()
        } else {
            val fileName = originArr[which]

            try {
                val file_path = parent.activity.filesDir.absolutePath + "/" + fileName
                val file = File(file_path)
                val fis = FileInputStream(file)
                val total_size = file.length()
                // the file is read as consecutive 64-byte user records
                val recordCount = (total_size / 64).toInt()
                // Integer division drops any trailing partial record: a 200-byte file gives 3
                // records, and its last 8 bytes are ignored.
                val result = Array(recordCount) { ByteArray(64) }
                val buff = ByteArray(64)

                for (i in 0 until recordCount) {
                    fis.read(buff)
                    // buff is reused for every read, so each record is copied into its own row
                    // before the next read overwrites it.
                    System.arraycopy(buff, 0, result[i], 0, buff.size)
                }

                fis.close()
                parent.activity.presenter.sendUser(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
