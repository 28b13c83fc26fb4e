/*
 * Mediates between a log screen and the shared BLEModel to read door lock event logs. There are
 * two flows. In the paged flow, getLog(isFirst) starts one request at a time, guarded by
 * isProcessing, and onComplete parses each page into LogDataPacket entries with adjusted years for
 * the view. In the export flow, makeCSV resets the accumulators, then onComplete keeps requesting
 * pages until an end marker arrives and writes every entry to a cache CSV file. Requests run on
 * new threads, and results come back only through the BleConstract callbacks.
 */
package kr.co.obriria.smartashley.doorlock.log

import android.content.Context
import android.content.DialogInterface
import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.structure.LogDataPacket

/**
 * Builds the presenter and registers it as the callback target of the BLEModel instance returned
 * by getInstance.
 */
class LogPresenter(mContext: Context, view: LogPresenter.View) : BLEModel.BleConstract {
    internal var mContext: Context

    var bleModel: BLEModel
    var view: View
    /**
     * Entries gathered across pages for export; it is replaced with an empty list each time
     * makeCSV starts.
     */
    var logListforCSV = ArrayList<LogDataPacket>()
    /**
     * True while a paged log request is outstanding; it is cleared only in the TYPE_BLE_GET_LOG
     * branches of onComplete and onError.
     */
    var isProcessing = false
    /**
     * Number of export pages received so far, reported to the view as progress.
     */
    var packetCount:Int = 0

    init{
        this.mContext = mContext
        this.bleModel = BLEModel.getInstance(this.mContext, this)
        this.view = view
    }

    interface View {
        fun showLoading()
        fun showMoreLoading()
        fun hideLoading()
        fun showProgress()
        fun updateProgress(progress: Int)
        fun hideProgress()
        fun onSuccessGetLog(logList: ArrayList<LogDataPacket>)
        fun onSuccessMakeCSV(file: File)
        fun onFinalLog()
        fun onFailBLE(error: String)

        fun onDisconnected()
        fun finish()

        fun showMessage(message: String, btn: String, listener: DialogInterface.OnClickListener?)
    }

    /**
     * Registers this presenter again as the model's callback, so later results reach it.
     */
    fun setCallback() {
        bleModel.setCallback(this)
    }

    fun setBackgroundCallback() {
        bleModel.setBackgroundCallback()
    }

    /**
     * The loading indicator is shown on every call, but a new request starts only when none is
     * outstanding, so repeated scrolls cannot stack requests.
     */
    fun getLog(isFirst: Boolean) {
        if (isFirst) {
            view.showLoading()
        } else {
            view.showMoreLoading()
        }
        if (!isProcessing) {
            isProcessing = true
            getLog(BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LOG, isFirst)
        }
    }
    /**
     * Unlike the paged flow, there is no isProcessing guard here. Each call restarts the export
     * from the first page with fresh accumulators.
     */
    fun makeCSV()
    {
        view.showProgress()
        logListforCSV = ArrayList<LogDataPacket>()
        packetCount = 0;
        getLog(BaseValue.REQUEST_BLE_TYPE.TYEP_BLE_GET_LOG_CSV,true)
    }

    /**
     * Each call runs bleModel.getLog on a new thread, so the caller does not wait for the BLE
     * exchange.
     */
    private fun getLog(type: BaseValue.REQUEST_BLE_TYPE, isFirst: Boolean) {
        Thread(Runnable { bleModel.getLog(type, isFirst) }).start()
    }

    /**
     * Builds the whole CSV in memory, a header row and then one row per entry, each ending with
     * "\r". It overwrites deviceLog.csv in the app cache directory and returns null if any step
     * throws.
     */
    private fun makeCSV(logListforCSV: ArrayList<LogDataPacket>): File? {
        var mCSVFile: File? = null
        try {
            val filepath = mContext.cacheDir.absolutePath + "/" + "deviceLog.csv"
            mCSVFile = File(filepath)
            val fos = FileOutputStream(mCSVFile)
            val buffer = StringBuffer()
            buffer.append("Date")
            buffer.append(",")
            buffer.append("Message")
            buffer.append(",")
            buffer.append("Event")
            buffer.append(",")
            buffer.append("UserID")
            buffer.append(",")
            buffer.append("AuthData")
            buffer.append("\r")
            for (item in logListforCSV) {
                buffer.append(Utils.getLogDate(item))
                buffer.append(",")

                buffer.append(Utils.getLogMessage(mContext ,item.event))
                buffer.append(",")
                // Renders the event code as two uppercase hex digits followed by a space; for
                // example, event 10 becomes "0x0A ".
                var temp = String.format("%02X ", item.event)
                temp = temp.uppercase(Locale.getDefault())
                buffer.append("0x" + temp)
                buffer.append(",")
                buffer.append(item.userID)
                buffer.append(",")
                buffer.append(item.authData)
                buffer.append("\r")

            }
            // The byte encoding is picked by exact locale string: EUC-KR for ko_KR, Shift_JIS for
            // ja_JP, and UTF-8 for every other locale.
            var langCode = mContext.resources.configuration.locale.toString()
            if ("ko_KR".equals(langCode)) {
                fos.write(buffer.toString().toByteArray(Charset.forName("euc-kr")))
            } else if ("ja_JP".equals(langCode)) {
                fos.write(
                    buffer.toString().toByteArray(Charset.forName("Shift_JIS"))
                )
            } else {
                fos.write(
                    buffer.toString().toByteArray(Charset.forName("utf-8"))
                )
            }
            fos.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            mCSVFile = null
        }
        return mCSVFile
    }

    /**
     * Only when checkVersion returns false, this overwrites the packet's year using its month. The
     * first entry is compared with the current month, and each later entry with the already
     * adjusted entry before it. For example, in the current year Y with the current month 3,
     * months 2, 1, 12 become Y, Y, Y-1. A rise in month steps back one year. The same object is
     * returned, mutated.
     */
    private fun yearBugFix(logDataPacket: LogDataPacket, prevLogDataPacket: LogDataPacket?):LogDataPacket{
        //FWver 1.3.0 해당 문제.
        if(!checkVersion()){
            // 현재 년도 수령
            val mNow = System.currentTimeMillis()
            val mReDate = Date(mNow)
            // Both formatters use the default time zone, so the current year and month follow the
            // device clock.
            val mFormYear = SimpleDateFormat("yyyy")
            val mFormMonth = SimpleDateFormat("MM")
            val mYear = mFormYear.format(mReDate)
            val mMonth = mFormMonth.format(mReDate)

            if(prevLogDataPacket == null){//0번째 로그
                if(logDataPacket.month > mMonth.toInt()){ //현재 수신한 월이 현재 월보다 크다면
                    logDataPacket.year = mYear.toInt() - 1
                }else{
                    logDataPacket.year = mYear.toInt()
                }
            }else{
                if(logDataPacket.month > prevLogDataPacket.month){//현재수신한 월이 이전 수신한 월보다 크다면
                    logDataPacket.year = prevLogDataPacket.year -1
                }else{
                    logDataPacket.year = prevLogDataPacket.year
                }
            }
        }
        return logDataPacket
    }

    /**
     * Returns true only for firmware versions above 1.3.0. For example, "1.3.0" gives false,
     * "1.3.1" gives true, and "2.0" gives true because the first part decides before the third
     * part is read. The !! throws if no terminal config packet is stored.
     */
    private fun checkVersion():Boolean{
        var splitFWVerson = BaseApplication.CURRENT_TERMINALCONFIGPACKET!!.getFwVersion().split(Regex("\\."))
        if (splitFWVerson[0].toInt() > 1 || (splitFWVerson[0].toInt() == 1 && (splitFWVerson[1].toInt() > 3 || (splitFWVerson[1].toInt() == 3 && splitFWVerson[2].toInt() > 0))))
            return true
        return false
    }

    /**
     * The payload must be a ByteArray. Its first HeaderPacket16.PACKET_SIZE bytes are the header,
     * and the first byte of param3 tells whether more log data follows.
     */
    override fun onComplete(type: BaseValue.REQUEST_BLE_TYPE, obj: Any?) {

        val src = obj as ByteArray
        val headerSrc = VirdiBLeDataUtil.getbytes(src, 0, HeaderPacket16.PACKET_SIZE)
        val header = HeaderPacket16(headerSrc)
        when (type) {

            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LOG-> {
                view.hideLoading()
                if (header.param3!![0].toInt() == 0x01) { // next
                    try {
                        val extraSrc = VirdiBLeDataUtil.getbytes(src, HeaderPacket16.PACKET_SIZE, header.extraDataLen)
                        val list = ArrayList<LogDataPacket>()
                        if (extraSrc.size != 0) {

                            // Integer division ignores trailing bytes. An extra block 2.5 entries
                            // long yields two entries.
                            val itemCount = extraSrc.size / LogDataPacket.PACKET_SIZE
                            for (i in 0 until itemCount) {
                                val logDataForOne = ByteArray(LogDataPacket.PACKET_SIZE)
                                System.arraycopy(extraSrc, i * LogDataPacket.PACKET_SIZE, logDataForOne, 0, LogDataPacket.PACKET_SIZE)
                                var item: LogDataPacket?
                                if(i ==0){
                                    item = yearBugFix(LogDataPacket(logDataForOne), null)
                                }else{
                                    // The previous element is already adjusted, so the year
                                    // corrections chain from one entry to the next.
                                    item = yearBugFix(LogDataPacket(logDataForOne), list[i-1])
                                }
                                list.add(item)
                            }
                            view.onSuccessGetLog(list)
                        } else {
                            view.onSuccessGetLog(list)
                        }

                    } catch (e: java.lang.Exception) {
                        onError(type, "102", null)
                    }
                } else { // end
                    view.onFinalLog()
                }

                // Runs after the data, end and exception paths alike, so the next getLog call can
                // send a request.
                isProcessing = false
            }

            BaseValue.REQUEST_BLE_TYPE.TYEP_BLE_GET_LOG_CSV -> {
                // A value of 0x01 stores the page and asks for the next one, 0x02 finishes the
                // export, and any other value does nothing.
                if (header.param3!![0].toInt() == 0x01) { // next
                    try {
                        val extraSrc = VirdiBLeDataUtil.getbytes(src, HeaderPacket16.PACKET_SIZE, header.extraDataLen)
                        val itemCount = extraSrc.size / LogDataPacket.PACKET_SIZE
                        for (i in 0 until itemCount) {
                            val logDataForOne = ByteArray(LogDataPacket.PACKET_SIZE)
                            System.arraycopy(extraSrc, i * LogDataPacket.PACKET_SIZE, logDataForOne, 0, LogDataPacket.PACKET_SIZE)
                            // Export entries are stored as parsed, without the yearBugFix
                            // adjustment used for the paged list.
                            logListforCSV.add(LogDataPacket(logDataForOne))

                        }
                        getLog(type,false)
                        // The progress value is the page count starting at 0, not a percentage;
                        // 100 is sent only when the end marker arrives.
                        view.updateProgress(packetCount++)
                    } catch (e: java.lang.Exception) {
                        onError(type, "102", null)
                    }

                } else if (header.param3!![0].toInt() == 0x02){
                    view.updateProgress(100)
                    val file = makeCSV(logListforCSV)
                    if (file == null) {
                        // If the file could not be written, the dialog's confirm button closes the
                        // view.
                        view.showMessage(mContext.getString(R.string.errorMakingCSV), mContext.getString(R.string.confirm)) { dialog, id ->
                            view.finish()
                        }
                    } else {
                        view.onSuccessMakeCSV(file)
                    }
                }
            }
        }
    }


    /**
     * The loading indicator is hidden for every type, but only a paged request reports the error
     * code and clears isProcessing. Other types, including the export, only hide the loading
     * indicator.
     */
    override fun onError(type: BaseValue.REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        view.hideLoading()
        when (type) {

            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_LOG -> {
                view.onFailBLE(errorCode)
                isProcessing = false
            }
        }
    }

    /**
     * Hides both indicators whatever the request type, before telling the view the device
     * disconnected.
     */
    override fun onDeviceDisconnected(type: BaseValue.REQUEST_BLE_TYPE) {
        view.hideLoading()
        view.hideProgress()
        view.onDisconnected()
    }
}
