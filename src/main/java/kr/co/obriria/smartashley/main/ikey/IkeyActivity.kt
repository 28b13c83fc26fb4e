/*
 * Runs a tabbed screen for the currently selected device, with a key list, an expired-key list and
 * a log list shown one at a time in a single frame. A tab tap sets tabState, and setFragment then
 * puts the matching fragment in the frame and disables the tabs while the list loads. The
 * presenter answers through the IkeyPresenter.View callbacks, with either a result or a
 * hideRefreshing call, and each of those turns the tabs back on. Both key tabs share one lazily
 * created MobileKeyFragment. tabState also decides which list onResume reloads.
 */
package kr.co.obriria.smartashley.main.ikey

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import java.io.File
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.main.ikey.issue.IssueActivity
import kr.co.obriria.smartashley.structure.LogVoResponse
import kr.co.obriria.smartashley.structure.MobileKeyVo

@Suppress("RECEIVER_NULLABLE_TYPE_IS_EXTENSION_TYPE_IN_BASE_TYPE_WARNING")
class IkeyActivity : BaseActivity(), View.OnClickListener, IkeyPresenter.View {
    val TAG: String = "IkeyActivity"
    internal lateinit var presenter: IkeyPresenter
    /**
     * A Handler built with no Looper argument binds to the thread that constructs it, which for an
     * activity is the main thread. The result callbacks post through it, so fragment list updates
     * run on the UI thread.
     */
    private val emptyHandler: Handler = Handler()
    private var mobilekeyFragment: MobileKeyFragment? = null
    private var logFragment: LogFragment? = null
    /**
     * The screen opens on the key list tab, so the first setFragment call from onCreate shows
     * mobile keys.
     */
    private var tabState: BaseValue.REQUEST_API_TYPE = BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ikey)
        initView()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The selected device is cleared when this screen is closed, so later screens see no
        // device until one is chosen again; a screen recreated after a rotation keeps it.
        if (isFinishing) BaseApplication.CURRENT_DEVICE = null
    }

    override fun onResume() {
        super.onResume()
        setTabClickable(true)
        // Reloads only the list of the tab that is showing. Returning from IssueActivity therefore
        // refreshes the key list. The log tab reloads only if that tab is active.
        when(tabState) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST -> {
                mobilekeyFragment?.getIkeyList()
            }
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST -> {
                mobilekeyFragment?.getExpiredIkeyList()
            }
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST -> {
                logFragment?.getLogList()
            }
            else -> {
            }
        }
    }

    internal fun initView() {
        findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnKeyManage).setOnClickListener(this)
        findViewById<Button>(R.id.btnKeyExpired).setOnClickListener(this)
        findViewById<Button>(R.id.btnLog).setOnClickListener(this)
        findViewById<Button>(R.id.btnAdd).setOnClickListener(this)
        findViewById<Button>(R.id.btnEdit).setOnClickListener(this)

    }

    internal fun initData() {
        findViewById<TextView>(R.id.tvTitle).text = BaseApplication.CURRENT_DEVICE?.devicename
        // The presenter must exist before setFragment runs, because each fragment is constructed
        // with it.
        presenter = IkeyPresenter(this, this)
        setFragment()
    }

    private fun setFragment() {
        val fm = supportFragmentManager
        val tran: FragmentTransaction = fm.beginTransaction()
        findViewById<Button>(R.id.btnKeyManage).isSelected = false
        findViewById<Button>(R.id.btnKeyExpired).isSelected = false
        findViewById<Button>(R.id.btnLog).isSelected = false
        // Tabs stay disabled until the request for the selected tab's list has ended
        setTabClickable(false)
        findViewById<Button>(R.id.btnAdd).visibility = View.GONE
        findViewById<Button>(R.id.btnEdit).visibility = View.INVISIBLE

        Log.d("setFragment", "tabState : " + tabState)
        // Before this point every tab is deselected, btnAdd is gone and btnEdit is invisible. Each
        // branch then turns back on only what its tab uses, so only the key list tab offers add
        // and edit.
        when (tabState) {
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST -> {
                findViewById<Button>(R.id.btnAdd).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnKeyManage).isSelected = true
                findViewById<Button>(R.id.btnEdit).visibility = View.VISIBLE
                if (mobilekeyFragment == null) {
                    mobilekeyFragment = MobileKeyFragment(presenter)
                }
                // replace swaps out whatever the frame holds. Moving between the two key tabs
                // replaces the shared fragment with itself.
                tran.replace(R.id.framelayout, mobilekeyFragment!!)
            }
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST -> {
                findViewById<Button>(R.id.btnKeyExpired).isSelected = true
                if (mobilekeyFragment == null) {
                    mobilekeyFragment = MobileKeyFragment(presenter)
                }
                tran.replace(R.id.framelayout, mobilekeyFragment!!)
            }
            BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST -> {
                findViewById<Button>(R.id.btnLog).isSelected = true
                if (logFragment == null) {
                    logFragment = LogFragment(presenter)
                }
                tran.replace(R.id.framelayout, logFragment!!)
                // The log tab starts its request here. The key tabs instead call their getters in
                // onClick after setFragment returns.
                logFragment!!.getLogList()
            }
            else -> { }
        }
        tran.commit()
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnKeyManage -> {
                tabState = BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST
                setFragment()
                // The shared fragment shows active or expired keys depending only on which getter
                // is called after the swap.
                mobilekeyFragment?.getIkeyList()
            }
            R.id.btnKeyExpired -> {
                tabState = BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST
                setFragment()
                mobilekeyFragment?.getExpiredIkeyList()
            }
            R.id.btnLog -> {
                // setFragment already asks the log fragment for its list, so no further call is
                // made here.
                tabState = BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST
                setFragment()
            }
            R.id.btnAdd -> {
                val intent: Intent = Intent(this, IssueActivity::class.java)
                startActivity(intent)
            }
            R.id.btnEdit -> {
                // Toggles edit mode by reading the adapter's current state and passing its
                // inverse. If the fragment or its adapter is null, the call chain stops and
                // nothing changes.
                mobilekeyFragment?.adapter?.isEditMode()?.let { setEditMode(it.not()) }
            }
            else -> { }
        }
    }

    /**
     * Runs its body through runOnUiThread, so both onClick and the presenter can call it. Edit
     * mode hides the tab bar and btnAdd, which means the tab cannot change while editing. Leaving
     * edit mode shows btnAdd again and sets the button label back.
     */
    override fun setEditMode(isEditMode: Boolean) {
        runOnUiThread {
            if(isEditMode) {
                findViewById<RelativeLayout>(R.id.rlTabbar).visibility = View.GONE
                findViewById<Button>(R.id.btnAdd).visibility = View.GONE
                findViewById<Button>(R.id.btnEdit).text = getString(R.string.compleate)
                // The !! throws if no mobile key fragment has been created yet.
                mobilekeyFragment!!.adapter.setEditMode(true)
            } else {
                findViewById<RelativeLayout>(R.id.rlTabbar).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnAdd).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnEdit).text = getString(R.string.destroy)
                mobilekeyFragment!!.adapter.setEditMode(false)
            }
        }
    }

    /**
     * All three tab buttons always change together. Their clickability is the only guard against
     * starting a second list request while one is still running.
     */
    private fun setTabClickable(isClickable: Boolean) {
        if(isClickable) {
            findViewById<Button>(R.id.btnKeyManage).isClickable = true
            findViewById<Button>(R.id.btnKeyExpired).isClickable = true
            findViewById<Button>(R.id.btnLog).isClickable = true
        } else {
            findViewById<Button>(R.id.btnKeyManage).isClickable = false
            findViewById<Button>(R.id.btnKeyExpired).isClickable = false
            findViewById<Button>(R.id.btnLog).isClickable = false
        }
    }

    override fun hideRefreshingMobileKey() {
        // This throws if called before the mobile key tab has ever been shown. hideRefreshingLog
        // has the same rule for the log tab. Each list request ends here, failed or not, so the
        // tabs come back.
        setTabClickable(true)
        mobilekeyFragment!!.hideRefreshing()
    }

    override fun hideRefreshingLog() {
        setTabClickable(true)
        // Like its key-list counterpart, this throws if the log tab has never been shown.
        logFragment!!.hideRefreshing()

    }

    override fun onSuccessGetMobileKeyList(mobileKeyList: ArrayList<MobileKeyVo>) {
        // The tabs are turned back on at once. The list itself is only handed to the fragment when
        // the posted runnable runs on the main thread.
        setTabClickable(true)
        var runnable: Runnable = Runnable {
            run {
                mobilekeyFragment?.refreshList(mobileKeyList)
            }
        }
        // If the user has switched away from the key tab by the time this runs, the retained
        // fragment still receives the list.
        emptyHandler.post(runnable)
    }

    override fun onSuccessGetLogList(logList: ArrayList<LogVoResponse>) {
        // Mirrors onSuccessGetMobileKeyList for the log tab, re-enabling the tabs and posting the
        // refresh.
        setTabClickable(true)
        var runnable: Runnable = Runnable {
            run {
                logFragment?.refreshList(logList)
            }
        }
        emptyHandler.post(runnable)
    }

    /**
     * Hands a finished CSV file to the log fragment on the main thread. Unlike the list callbacks,
     * it leaves tab clickability unchanged.
     */
    override fun onSuccessMakeCSV(file: File) {
        var runnable: Runnable = Runnable {
            run {
                if(file != null) {
                    logFragment?.onSuccessMakeCSV(file)
                }
            }
        }
        emptyHandler.post(runnable)
    }
}
