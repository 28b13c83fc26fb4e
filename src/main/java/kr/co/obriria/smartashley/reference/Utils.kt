/*
 * Collects helpers used across the app: reading the device clock into an RTCConfigPacket and
 * turning packets back into "yyyy.MM.dd HH:mm:ss" text, shifting compact yyyyMMddHHmmss strings
 * between the device zone and GMT, writing a GMT-stamped result row through DataBaseModel,
 * checking email text and network type, building AlertDialogs, and mapping error codes and event
 * types to string resources. The dialog helpers share one order of steps: configure the builder,
 * show it, then look up the platform message view to center it, because that view exists only once
 * the dialog is shown. The two zone converters share the yyyyMMddHHmmss layout and return the
 * fixed sentinel "99991231235959" for inputs that contain "9999".
 */
package kr.co.obriria.smartashley.reference

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Handler
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.regex.Pattern
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.structure.LogDataPacket
import kr.co.obriria.smartashley.structure.LogVo
import kr.co.obriria.smartashley.structure.RTCConfigPacket

/**
 * Singleton with no fields, so each function depends only on its arguments, the device clock and
 * zone, and the services reached through the passed Context.
 */
object Utils {
    /**
     * Reads the current device time once and splits it into the packet's fields in the default
     * zone. Because text patterns are used instead of Calendar fields, whose month is zero-based,
     * month comes out 1 to 12 and hour 0 to 23.
     */
    fun getLogDate(): RTCConfigPacket {

        val lpPacket = RTCConfigPacket()
        val cal = Calendar.getInstance()
        // All six fields are formatted from this one Date, so they cannot straddle a second or
        // midnight boundary even though each field uses its own formatter.
        val date = cal.getTime()
        lpPacket.year = SimpleDateFormat("yyyy").format(date).toInt()
        lpPacket.month = SimpleDateFormat("MM").format(date).toInt()
        lpPacket.date = SimpleDateFormat("dd").format(date).toInt()
        lpPacket.hour = SimpleDateFormat("HH").format(date).toInt()
        lpPacket.min = SimpleDateFormat("mm").format(date).toInt()
        lpPacket.sec = SimpleDateFormat("ss").format(date).toInt()

        return lpPacket

    }

    /**
     * Parses the text as device-local time, subtracts the zone offset in effect at that instant,
     * and formats the result in the same layout. With a default zone at +9 hours, 09:00:00 becomes
     * 00:00:00 on the same day and 03:00:00 becomes 18:00:00 on the previous day. Returns null
     * when parsing fails.
     */
    fun convertLocalToGMT(yyyyMMddHHmmss: String): String? {

        var lszTime: String? = null
        // Any input containing "9999" anywhere, not only in the year, skips conversion and yields
        // the far-future sentinel.
        if (yyyyMMddHHmmss.contains("9999")) {
            return "99991231235959"
        } else {
            lszTime = ""
            try {
                val lpSdf = SimpleDateFormat("yyyyMMddHHmmss")
                val lpDate = lpSdf.parse(yyyyMMddHHmmss)
                val lnCurTime = lpDate!!.time
                // getOffset includes daylight saving for that instant, so the size of the shift
                // can vary over the year in zones that observe it.
                var lnConvertTime = lnCurTime - TimeZone.getDefault().getOffset(lnCurTime)
                val lpDdt = Date()
                lpDdt.time = lnConvertTime
                // The shift happens in the millisecond arithmetic above; formatting again in the
                // default zone only turns the shifted instant back into wall-clock text.
                lszTime = lpSdf.format(lpDdt)
            } catch (mE: Exception) {
                // A string the formatter cannot parse ends here with null, unlike
                // convertGMTToLocal, which returns an empty string in the same case.
                return null
            }

        }
        return lszTime
    }

    /**
     * Does the reverse of convertLocalToGMT: it adds the default zone's offset to the parsed
     * instant. At +9 hours, 00:00:00 becomes 09:00:00 and 18:00:00 becomes 03:00:00 on the next
     * day.
     */
    fun convertGMTToLocal(yyyyMMddHHmmss: String): String {

        var lszTime: String
        // Follows the same substring sentinel rule as convertLocalToGMT.
        if (yyyyMMddHHmmss.contains("9999")) {
            return "99991231235959"
        } else {
            lszTime = ""
            try {
                val lpSdf = SimpleDateFormat("yyyyMMddHHmmss")
                val lpDate = lpSdf.parse(yyyyMMddHHmmss)
                val lnCurTime = lpDate!!.time
                var lnConvertTime = lnCurTime + TimeZone.getDefault().getOffset(lnCurTime)
                val lpDdt = Date()
                lpDdt.time = lnConvertTime
                lszTime = lpSdf.format(lpDdt)
            } catch (mE: Exception) {
                // On a parse failure the stack trace is printed and an empty string is returned
                // rather than null.
                mE.printStackTrace()
                return ""
            }

        }
        return lszTime
    }

    /**
     * Writes one log row for blename, stamped with the current GMT time. The action field is
     * always blank, and only the result flag depends on error.
     */
    fun makeLog(mContext: Context, blename: String, error: String) {
        val vo = LogVo()
        vo.email = DataBaseModel.getInstance(mContext).getEmail()
        vo.blename = blename
        vo.action = ""
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        // Giving the formatter a zero-offset GMT calendar makes eventdt a GMT yyyyMMddHHmmss
        // string whatever the device zone is, the same form convertLocalToGMT produces from local
        // text.
        val cal = Calendar.getInstance(SimpleTimeZone(0, "GMT"))
        dateFormat.calendar = cal
        vo.eventdt = dateFormat.format(cal.time)
        // Only the exact code "00" counts as success and stores "0". Every other code, including
        // "0000" or an empty string, stores "-1".
        if ("00" == error) {
            vo.result = "0"
        } else {
            vo.result = "-1"
        }
        DataBaseModel.getDBInstance(mContext).insertLog(vo)
    }

    /**
     * Builds "year.MM.dd HH:mm:ss" from the packet. The year is written as is, and each other
     * field gets one leading zero when its decimal text is one character, so month 3, hour 7 and
     * min 5 give ".03", " 07" and ":05".
     */
    fun getTimeString(mRTCConfigPacket: RTCConfigPacket): String {
        var timeStr = ""
        timeStr = timeStr + mRTCConfigPacket.year.toString()
        var month = mRTCConfigPacket.month.toString()
        var date = mRTCConfigPacket.date.toString()
        var hour = mRTCConfigPacket.hour.toString()
        var min = mRTCConfigPacket.min.toString()
        var sec = mRTCConfigPacket.sec.toString()

        // Padding tests the length of the text, not the value, so 0 becomes "00" and two-digit
        // values pass through unchanged. For fields from 0 to 99 the output matches
        // getLogDate(LogDataPacket).
        month = if (month.length == 1) "0$month" else month
        date = if (date.length == 1) "0$date" else date
        hour = if (hour.length == 1) "0$hour" else hour
        min = if (min.length == 1) "0$min" else min
        sec = if (sec.length == 1) "0$sec" else sec

        // Separators are appended in this order: dots inside the date part, one space, then colons
        // inside the time part.
        timeStr = "$timeStr.$month"
        timeStr = "$timeStr.$date"
        timeStr = "$timeStr $hour"
        timeStr = "$timeStr:$min"
        timeStr = "$timeStr:$sec"

        return timeStr
    }

    /**
     * A null input returns false. Otherwise, leading and trailing spaces and control characters
     * are trimmed, and the whole remaining string must match the pattern.
     */
    fun isEmail(email: String?): Boolean {
        if (email == null)
            return false
        // The local part allows word characters, tilde, hyphen and dot. The domain needs at least
        // one dot-separated label after the first one, so "a@b" fails and "a.b@c-d.e" passes.
        val p = Pattern.compile("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+")
        val m = p.matcher(email.trim { it <= ' ' })
        return m.matches()
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile. Any other
     * type, such as ethernet, gives false, and so does the absence of an active network.
     */
    fun isAvailableNetwork(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // 와이파이/모바일 연결 상태 검출
        val ni = manager.activeNetworkInfo
        if (ni != null) {
            if (ni.type == ConnectivityManager.TYPE_WIFI) {
                return true
            } else if (ni.type == ConnectivityManager.TYPE_MOBILE) {
                return true
            }
        }
        return false
    }

    /**
     * Shows a message-only dialog with no buttons that closes itself after 1000 ms. Touches
     * outside do not close it early, but the back key still can, because the builder stays
     * cancelable.
     */
    fun showToastPopup(mContext: Context, msg: String) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        // builder.show() creates and displays the dialog. The message view looked up next exists
        // only after this call, so the centering has to come after it.
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
        // Handler() with no argument binds to the calling thread's Looper, so this must run on a
        // thread that has one, normally the UI thread; the dismiss is posted to that thread.
        val handler = Handler()
        handler.postDelayed({ dialog.dismiss() }, 1000)
    }

    /**
     * Single-button variant. The confirm button has no listener, so tapping it only dismisses the
     * dialog.
     */
    fun showPopup(mContext: Context, msg: String) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(mContext.getString(kr.co.obriria.smartashley.R.string.confirm), null)
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Works like the previous variant, but the confirm button runs positiveButtonListener and then
     * the dialog closes; a null listener only closes it.
     */
    fun showPopup(mContext: Context, msg: String,
                  positiveButtonListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(mContext.getString(kr.co.obriria.smartashley.R.string.confirm), positiveButtonListener)
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * The caller supplies the button label as well as its listener, in place of the confirm string
     * resource.
     */
    fun showPopup(mContext: Context, msg: String,
                  positiveButtonText: String, positiveButtonListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveButtonText, positiveButtonListener)
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Two-button variant. Each button's listener runs and then the dialog closes; the platform
     * places the buttons by their role, not by argument order.
     */
    fun showPopup(mContext: Context, msg: String,
                  positiveButtonText: String,
                  positiveButtonListener: DialogInterface.OnClickListener?,
                  negativeButtonText: String,
                  negativeButtonListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveButtonText, positiveButtonListener)
        builder.setNegativeButton(negativeButtonText, negativeButtonListener)
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Three-button variant. As in the other showPopup variants, touches outside cannot cancel the
     * dialog, but the back key can.
     */
    fun showPopup(mContext: Context, msg: String,
                  positiveButtonText: String,
                  positiveButtonListener: DialogInterface.OnClickListener?,
                  neutralButtonText: String,
                  neutralButtonListener: DialogInterface.OnClickListener?,
                  negativeButtonText: String,
                  negativeButtonListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveButtonText, positiveButtonListener)
        builder.setNeutralButton(neutralButtonText, neutralButtonListener)
        builder.setNegativeButton(negativeButtonText, negativeButtonListener)
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Shows an EditText inside the dialog and reports through mOnResult: true with the trimmed
     * text for the positive button, false with the trimmed text for the negative button. type is
     * applied as the EditText's inputType flags, and the hint is set only when it is non-null.
     */
    fun showInputPopup(mContext: Context, type: Int, hint: String?, msg: String,
                       positiveButtonText: String, negativeButtonText: String,
                       mOnResult: BaseActivity.OnResult) {
        val mEditText = EditText(mContext)

        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        // The text is read when the button is tapped, not when the dialog is built, so it holds
        // whatever the user typed. Appending "" leaves the trimmed string unchanged.
        builder.setPositiveButton(positiveButtonText) { _, _ -> mOnResult.onResult(true, mEditText.text.toString().trim { it <= ' ' } + "") }
        builder.setNegativeButton(negativeButtonText) { _, _ -> mOnResult.onResult(false, mEditText.text.toString().trim { it <= ' ' } + "") }
        mEditText.inputType = type
        if (hint != null)
            mEditText.hint = hint

        builder.setView(mEditText)

        // Adds a single-choice list of the user and admin strings, with the first entry checked
        // and no listener, so the selection never reaches mOnResult.
        builder.setSingleChoiceItems(arrayOf<String>(mContext.resources.getString(R.string.user), mContext.resources.getString(R.string.admin)), 0, null)

        // setCanceledOnTouchOutside is not called here, so outside touches follow the theme
        // default. If the dialog is cancelled, neither callback runs.
        val dialog = builder.show()
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Works like the previous overload, except the field starts filled with inputMessage. A user
     * who taps a button without editing gets that text back, trimmed.
     */
    fun showInputPopup(mContext: Context, type: Int, hint: String?, msg: String,
                       inputMessage: String,
                       positiveButtonText: String, negativeButtonText: String,
                       mOnResult: BaseActivity.OnResult) {

        val mEditText = EditText(mContext)

        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveButtonText) { _, _ -> mOnResult.onResult(true, mEditText.text.toString().trim { it <= ' ' } + "") }
        builder.setNegativeButton(negativeButtonText) { _, _ -> mOnResult.onResult(false, mEditText.text.toString().trim { it <= ' ' } + "") }
        mEditText.inputType = type
        if (hint != null)
            mEditText.hint = hint
        // The prefilled text hides the hint until the field is cleared.
        mEditText.setText(inputMessage)
        builder.setView(mEditText)

        builder.setSingleChoiceItems(arrayOf<String>(mContext.resources.getString(R.string.user), mContext.resources.getString(R.string.admin)), 0, null)

        val dialog = builder.show()
        val messageText = dialog
                .findViewById(android.R.id.message) as TextView
        messageText.gravity = Gravity.CENTER
        dialog.show()
    }

    /**
     * Shows a titled list. Tapping an entry calls listener with that entry's index and closes the
     * dialog, and setCancelable(false) blocks the back key and outside touches, so the only way
     * out is to pick an entry. With a null listener, a tap just closes the dialog.
     */
    fun showSingleChoicePopup(mContext: Context, title: String, array: Array<String>, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle(title).setItems(array, listener)
        builder.setCancelable(false)
        val mDialog = builder.create()
        mDialog.show()
    }

    /**
     * Maps a result code to a user message. Codes are compared as exact text, so "00" and "0000"
     * are different cases, and "0000" maps to an empty string.
     */
    fun getErrorMsg(context: Context, errorCode: String): String {

        Trace.e("getErrorMsg:" + errorCode)
        // Two-digit and four-digit codes share one when, and "14" uses the same resource as
        // "1010". Any code with no case returns the generic errorcode9999 text followed by a
        // newline, "ErrorCode:" and the raw code, so "5555" ends with "\nErrorCode:5555".
        when (errorCode) {

            "00" -> return context.getString(R.string.errorcode00)
            "10" -> return context.getString(R.string.msg_wrongPassword)
            "13" -> return context.getString(R.string.errorcode13)
            "14" -> return context.getString(R.string.errorcode1010)
            "999" -> return context.getString(kr.co.obriria.smartashley.R.string.disconnectDoor)

            // 앱 사양
            "0000" -> return ""
            "1000" -> return context.getString(R.string.errorcode1000)
            "1010" -> return context.getString(R.string.errorcode1010)
            "1030" -> return context.getString(R.string.errorcode1030)
            "1040" -> return context.getString(R.string.errorcode1040)
            "2000" -> return context.getString(R.string.errorcode2000)
            "2010" -> return context.getString(R.string.errorcode2010)
            "2020" -> return context.getString(R.string.errorcode2020)
            "2030" -> return context.getString(R.string.errorcode2030)
            "2040" -> return context.getString(R.string.errorcode2040)
            "2050" -> return context.getString(R.string.errorcode2050)
            "3000" -> return context.getString(R.string.errorcode3000)
            "3010" -> return context.getString(R.string.errorcode3010)
            "4000" -> return context.getString(R.string.errorcode4000)
            "4010" -> return context.getString(R.string.errorcode4010)
            "4020" -> return context.getString(R.string.errorcode4020)
            "4030" -> return context.getString(R.string.errorcode4030)
            "9998" -> return context.getString(R.string.errorcode9998)

            else -> return context.getString(R.string.errorcode9999) + "\nErrorCode:" + errorCode
        }
    }

    /**
     * Formats a LogDataPacket as "year.MM.dd HH:mm:ss". Each field below 10 gets a leading zero,
     * so month 4, date 9 and hour 0 give ".04.09 00"; the year is appended without padding.
     */
    fun getLogDate(mLogDataPacket: LogDataPacket): String {
        var timeStr = ""
        timeStr = timeStr + mLogDataPacket.year
        // Each step appends its own separator together with its value, so the order of these lines
        // fixes the layout.
        timeStr = timeStr + if (mLogDataPacket.month < 10) ".0" + mLogDataPacket.month else "." + mLogDataPacket.month
        timeStr = timeStr + if (mLogDataPacket.date < 10) ".0" + mLogDataPacket.date else "." + mLogDataPacket.date
        timeStr = timeStr + if (mLogDataPacket.hour < 10) " 0" + mLogDataPacket.hour else " " + mLogDataPacket.hour
        timeStr = timeStr + if (mLogDataPacket.min < 10) ":0" + mLogDataPacket.min else ":" + mLogDataPacket.min
        timeStr = timeStr + if (mLogDataPacket.sec < 10) ":0" + mLogDataPacket.sec else ":" + mLogDataPacket.sec

        return timeStr
    }

    /**
     * Turns a numeric event type into display text taken from string resources, with fallback text
     * for any type that has no case.
     */
    fun getLogMessage(context: Context, type: Int): String {

        var logMessage = ""

        // Cases are grouped by the high hex digit. Values in the gaps between groups, such as 6 to
        // 0x0f, and any value outside 0 to 0xff fall to the default, which shows the eventxx text
        // with the type in decimal inside brackets, so 0x0f gives "[15]".
        when (type) {
            1 -> logMessage = context.getString(R.string.event01)
            2 -> logMessage = context.getString(R.string.event02)
            3 -> logMessage = context.getString(R.string.event03)
            4 -> logMessage = context.getString(R.string.event04)
            5 -> logMessage = context.getString(R.string.event05)
            0x10 -> logMessage = context.getString(R.string.event10)
            0x11 -> logMessage = context.getString(R.string.event11)
            0x12 -> logMessage = context.getString(R.string.event12)
            0x13 -> logMessage = context.getString(R.string.event13)
            0x14 -> logMessage = context.getString(R.string.event14)
            0x15 -> logMessage = context.getString(R.string.event15)
            0x16 -> logMessage = context.getString(R.string.event16)
            0x17 -> logMessage = context.getString(R.string.event17)
            0x20 -> logMessage = context.getString(R.string.event20)
            0x21 -> logMessage = context.getString(R.string.event21)
            0x22 -> logMessage = context.getString(R.string.event22)
            0x30 -> logMessage = context.getString(R.string.event30)
            0x31 -> logMessage = context.getString(R.string.event31)
            0x32 -> logMessage = context.getString(R.string.event32)
            0x33 -> logMessage = context.getString(R.string.event33)
            0x34 -> logMessage = context.getString(R.string.event34)
            0x35 -> logMessage = context.getString(R.string.event35)
            0x40 -> logMessage = context.getString(R.string.event40)
            0x41 -> logMessage = context.getString(R.string.event41)
            0x42 -> logMessage = context.getString(R.string.event42)
            0x43 -> logMessage = context.getString(R.string.event43)
            0x44 -> logMessage = context.getString(R.string.event44)
            0x45 -> logMessage = context.getString(R.string.event45)
            0x46 -> logMessage = context.getString(R.string.event46)
            0x47 -> logMessage = context.getString(R.string.event47)
            0x48 -> logMessage = context.getString(R.string.event48)
            0x50 -> logMessage = context.getString(R.string.event50)
            0x51 -> logMessage = context.getString(R.string.event51)
            0x52 -> logMessage = context.getString(R.string.event52)
            0x53 -> logMessage = context.getString(R.string.event53)
            0x54 -> logMessage = context.getString(R.string.event54)
            0x55 -> logMessage = context.getString(R.string.event55)
            0x56 -> logMessage = context.getString(R.string.event56)
            0x57 -> logMessage = context.getString(R.string.event57)
            0x58 -> logMessage = context.getString(R.string.event58)
            0x59 -> logMessage = context.getString(R.string.event59)
            0x5a -> logMessage = context.getString(R.string.event5a)
            0x5b -> logMessage = context.getString(R.string.event5b)
            0x5c -> logMessage = context.getString(R.string.event5c)
            0x5d -> logMessage = context.getString(R.string.event5d)
            0x60 -> logMessage = context.getString(R.string.event60)
            0x61 -> logMessage = context.getString(R.string.event61)
            0x62 -> logMessage = context.getString(R.string.event62)
            0x63 -> logMessage = context.getString(R.string.event63)
            0x64 -> logMessage = context.getString(R.string.event64)
            0x65 -> logMessage = context.getString(R.string.event65)
            0x66 -> logMessage = context.getString(R.string.event66)
            0x67 -> logMessage = context.getString(R.string.event67)
            0x68 -> logMessage = context.getString(R.string.event68)
            0x69 -> logMessage = context.getString(R.string.event69)
            0x6a -> logMessage = context.getString(R.string.event6a)
            0x6b -> logMessage = context.getString(R.string.event6b)
            // Some codes have no resource of their own and reuse another event's text with an ":
            // R1" or ": R2" suffix. Here 0x6c and 0x6d reuse event60, while 0x60 itself shows the
            // plain text.
            0x6c -> logMessage = context.getString(R.string.event60) + ": R1"
            0x6d -> logMessage = context.getString(R.string.event60) + ": R2"
            0x6e -> logMessage = context.getString(R.string.event66) + ": R1"
            0x6f -> logMessage = context.getString(R.string.event66) + ": R2"
            0x70 -> logMessage = context.getString(R.string.event70)
            0x71 -> logMessage = context.getString(R.string.event71)
            0x72 -> logMessage = context.getString(R.string.event72)
            // 0x73 and 0x74 extend the event71 text the same way, while 0x71 keeps the plain text.
            0x73 -> logMessage = context.getString(R.string.event71) + ": R1"
            0x74 -> logMessage = context.getString(R.string.event71) + ": R2"
            0x80 -> logMessage = context.getString(R.string.event80)
            0x81 -> logMessage = context.getString(R.string.event81)
            0x82 -> logMessage = context.getString(R.string.event82)
            0x83 -> logMessage = context.getString(R.string.event83)
            0x84 -> logMessage = context.getString(R.string.event84)
            0x85 -> logMessage = context.getString(R.string.event85)
            0x86 -> logMessage = context.getString(R.string.event86)
            0x87 -> logMessage = context.getString(R.string.event87)
            0x88 -> logMessage = context.getString(R.string.event88)
            0x89 -> logMessage = context.getString(R.string.event89)
            0x8a -> logMessage = context.getString(R.string.event8a)
            0x8b -> logMessage = context.getString(R.string.event8b)
            0x8c -> logMessage = context.getString(R.string.event8c)
            0x90 -> logMessage = context.getString(R.string.event90)
            0x91 -> logMessage = context.getString(R.string.event91)
            0x92 -> logMessage = context.getString(R.string.event92)
            0x93 -> logMessage = context.getString(R.string.event93)
            0xa0 -> logMessage = context.getString(R.string.eventa0)
            0xa1 -> logMessage = context.getString(R.string.eventa1)
            0xa2 -> logMessage = context.getString(R.string.eventa2)
            0xa3 -> logMessage = context.getString(R.string.eventa3)
            0xa4 -> logMessage = context.getString(R.string.eventa4)
            0xa5 -> logMessage = context.getString(R.string.eventa5)
            0xa6 -> logMessage = context.getString(R.string.eventa6)
            0xa7 -> logMessage = context.getString(R.string.eventa7)
            0xa8 -> logMessage = context.getString(R.string.eventa8)
            0xb0 -> logMessage = context.getString(R.string.eventb0)
            0xb1 -> logMessage = context.getString(R.string.eventb1)
            0xb2 -> logMessage = context.getString(R.string.eventb2)
            0xb3 -> logMessage = context.getString(R.string.eventb3)
            0xb4 -> logMessage = context.getString(R.string.eventb4)
            0xc0 -> logMessage = context.getString(R.string.eventc0)
            0xc1 -> logMessage = context.getString(R.string.eventc1)
            0xc2 -> logMessage = context.getString(R.string.eventc2)
            0xc3 -> logMessage = context.getString(R.string.eventc3)
            0xc4 -> logMessage = context.getString(R.string.eventc4)
            0xc5 -> logMessage = context.getString(R.string.eventc5)
            0xc6 -> logMessage = context.getString(R.string.eventc6)
            0xc7 -> logMessage = context.getString(R.string.eventc7)
            0xc8 -> logMessage = context.getString(R.string.eventc8)
            0xc9 -> logMessage = context.getString(R.string.eventc9)
            0xca -> logMessage = context.getString(R.string.eventca)
            0xcb -> logMessage = context.getString(R.string.eventcb)
            0xcc -> logMessage = context.getString(R.string.eventcc)
            0xcd -> logMessage = context.getString(R.string.eventcd)
            0xce -> logMessage = context.getString(R.string.eventce)
            0xcf -> logMessage = context.getString(R.string.eventcf)
            0xd0 -> logMessage = context.getString(R.string.eventd0)
            0xd1 -> logMessage = context.getString(R.string.eventd1)
            0xd2 -> logMessage = context.getString(R.string.eventd2)
            0xd3 -> logMessage = context.getString(R.string.eventd3)
            0xd4 -> logMessage = context.getString(R.string.eventd4)
            0xd5 -> logMessage = context.getString(R.string.eventd5)
            0xd6 -> logMessage = context.getString(R.string.eventd6)
            0xd7 -> logMessage = context.getString(R.string.eventd7)
            0xd8 -> logMessage = context.getString(R.string.eventd8)
            0xd9 -> logMessage = context.getString(R.string.eventd9)
            0xe0 -> logMessage = context.getString(R.string.evente0)
            // Codes 0xe1 to 0xea all borrow text from other groups (f9, f3, 61, 67 and 72) in
            // R1/R2 pairs; in this range the odd code is R1 and the even code is R2.
            0xe1 -> logMessage = context.getString(R.string.eventf9) + ": R1"
            0xe2 -> logMessage = context.getString(R.string.eventf9) + ": R2"
            0xe3 -> logMessage = context.getString(R.string.eventf3) + ": R1"
            0xe4 -> logMessage = context.getString(R.string.eventf3) + ": R2"
            0xe5 -> logMessage = context.getString(R.string.event61) + ": R1"
            0xe6 -> logMessage = context.getString(R.string.event61) + ": R2"
            0xe7 -> logMessage = context.getString(R.string.event67) + ": R1"
            0xe8 -> logMessage = context.getString(R.string.event67) + ": R2"
            0xe9 -> logMessage = context.getString(R.string.event72) + ": R1"
            0xea -> logMessage = context.getString(R.string.event72) + ": R2"
            0xf0 -> logMessage = context.getString(R.string.eventf0)
            0xf1 -> logMessage = context.getString(R.string.eventf1)
            0xf2 -> logMessage = context.getString(R.string.eventf2)
            0xf3 -> logMessage = context.getString(R.string.eventf3)
            0xf4 -> logMessage = context.getString(R.string.eventf4)
            0xf5 -> logMessage = context.getString(R.string.eventf5)
            0xf6 -> logMessage = context.getString(R.string.eventf6)
            0xf7 -> logMessage = context.getString(R.string.eventf7)
            0xf8 -> logMessage = context.getString(R.string.eventf8)
            0xf9 -> logMessage = context.getString(R.string.eventf9)
            0xfa -> logMessage = context.getString(R.string.eventfa)
            0xfb -> logMessage = context.getString(R.string.eventfb)
            // The last four codes pair the eventf2 and eventf8 text with R1/R2 suffixes. Here the
            // even code is R1 and the odd code is R2, the opposite of the 0xe1 range.
            0xfc -> logMessage = context.getString(R.string.eventf2) + ": R1"
            0xfd -> logMessage = context.getString(R.string.eventf2) + ": R2"
            0xfe -> logMessage = context.getString(R.string.eventf8) + ": R1"
            0xff -> logMessage = context.getString(R.string.eventf8) + ": R2"
            else -> logMessage = context.getString(R.string.eventxx) + "[" + type + "]"
        }

        return logMessage
    }
}
