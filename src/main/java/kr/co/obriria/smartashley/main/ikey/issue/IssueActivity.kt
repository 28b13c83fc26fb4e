/*
 * Collects an email, name, user id and a validity window, then hands them to IssuePresenter to
 * issue or extend a mobile key. onCreate calls initView and then initData, so the presenter and
 * both calendars are set before any click can reach onClick. startCal and endCal are shared state:
 * the date-then-time picker chains change them and keep start in the future and before end,
 * refreshDate shows them, and issueMobileKey formats them. Extend mode fills the fields from
 * intent extras and locks them, and the unlimited toggle replaces the window with a fixed far end.
 */
package kr.co.obriria.smartashley.main.ikey.issue

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_issue.*
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.reference.Utils

class IssueActivity : BaseActivity(), View.OnClickListener, IssuePresenter.View {
    
    /**
     * Reassigned, not only mutated, in initData and in the reset branches of pickDate, so code
     * must read these fields fresh and not cache a reference.
     */
    internal var startCal = Calendar.getInstance()
    internal var endCal = Calendar.getInstance()
    /**
     * Read once from the intent and passed to the presenter as the string "true" or "false".
     */
    private var isExtend: Boolean = false
    /**
     * Flipped only by btnUnlimited; while true, issueMobileKey ignores startCal and endCal.
     */
    private var isUnlimited = false
    /**
     * Set in initData; issueMobileKey would throw if it ran first, but onCreate calls initData
     * before any listener can fire.
     */
    lateinit private var presenter: IssuePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_issue)
        initView()
        initData()
    }

    /**
     * All five views route to onClick, which switches on the view id.
     */
    internal fun initView() {
        btnBack.setOnClickListener(this)
        btnIssue.setOnClickListener(this)
        tvStartDate.setOnClickListener(this)
        tvEndDate.setOnClickListener(this)
        btnUnlimited.setOnClickListener(this)
    }

    /**
     * Default window runs from now to the same time tomorrow, e.g. 10:00 on the 5th to 10:00 on
     * the 6th.
     */
    internal fun initData() {
        presenter = IssuePresenter(this, this)

        startCal = Calendar.getInstance()
        endCal = Calendar.getInstance()
        endCal.add(Calendar.DATE, 1)

        this.isExtend = intent.getBooleanExtra("isExtend", false)
        if (isExtend) {
            tvTitle.setText(R.string.extendKey)
            btnIssue.setText(R.string.extendKey)

            etEmail.setText(intent.getStringExtra("email"))
            // TYPE_NULL stops keyboard input, so the prefilled values are sent as shown.
            etEmail.inputType = InputType.TYPE_NULL
            etName.setText(intent.getStringExtra("username"))
            etName.inputType = InputType.TYPE_NULL
            // A single space shows a blank, locked field; issueMobileKey trims it, so the user id
            // sent is "".
            etUserid.setText(" ")
            etUserid.inputType = InputType.TYPE_NULL
            rlLimited.visibility = View.VISIBLE
            tvUnlimited.visibility = View.GONE
            btnUnlimited.text = getString(R.string.unlimited)

            // The extra must be present or the !! throws; its last two characters are dropped so
            // the remaining twelve fit the yyyyMMddHHmm pattern below, e.g. "20240105143000"
            // becomes "202401051430".
            val sDate = intent.getStringExtra("bvaliddt")!!.substring(0, intent.getStringExtra("bvaliddt")!!.length - 2)
            // HH reads the 0-23 hour, the same field issueMobileKey writes.
            val sWrapper = SimpleDateFormat("yyyyMMddHHmm")
            // The label uses hh and a, a 12-hour clock with AM or PM on a second line, e.g. 14:30
            // shows as "02:30 PM".
            val showWrapper = SimpleDateFormat("yyyy.MM.dd\nhh:mm a")
            try {
                val startDate = sWrapper.parse(sDate)
                val reFormat = showWrapper.format(startDate)
                tvStartDate.text = reFormat
                startCal.time = startDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Same trimming and parsing as the start date; on failure endCal stays at now plus one
            // day.
            val eDate = intent.getStringExtra("evaliddt")!!.substring(0, intent.getStringExtra("evaliddt")!!.length - 2)
            try {
                val endDate = sWrapper.parse(eDate)
                val reFormat = showWrapper.format(endDate)
                tvEndDate.text = reFormat
                endCal.time = endDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        } else {
            // Only the non-extend path calls refreshDate here; the extend path has already written
            // both labels.
            refreshDate()
        }
    }

    /**
     * In unlimited mode only the layout and button text change, so the date labels keep their last
     * text for when limited mode returns.
     */
    private fun refreshDate() {
        if (isUnlimited){
            rlLimited.visibility = View.GONE
            tvUnlimited.visibility = View.VISIBLE
            btnUnlimited.text = getString(R.string.limited)
        } else {
            rlLimited.visibility = View.VISIBLE
            tvUnlimited.visibility = View.GONE
            btnUnlimited.text = getString(R.string.unlimited)

            val format = SimpleDateFormat("yyyy.MM.dd\nhh:mm a")
            val startText = format.format(Date(startCal.timeInMillis))
            val endText = format.format(Date(endCal.timeInMillis))
            tvStartDate.text = startText
            tvEndDate.text = endText
        }
    }

    /**
     * Each branch opens a date dialog whose callback opens a time dialog, so a full pick is two
     * steps. The window is checked again after each step.
     */
    private fun pickDate(isStart: Boolean) {

        if (isStart) {
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
            // unchanged.
            var cYear = startCal.get(Calendar.YEAR)
            var cMonth = startCal.get(Calendar.MONTH)
            var cDay = startCal.get(Calendar.DATE)

            val dialog = DatePickerDialog(this, R.style.customDatePickerStyle,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                            startCal.set(Calendar.YEAR, year)
                            startCal.set(Calendar.MONTH, month)
                            startCal.set(Calendar.DATE, day)
                            val tempCal = Calendar.getInstance()
                            // A start in the past resets the window to now through now plus one
                            // day and drops the picked date. A start at or after the end pushes
                            // the end to start plus one day. Example: end is the 5th at 12:00 and
                            // the 6th at 10:00 is picked, so end becomes the 7th at 10:00.
                            if (tempCal.timeInMillis > startCal.timeInMillis){
                                startCal = Calendar.getInstance()
                                endCal.time = startCal.time
                                endCal.add(Calendar.DATE, 1)
                            } else if (startCal.timeInMillis >= endCal.timeInMillis) {
                                endCal.time = startCal.time
                                endCal.add(Calendar.DATE, 1)
                            }
                            // Runs before the time dialog opens, so the label shows the new date
                            // even if the time dialog is cancelled.
                            refreshDate()

                            val cHour = startCal.get(Calendar.HOUR_OF_DAY)
                            val cMinute = startCal.get(Calendar.MINUTE)

                            // The true argument selects the 24-hour picker, while the labels use
                            // the 12-hour format.
                            val dialog = TimePickerDialog(this@IssueActivity, R.style.customTimePickerStyle, object : TimePickerDialog.OnTimeSetListener {
                                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                                    startCal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                    startCal.set(Calendar.MINUTE, minute)
                                    val tempCal = Calendar.getInstance()
                                    if (tempCal.timeInMillis > startCal.timeInMillis) {
                                        startCal = Calendar.getInstance()
                                        endCal.time = startCal.time
                                        endCal.add(Calendar.DATE, 1)
                                    } else if (startCal.timeInMillis >= endCal.timeInMillis) {
                                        endCal.time = startCal.time
                                        endCal.add(Calendar.DATE, 1)
                                    }
                                    refreshDate()
                                }
                            }, cHour, cMinute, true)
                            dialog.setTitle(getString(R.string.selectStartDate))
                            dialog.show()
                        }
                    }, cYear, cMonth, cDay)
            dialog.setTitle(this.getString(R.string.selectStartDate))
            dialog.show()
        } else {
            var cYear = endCal.get(Calendar.YEAR)
            var cMonth = endCal.get(Calendar.MONTH)
            var cDay = endCal.get(Calendar.DATE)

            // A past or inverted window is reset to now through now plus one day before the dialog
            // opens. cYear, cMonth and cDay were read above, so the dialog opens on the end date
            // as it was before this reset.
            if (Calendar.getInstance().timeInMillis > endCal.timeInMillis){
                startCal = Calendar.getInstance()
                endCal.time = startCal.time
                endCal.add(Calendar.DATE, 1)
            } else if (startCal.timeInMillis >= endCal.timeInMillis) {
                startCal = Calendar.getInstance()
                endCal.time = startCal.time
                endCal.add(Calendar.DATE, 1)
            }
            refreshDate()

            val dialog = DatePickerDialog(this, R.style.customDatePickerStyle,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                            // No check and no refreshDate run here, only after onTimeSet. If the
                            // time dialog is cancelled, endCal holds the new date while its label
                            // still shows the old one.
                            endCal.set(Calendar.YEAR, year)
                            endCal.set(Calendar.MONTH, month)
                            endCal.set(Calendar.DATE, day)

                            val cHour = endCal.get(Calendar.HOUR_OF_DAY)
                            val cMinute = endCal.get(Calendar.MINUTE)

                            val dialog = TimePickerDialog(this@IssueActivity, R.style.customTimePickerStyle, object : TimePickerDialog.OnTimeSetListener {
                                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                                    endCal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                    endCal.set(Calendar.MINUTE, minute)
                                    val tempCal = Calendar.getInstance()
                                    // Unlike the start picker, a bad end resets the whole window
                                    // to now through now plus one day instead of moving the end.
                                    // Example: an end earlier than start gives now to tomorrow.
                                    if (tempCal.timeInMillis > endCal.timeInMillis) {
                                        startCal = Calendar.getInstance()
                                        endCal.time = startCal.time
                                        endCal.add(Calendar.DATE, 1)
                                    } else if (startCal.timeInMillis >= endCal.timeInMillis) {
                                        startCal = Calendar.getInstance()
                                        endCal.time = startCal.time
                                        endCal.add(Calendar.DATE, 1)
                                    }
                                    refreshDate()
                                }
                            }, cHour, cMinute, true)
                            dialog.setTitle(getString(R.string.selectEndDate))
                            dialog.show()
                        }
                    }, cYear, cMonth, cDay)
            dialog.setTitle(this.getString(R.string.selectEndDate))
            dialog.show()
        }

   }

    /**
     * Checks email presence, then email format, then name presence. The first failure shows a
     * popup and returns without calling the presenter.
     */
    private fun issueMobileKey() {
        // The predicate drops leading and trailing characters up to and including the space, the
        // same set Java's trim removes.
        val email = etEmail.text.toString().trim { it <= ' ' }
        if ("" == email) {
            Utils.showPopup(this@IssueActivity, getString(R.string.msg_input_email))
            return
        }
        if (!Utils.isEmail(email)) {
            Utils.showPopup(this@IssueActivity, getString(R.string.errorcode1000))
            return
        }
        val name = etName.text.toString().trim { it <= ' ' }
        if ("" == name) {
            Utils.showPopup(this@IssueActivity, getString(R.string.msg_input_name))
            return
        }
        // The user id has no check and may be sent empty.
        val userid = etUserid.text.toString().trim { it <= ' ' }

        // HH gives 0-23 hours and twelve digits, to which seconds are added below to make the
        // fourteen-digit presenter format.
        val format = SimpleDateFormat("yyyyMMddHHmm")

        if (isUnlimited){
            // Unlimited keys start at the current time and end at the fixed string below, whatever
            // the pickers hold.
            val timestamp = Calendar.getInstance().timeInMillis
            val startText = format.format(Date(timestamp))
            presenter.issueMobilekey(email, name, userid, "${startText}00", "99991231235959", isExtend.toString())
        }
        else{
            val sttimestamp = startCal.timeInMillis
            val startText = format.format(Date(sttimestamp))
            val edtimestamp = endCal.timeInMillis
            val endText = format.format(Date(edtimestamp))
            // Start seconds are "00" and end seconds "59", so the end minute is included in full,
            // e.g. an end of 14:30 is sent as "...143059".
            presenter.issueMobilekey(email, name, userid, "${startText}00", "${endText}59", isExtend.toString())
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> finish()
            R.id.tvStartDate -> pickDate(true)
            R.id.tvEndDate -> pickDate(false)
            R.id.btnUnlimited -> {
                // Toggles the mode, then refreshDate swaps the visible layout and the button
                // label.
                isUnlimited = !isUnlimited
                refreshDate()
            }
            R.id.btnIssue -> issueMobileKey()
        }
    }

}
