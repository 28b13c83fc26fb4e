/*
 * Shows the lock's event log in a list and hands every BLE step to LogPresenter, which calls back
 * through LogPresenter.View. The first page is requested as soon as the activity is created and
 * later pages come from the more button. Each page arrives in onSuccessGetLog and is appended to
 * the one list the adapter reads. onResume and onPause switch the presenter's callback, and the
 * CSV export drives the progress bar before the file is shared.
 */
package kr.co.obriria.smartashley.doorlock.log

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.structure.LogDataPacket

/**
 * Door lock event log, read page by page over BLE from the lock that SettingActivity is connected
 * to. Save exports the whole log to a CSV file and shares it.
 */
class LogActivity : BaseActivity(), LogPresenter.View, View.OnClickListener {

    lateinit var presenter: LogPresenter

    /**
     * The adapter holds this same list instance; each page is appended to it.
     */
    private val logList: ArrayList<LogDataPacket> = ArrayList()
    private lateinit var adapter: LogAdapter

    /**
     * initView runs before initData so the adapter is set before the presenter can deliver a page
     * to onSuccessGetLog, which uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        initView()
        initData()
    }

    /**
     * The presenter is created in onCreate, so it exists by the time onResume first runs;
     * setBackgroundCallback in onPause is its counterpart while the screen is hidden.
     */
    override fun onResume() {
        super.onResume()
        presenter.setCallback()
    }

    override fun onPause() {
        super.onPause()
        presenter.setBackgroundCallback()
    }

    internal fun initView() {
        findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        findViewById<Button>(R.id.btnMore).setOnClickListener(this)
        adapter = LogAdapter(logList)
        findViewById<ListView>(R.id.lvLog).adapter = adapter
    }

    internal fun initData() {
        presenter = LogPresenter(this, this)
        // true is passed only for this first load; the more button passes false.
        presenter.getLog(true)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBack -> finish()
            R.id.btnMore -> presenter.getLog(false)
            R.id.btnSave -> presenter.makeCSV()
        }
    }

    override fun showMoreLoading() {
        showLoading()
    }

    /**
     * The View methods post to runOnUiThread because the presenter may call them from the BLE
     * thread; the bar is reset to 0 so a previous export's value is not shown.
     */
    override fun showProgress() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.pbProgress).progress = 0
            findViewById<ProgressBar>(R.id.pbProgress).visibility = View.VISIBLE
        }
    }

    override fun updateProgress(progress: Int) {
        runOnUiThread { findViewById<ProgressBar>(R.id.pbProgress).progress = progress }
    }

    override fun hideProgress() {
        runOnUiThread { findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE }
    }

    /**
     * The parameter shadows the field, hence this.logList; the append and notifyDataSetChanged
     * both run on the UI thread, where the adapter reads the same list.
     */
    override fun onSuccessGetLog(logList: ArrayList<LogDataPacket>) {
        runOnUiThread {
            this.logList.addAll(logList)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The lock has no more pages, so the more button is removed.
     */
    override fun onFinalLog() {
        runOnUiThread { findViewById<Button>(R.id.btnMore).visibility = View.GONE }
    }

    /**
     * hideProgress posts to the UI thread itself. getUriForFile throws IllegalArgumentException
     * unless the file lies under a path configured for the FileProvider with this authority.
     */
    override fun onSuccessMakeCSV(file: File) {
        hideProgress()
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "application/x-msexcel"
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        startActivity(Intent.createChooser(share, "Share CSV to..."))
    }

    override fun onFailBLE(error: String) {
        showErrorMessage(error)
    }

    /**
     * Without the BLE link no further page can be read, so the screen closes.
     */
    override fun onDisconnected() {
        finish()
    }

    /**
     * Each row shows the entry's date on the first line and its event text and user ID on the
     * second, as the CSV export writes them.
     */
    class LogAdapter(private val logList: ArrayList<LogDataPacket>) : BaseAdapter() {

        override fun getCount(): Int {
            return logList.size
        }

        override fun getItem(position: Int): Any {
            return logList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled row is reused and only its two texts are overwritten; a new row is inflated
         * without attaching, because ListView adds it itself.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
            val item = logList[position]
            view.findViewById<TextView>(android.R.id.text1).text = Utils.getLogDate(item)
            view.findViewById<TextView>(android.R.id.text2).text =
                Utils.getLogMessage(parent.context, item.event) + " " + item.userID
            return view
        }
    }
}
