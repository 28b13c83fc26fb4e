/*
 * Shows log entries for a chosen day range and lets the user export and share them as a CSV file.
 * Two calendars hold the range, and the date labels and pickers edit them. A search or a
 * pull-to-refresh turns the range into second-resolution begin and end stamps for the presenter.
 * refreshList refills the same list instance the adapter reads, and hideRefreshing stops the
 * spinner; both post to the UI thread, so they may be called from a background thread. Saving
 * hands the shown rows to the presenter, and onSuccessMakeCSV shares the resulting file.
 */
package kr.co.obriria.smartashley.main.ikey

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.fragment_log.view.*
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.structure.LogVoResponse

/**
 * The no-argument constructor is what the system uses to recreate the fragment; the secondary one
 * injects the presenter directly.
 */
class LogFragment() : Fragment(), View.OnClickListener {
    internal lateinit var presenter: IkeyPresenter

    constructor(presenter: IkeyPresenter) : this() {
        this.presenter = presenter
    }

    private lateinit var adapter: LogListAdapter

    /**
     * Passed by reference to the adapter, so it must be changed in place and never reassigned, or
     * the list view would stop seeing new data.
     */
    private var logList: ArrayList<LogVoResponse> = ArrayList()

    /**
     * Both calendars start at the current moment, so the first range is today to today; queries
     * and labels use only their date part.
     */
    private var startCal: Calendar = Calendar.getInstance()
    private var endCal: Calendar = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One the system recreated, after a rotation or a restore, takes its screen's presenter.
        if (!this::presenter.isInitialized) presenter = (requireActivity() as IkeyActivity).presenter
        requireView().swipeContainer.setOnRefreshListener {
            getLogList()
        }
        requireView().swipeContainer.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light)

        requireView().btnSearch.setOnClickListener(this)
        requireView().btnSave.setOnClickListener(this)
        requireView().tvStartDate.setOnClickListener(this)
        requireView().tvEndDate.setOnClickListener(this)

        adapter = LogListAdapter(logList, presenter)
        requireView().lvLogList.adapter = adapter

        // Fills both date labels before any picker is used.
        refreshDate()
    }

    /**
     * Builds an inclusive whole-day range. Each day is formatted as yyyyMMdd, then the start gets
     * 000000 and the end gets 235959. Picking the same day for both therefore yields a 14-digit
     * begin at midnight and a 14-digit end at that day's last second.
     */
    fun getLogList() {
        val df = SimpleDateFormat("yyyyMMdd")
        val begindt = df.format(Date(startCal.timeInMillis))
        val enddt = df.format(Date(endCal.timeInMillis))
        val begin = begindt + "000000"
        val end = enddt + "235959"

        getLogList(begin, end)
    }

    private fun getLogList(begindt: String, enddt: String) {
        presenter.getLogList(begindt, enddt)
    }

    fun refreshList(newList: ArrayList<LogVoResponse>) {
        // The adapter is notified on the UI thread, and clearing and refilling the list keeps the
        // adapter's reference to it valid.
        activity?.runOnUiThread {
            logList.clear()
            logList.addAll(newList)
            adapter.notifyDataSetChanged()
        }
    }

    /*
      CSV 데이터 File 만들고 난 후 처리
     */

    internal fun onSuccessMakeCSV(file: File) {
        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${activity?.packageName}.provider",
            file
        )

        // The file goes out as a stream extra with a spreadsheet MIME type, so the chooser offers
        // apps that accept that type.
        val share = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "application/x-msexcel"
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        startActivity(Intent.createChooser(share, "Share CSV to..."))
    }

    private fun refreshDate() {
        val df = SimpleDateFormat("yyyy.MM.dd")
        val begindt = df.format(Date(startCal.timeInMillis))
        val enddt = df.format(Date(endCal.timeInMillis))

        requireView().tvStartDate.text = begindt
        requireView().tvEndDate.text = enddt
    }

    /**
     * Seeds the picker with the chosen calendar's current day. Calendar months and the picker's
     * months are both zero-based, so they pass through unchanged in both directions.
     */
    private fun pickDate(isStart: Boolean) {
        if (isStart) {
            val year = startCal.get(Calendar.YEAR)
            val month = startCal.get(Calendar.MONTH)
            val day = startCal.get(Calendar.DAY_OF_MONTH)

            DatePickerDialog(
                requireContext(),
                R.style.customDatePickerStyle,
                { view, year, month, dayOfMonth ->
                    startCal.set(Calendar.YEAR, year)
                    startCal.set(Calendar.MONTH, month)
                    startCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // A start moved past the end pulls the end forward to the same moment, so the
                    // range never inverts before refreshDate redraws both labels.
                    if (startCal.timeInMillis > endCal.timeInMillis) {
                        endCal.time = startCal.time
                    }
                    refreshDate()
                }, year, month, day)
                .apply {
                    setTitle(getString(R.string.selectStartDate))
                }
                .show()
        } else {
            val year = endCal.get(Calendar.YEAR)
            val month = endCal.get(Calendar.MONTH)
            val day = endCal.get(Calendar.DAY_OF_MONTH)

            DatePickerDialog(
                requireContext(),
                R.style.customDatePickerStyle,
                { view, year, month, dayOfMonth ->
                    endCal.set(Calendar.YEAR, year)
                    endCal.set(Calendar.MONTH, month)
                    endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // This mirrors the start case: an end set before the start pulls the start
                    // back to it.
                    if (startCal.timeInMillis > endCal.timeInMillis) {
                        startCal.time = endCal.time
                    }
                    refreshDate()
                }, year, month, day)
                .apply {
                    setTitle(getString(R.string.selectEndDate))
                }
                .show()
        }
    }


    override fun onClick(v: View) {
        when(v.id) {
            R.id.btnSearch -> getLogList()
            R.id.tvStartDate -> pickDate(true)
            R.id.tvEndDate -> pickDate(false)
            // Exports exactly the rows currently in the list, which are the results of the last
            // search.
            R.id.btnSave -> presenter.makeCSV(logList)
        }
    }

    /**
     * Runs on the UI thread and switches the spinner off only if it is showing.
     */
    fun hideRefreshing() {
        activity?.runOnUiThread {
            if (requireView().swipeContainer.isRefreshing) {
                requireView().swipeContainer.isRefreshing = false
            }
        }
    }
}
