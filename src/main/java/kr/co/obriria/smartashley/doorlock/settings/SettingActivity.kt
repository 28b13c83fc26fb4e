/*
 * Drives the settings screen for a connected lock. It shows or hides rows by the device type, mode
 * and authority held in BaseApplication's companion fields, fills them from the cached
 * configuration packets and counts, and turns each tap into a popup whose choice calls
 * SettingPresenter. The presenter answers through the SettingPresenter.View callbacks, and most of
 * those write the new value back into the same BaseApplication fields. refreshView, part of the
 * same interface, reads those fields back into the widgets on the UI thread. A Timer posts to a
 * main-thread Handler every 500 ms so the clock label follows BaseApplication.time, and onDestroy
 * cancels that timer and disconnects.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_AUTH
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_FINGER_VERSION
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_LFD_LEVEL
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_MODE
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDDKEY
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDMASTERCARD
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDMASTERCOUNT
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDMASTERFINGER
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDUSERCARD
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDUSERCOUNT
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_REGISTEREDUSERFINGER
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TERMINALCONFIG2PACKET
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TERMINALCONFIGPACKET
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TOTALDKEY
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TOTALMASTERCARD
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TOTALUSERCARD
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_TYPE
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_USERAUTH
import kr.co.obriria.smartashley.common.BaseApplication.Companion.CURRENT_USERPWAUTH
import kr.co.obriria.smartashley.doorlock.log.LogActivity
import kr.co.obriria.smartashley.doorlock.password.PasswordActivity

/**
 * The activity registers itself as the click listener, the switch listener and the presenter's
 * view. Button handlers, switch handlers and presenter callbacks therefore all arrive on this one
 * object and share the BaseApplication fields it reads and writes.
 */
class SettingActivity : BaseActivity(), View.OnClickListener,
    SettingPresenter.View,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned only in initData. Reading it earlier throws UninitializedPropertyAccessException,
     * so every handler and lifecycle method below relies on onCreate having finished.
     */
    internal lateinit var presenter: SettingPresenter
    /**
     * Created and scheduled on mTimer in initData. It is kept as a field only so the task object
     * lives alongside the timer that runs it.
     */
    private lateinit var syncTimerTask: SyncTimerTask
    /**
     * java.util.Timer runs its tasks on its own background thread. A cancelled Timer cannot
     * schedule again, so each activity instance uses it once: scheduled in initData and cancelled
     * in onDestroy.
     */
    private var mTimer = Timer()
    /**
     * A Handler built with no Looper binds to the current thread's Looper. Field initialisers run
     * while the activity is constructed on the main thread, so runnables posted here execute on
     * the UI thread.
     */
    private val mHandler = Handler()
    /**
     * Copies BaseApplication.time into the clock label. It looks the view up again on every run
     * and must only run on the UI thread, which is why the timer posts it through mHandler instead
     * of calling it.
     */
    private val mUpdateTimeTask = object : Runnable {
        override fun run() {
            val tvTime: TextView = findViewById(R.id.tvTime)
            tvTime.text = BaseApplication.time
        }
    }

    /**
     * onCreate runs three setup steps in order. initView attaches listeners, setView picks which
     * rows are visible, and initData creates the presenter, fills the widgets and starts the
     * clock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        setView()
        initData()
    }

    /**
     * Cancelling stops further clock ticks, but a runnable already posted to mHandler can still
     * run once. The Back button also calls disconnectDevice before finish, so on that path the
     * presenter receives the call twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer.cancel()
        presenter.disconnectDevice()
    }

    /**
     * The foreground callback is installed each time the screen returns. onPause swaps it for the
     * background one, so the two calls always alternate with the lifecycle.
     */
    override fun onResume() {
        super.onResume()
        presenter.setCallback()
    }

    /**
     * Paired with onResume; the presenter is switched to its background callback while another
     * activity, such as PasswordActivity or LogActivity, is on top.
     */
    override fun onPause() {
        super.onPause()
        presenter.setBackgroundCallback()
    }

    /**
     * Attaches this activity to every row and button, including rows setView hides afterwards.
     * Views that are GONE receive no clicks, so those listeners stay idle until a row is made
     * visible.
     */
    internal fun initView() {
        val rlTimeSync: RelativeLayout = findViewById(R.id.rlTimeSync)
        rlTimeSync.setOnClickListener(this)
        val rlLog: RelativeLayout = findViewById(R.id.rlLog)
        rlLog.setOnClickListener(this)
        val rlChangeUserPassword: RelativeLayout = findViewById(R.id.rlChangeUserPassword)
        rlChangeUserPassword.setOnClickListener(this)
        val rlInitDevice: RelativeLayout = findViewById(R.id.rlInitDevice)
        rlInitDevice.setOnClickListener(this)
        val btnBack: Button = findViewById(R.id.btnBack)
        btnBack.setOnClickListener(this)
        val btnSave: Button = findViewById(R.id.btnSave)
        btnSave.setOnClickListener(this)
        val btnDeleteAllDkey: Button = findViewById(R.id.btnDeleteAllDkey)
        btnDeleteAllDkey.setOnClickListener(this)
        val btnEditUserCard: Button = findViewById(R.id.btnEditUserCard)
        btnEditUserCard.setOnClickListener(this)
        val btnChangeMode: Button = findViewById(R.id.btnChangeMode)
        btnChangeMode.setOnClickListener(this)
        val btnEditMasterCard: Button = findViewById(R.id.btnEditMasterCard)
        btnEditMasterCard.setOnClickListener(this)
        val btnEditMasterFinger: Button = findViewById(R.id.btnEditMasterFinger)
        btnEditMasterFinger.setOnClickListener(this)
        val btnEditUserFinger: Button = findViewById(R.id.btnEditUserFinger)
        btnEditUserFinger.setOnClickListener(this)
        val btnLFD: Button = findViewById(R.id.btnLFD)
        btnLFD.setOnClickListener(this)
        val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
        btnBuzzer.setOnClickListener(this)
        val scUserAuth: Switch = findViewById(R.id.scUserAuth)
        scUserAuth.setOnCheckedChangeListener(this)
        val scUserPWAuth: Switch = findViewById(R.id.scUserPWAuth)
        scUserPWAuth.setOnCheckedChangeListener(this)
        val btnMasterManage: Button = findViewById(R.id.btnMasterManage)
        btnMasterManage.setOnClickListener(this)
        val btnUserManage: Button = findViewById(R.id.btnUserManage)
        btnUserManage.setOnClickListener(this)
        val rlReceiveUser: RelativeLayout = findViewById(R.id.rlReceiveUser)
        rlReceiveUser.setOnClickListener(this)
        val rlSendUser: RelativeLayout = findViewById(R.id.rlSendUser)
        rlSendUser.setOnClickListener(this)
    }

    /**
     * Visibility is decided once, from onCreate only. refreshView updates texts and counts but
     * never visibility, so a later change of CURRENT_MODE does not reshape the screen until it is
     * recreated. Example: TYPE_FINGERPRINT with MODE_MASTER and AUTH_USER hides the mode,
     * user-auth, master-card, master-finger and LFD rows. It shows user card, Dkey, time sync,
     * log, user finger, finger version and password-auth rows. Both edit buttons are labelled
     * deleteAll in that case.
     */
    private fun setView(){
        // The dummy type hides every device-specific row and the old info block. The master/user
        // manage rows and the receive/send rows keep their layout visibility here.
        if(CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY){
            var rlAutoLock: RelativeLayout = findViewById(R.id.rlAutolock)
            var rlBuzzer: RelativeLayout = findViewById(R.id.rlBuzzer)
            var rlMode: RelativeLayout = findViewById(R.id.rlMode)
            var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
            var rlUserPWAuth : RelativeLayout = findViewById(R.id.rlUserPWAuth)

            var llMasterFinger : LinearLayout = findViewById(R.id.llMasterFinger)
            var llUserFinger : LinearLayout = findViewById(R.id.llUserFinger)
            var llMasterCard: LinearLayout = findViewById(R.id.llMasterCard)
            var llUserCard: LinearLayout = findViewById(R.id.llUserCard)
            var llDkey : LinearLayout = findViewById(R.id.llDkey)
            var llInfoOld : LinearLayout = findViewById(R.id.llInfoOld)

            llInfoOld.visibility = View.GONE
            rlAutoLock.visibility = View.GONE
            rlBuzzer.visibility = View.GONE
            rlMode.visibility = View.GONE
            rlLFD.visibility = View.GONE
            rlUserPWAuth.visibility = View.GONE

            llMasterFinger.visibility = View.GONE
            llUserFinger.visibility = View.GONE
            llMasterCard.visibility = View.GONE
            llUserCard.visibility = View.GONE
            llDkey.visibility = View.GONE
        }else{
            val rlMasterManage: RelativeLayout = findViewById(R.id.rlMasterManage)
            rlMasterManage.visibility = View.GONE
            val rlUserManage: RelativeLayout = findViewById(R.id.rlUserManage)
            rlUserManage.visibility = View.GONE
            val rlReceiveUser: RelativeLayout = findViewById(R.id.rlReceiveUser)
            rlReceiveUser.visibility = View.GONE
            val rlSendUser: RelativeLayout = findViewById(R.id.rlSendUser)
            rlSendUser.visibility = View.GONE

            // A mode value matching none of the three branches changes nothing, leaving those rows
            // as the layout declares them.
            when (CURRENT_MODE) {
                BaseApplication.DEVICE_MODE.MODE_USER -> {
                    var rlMode: RelativeLayout = findViewById(R.id.rlMode)
                    rlMode.visibility = View.VISIBLE
                    var rlUserAuth: RelativeLayout = findViewById(R.id.rlUserAuth)
                    rlUserAuth.visibility = View.GONE
                    var llMasterCard: LinearLayout = findViewById(R.id.llMasterCard)
                    llMasterCard.visibility = View.GONE
                    var llUserCard: LinearLayout = findViewById(R.id.llUserCard)
                    llUserCard.visibility = View.VISIBLE

                    // The label here matches onClick: in user mode the button goes straight to a
                    // delete-all confirmation instead of the enroll/delete menu.
                    var btnEditUserCard: Button = findViewById(R.id.btnEditUserCard)
                    btnEditUserCard.text = getString(R.string.deleteAll)
                    var ivEditUserCardIcon : ImageView = findViewById(R.id.ivEditUserCardIcon)
                    ivEditUserCardIcon.visibility = View.VISIBLE

                    var llDkey : LinearLayout = findViewById(R.id.llDkey)
                    llDkey.visibility = View.VISIBLE
                    var rlTimeSync: RelativeLayout = findViewById(R.id.rlTimeSync)
                    rlTimeSync.visibility = View.VISIBLE
                    var rlLog: RelativeLayout = findViewById(R.id.rlLog)
                    rlLog.visibility = View.VISIBLE
                }

                BaseApplication.DEVICE_MODE.MODE_MASTER -> {
                    // Master mode splits again on CURRENT_AUTH. An authority matching neither
                    // branch leaves the rows at their layout defaults.
                    when (CURRENT_AUTH) {
                        BaseApplication.USER_AUTH.AUTH_USER -> {
                            var rlMode: RelativeLayout = findViewById(R.id.rlMode)
                            rlMode.visibility = View.GONE
                            var rlUserAuth: RelativeLayout = findViewById(R.id.rlUserAuth)
                            rlUserAuth.visibility = View.GONE
                            var llMasterCard: LinearLayout = findViewById(R.id.llMasterCard)
                            llMasterCard.visibility = View.GONE
                            var llUserCard: LinearLayout = findViewById(R.id.llUserCard)
                            llUserCard.visibility = View.VISIBLE

                            var btnEditUserCard: Button = findViewById(R.id.btnEditUserCard)
                            btnEditUserCard.text = getString(R.string.deleteAll)
                            var ivEditUserCardIcon : ImageView = findViewById(R.id.ivEditUserCardIcon)
                            ivEditUserCardIcon.visibility = View.VISIBLE

                            var llDkey : LinearLayout = findViewById(R.id.llDkey)
                            llDkey.visibility = View.VISIBLE
                            var rlTimeSync: RelativeLayout = findViewById(R.id.rlTimeSync)
                            rlTimeSync.visibility = View.VISIBLE
                            var rlLog: RelativeLayout = findViewById(R.id.rlLog)
                            rlLog.visibility = View.VISIBLE
                        }
                        // Master authority in master mode manages master cards only. The user-card
                        // and Dkey blocks are hidden, so no edit-button label is set in this
                        // branch.
                        BaseApplication.USER_AUTH.AUTH_MASTER -> {
                            var rlMode: RelativeLayout = findViewById(R.id.rlMode)
                            rlMode.visibility = View.VISIBLE
                            var rlUserAuth: RelativeLayout = findViewById(R.id.rlUserAuth)
                            rlUserAuth.visibility = View.VISIBLE
                            var llMasterCard: LinearLayout = findViewById(R.id.llMasterCard)
                            llMasterCard.visibility = View.VISIBLE
                            var llUserCard: LinearLayout = findViewById(R.id.llUserCard)
                            llUserCard.visibility = View.GONE

                            var llDkey : LinearLayout = findViewById(R.id.llDkey)
                            llDkey.visibility = View.GONE
                            var rlTimeSync: RelativeLayout = findViewById(R.id.rlTimeSync)
                            rlTimeSync.visibility = View.VISIBLE
                            var rlLog: RelativeLayout = findViewById(R.id.rlLog)
                            rlLog.visibility = View.VISIBLE
                        }
                    }
                }

                // Management mode shows both card blocks. It labels the user-card button
                // enrolldelete and hides its icon, matching onClick, which opens the full menu in
                // this mode.
                BaseApplication.DEVICE_MODE.MODE_MANAGEMENT -> {
                    var rlMode: RelativeLayout = findViewById(R.id.rlMode)
                    rlMode.visibility = View.VISIBLE
                    var rlUserAuth: RelativeLayout = findViewById(R.id.rlUserAuth)
                    rlUserAuth.visibility = View.VISIBLE
                    var llMasterCard: LinearLayout = findViewById(R.id.llMasterCard)
                    llMasterCard.visibility = View.VISIBLE
                    var llUserCard: LinearLayout = findViewById(R.id.llUserCard)
                    llUserCard.visibility = View.VISIBLE

                    var btnEditUserCard: Button = findViewById(R.id.btnEditUserCard)
                    btnEditUserCard.text = getString(R.string.enrolldelete)
                    var ivEditUserCardIcon : ImageView = findViewById(R.id.ivEditUserCardIcon)
                    ivEditUserCardIcon.visibility = View.GONE

                    var llDkey : LinearLayout = findViewById(R.id.llDkey)
                    llDkey.visibility = View.VISIBLE
                    var rlTimeSync: RelativeLayout = findViewById(R.id.rlTimeSync)
                    rlTimeSync.visibility = View.VISIBLE
                    var rlLog: RelativeLayout = findViewById(R.id.rlLog)
                    rlLog.visibility = View.VISIBLE
                }
            }

            // Type-specific pass, applied after the mode pass. Keypad devices lose all fingerprint
            // rows plus the LFD and password-auth rows. Types other than keypad and fingerprint
            // get no change here.
            if(CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_KEYPAD){
                var llMasterFinger: LinearLayout = findViewById(R.id.llMasterFinger)
                llMasterFinger.visibility = View.GONE
                var llUserFinger: LinearLayout = findViewById(R.id.llUserFinger)
                llUserFinger.visibility = View.GONE
                var llFinerVersion: LinearLayout = findViewById(R.id.llFinerVersion)
                llFinerVersion.visibility = View.GONE
                var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
                rlLFD.visibility = View.GONE
                var rlUserPWAuth : RelativeLayout = findViewById(R.id.rlUserPWAuth)
                rlUserPWAuth.visibility = View.GONE
            }else if(CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_FINGERPRINT) {
                // Fingerprint rows follow the same mode and authority split as the card rows
                // above. The user-finger button reads deleteAll in user mode and in master mode
                // with user authority, and enrolldelete in management mode.
                when (CURRENT_MODE) {
                    BaseApplication.DEVICE_MODE.MODE_USER ->{
                        var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
                        rlLFD.visibility = View.VISIBLE
                        var llMasterFinger: LinearLayout = findViewById(R.id.llMasterFinger)
                        llMasterFinger.visibility = View.GONE
                        var llUserFinger: LinearLayout = findViewById(R.id.llUserFinger)
                        llUserFinger.visibility = View.VISIBLE

                        var btnEditUserFinger: Button = findViewById(R.id.btnEditUserFinger)
                        btnEditUserFinger.text = getString(R.string.deleteAll)
                        var ivEditUserFingerIcon : ImageView = findViewById(R.id.ivEditUserFingerIcon)
                        ivEditUserFingerIcon.visibility = View.VISIBLE
                    }
                    BaseApplication.DEVICE_MODE.MODE_MASTER ->{
                        when (CURRENT_AUTH) {
                            BaseApplication.USER_AUTH.AUTH_MASTER -> {
                                var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
                                rlLFD.visibility = View.VISIBLE
                                var llMasterFinger: LinearLayout = findViewById(R.id.llMasterFinger)
                                llMasterFinger.visibility = View.VISIBLE
                                var llUserFinger: LinearLayout = findViewById(R.id.llUserFinger)
                                llUserFinger.visibility = View.GONE
                            }
                            BaseApplication.USER_AUTH.AUTH_USER -> {
                                var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
                                rlLFD.visibility = View.GONE
                                var llMasterFinger: LinearLayout = findViewById(R.id.llMasterFinger)
                                llMasterFinger.visibility = View.GONE
                                var llUserFinger: LinearLayout = findViewById(R.id.llUserFinger)
                                llUserFinger.visibility = View.VISIBLE

                                var btnEditUserFinger: Button = findViewById(R.id.btnEditUserFinger)
                                btnEditUserFinger.text = getString(R.string.deleteAll)
                                var ivEditUserFingerIcon : ImageView = findViewById(R.id.ivEditUserFingerIcon)
                                ivEditUserFingerIcon.visibility = View.VISIBLE
                            }
                        }
                    }
                    BaseApplication.DEVICE_MODE.MODE_MANAGEMENT ->{
                        var rlLFD: RelativeLayout = findViewById(R.id.rlLFD)
                        rlLFD.visibility = View.VISIBLE
                        var llMasterFinger: LinearLayout = findViewById(R.id.llMasterFinger)
                        llMasterFinger.visibility = View.VISIBLE
                        var llUserFinger: LinearLayout = findViewById(R.id.llUserFinger)
                        llUserFinger.visibility = View.VISIBLE

                        var btnEditUserFinger: Button = findViewById(R.id.btnEditUserFinger)
                        btnEditUserFinger.text = getString(R.string.enrolldelete)
                        var ivEditUserFingerIcon : ImageView = findViewById(R.id.ivEditUserFingerIcon)
                        ivEditUserFingerIcon.visibility = View.GONE
                    }
                }

                // Reached for any fingerprint mode, including an unmatched one, so the finger
                // version and password-auth rows are always shown for this type.
                var llFinerVersion: LinearLayout = findViewById(R.id.llFinerVersion)
                llFinerVersion.visibility = View.VISIBLE
                var rlUserPWAuth : RelativeLayout = findViewById(R.id.rlUserPWAuth)
                rlUserPWAuth.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Creates the presenter before refreshView and the timer so everything after it can use it,
     * then starts the clock, then runs the automatic time check.
     */
    internal fun initData() {
        // The activity is passed in both constructor positions.
        presenter = SettingPresenter(this, this)
        refreshView()

        syncTimerTask = SyncTimerTask()
        // A delay of 0 gives the first tick at once, then one every 500 ms. The label shows
        // whatever BaseApplication.time holds until a presenter callback changes it.
        mTimer.schedule(syncTimerTask, 0, 500)

        autoTimeSync()
    }

    // Sets the time when the stored time is more than a minute off
    private fun autoTimeSync(){
        // Only dummy devices are checked, and the threshold is strict. Example: timeMilli 90,000
        // ms behind the phone gives diff 90000 > 60000 and calls setTime. A difference of exactly
        // 60,000 ms in either direction does not. Unlike the sync menu, this path leaves
        // presenter.isSetTimeClicked untouched.
        if(CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY){
            val curTime = System.currentTimeMillis()
            val diff = curTime - BaseApplication.timeMilli
            if(diff > 1000 * 60 || diff < - (1000 * 60))
                setTime()
        }
    }

    /**
     * Runs on the Timer thread, so it only posts mUpdateTimeTask instead of touching the TextView
     * itself.
     */
    inner class SyncTimerTask : TimerTask() {
        override fun run() {
            mHandler.post(mUpdateTimeTask)
        }
    }

    /**
     * Thin wrapper; the time read is answered through onSuccessGetTime.
     */
    private fun getTime() {
        presenter.getTime()
    }

    /**
     * Shared by the sync menu and autoTimeSync; the presenter reports the stored time back through
     * onSuccessSetTime.
     */
    private fun setTime() {
        presenter.setTime()
    }

    /**
     * Opened only from the user-card button in management mode. The listener receives the same
     * four labels as a separate array, so the dialog's index and the listener's array refer to the
     * same order: enroll, delete, delete all, cancel.
     */
    private fun popUserCardMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.enroll))
        items.add(getString(R.string.delete))
        items.add(getString(R.string.deleteAll))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.manageCard),
            items.toTypedArray(),
            UserCardMenuClickListener(this, items.toTypedArray())
        )
    }

    /**
     * Opened only from the user-finger button in management mode; same four-item order as the card
     * menu, with the finger title and listener.
     */
    private fun popUserFingerMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.enroll))
        items.add(getString(R.string.delete))
        items.add(getString(R.string.deleteAll))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.manageFinger),
            items.toTypedArray(),
            UserFingerMenuClickListener(this, items.toTypedArray())
        )
    }

    /**
     * Opened from the master-finger button whatever the mode; same four labels, with
     * MasterFingerMenuClickListener interpreting the chosen index.
     */
    private fun popMasterFingerMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.enroll))
        items.add(getString(R.string.delete))
        items.add(getString(R.string.deleteAll))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.manageFinger),
            items.toTypedArray(),
            MasterFingerMenuClickListener(this, items.toTypedArray())
        )
    }

    /**
     * Opened from the master-card button; same enroll, delete, delete all, cancel order, handed to
     * MasterCardMenuClickListener.
     */
    private fun popMasterCardMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.enroll))
        items.add(getString(R.string.delete))
        items.add(getString(R.string.deleteAll))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.manageCard),
            items.toTypedArray(),
            MasterCardMenuClickListener(this, items.toTypedArray())
        )
    }

    /**
     * Opened from the btnDeleteAllDkey button, which despite its id leads to the full four-item
     * menu rather than straight to a delete-all.
     */
    private fun popDKeyMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.enroll))
        items.add(getString(R.string.delete))
        items.add(getString(R.string.deleteAll))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.title_dkey),
            items.toTypedArray(),
            DKeyMenuListener(this, items.toTypedArray())
        )
    }

    /**
     * Builds the reset menu and hides choices by mode. Because the shown list can be shorter, the
     * listener receives both the shown items and the full items_org, so it can map a position back
     * to a label. Management mode, and master mode with master authority, keep all five choices.
     */
    private fun popInitMenu() {
        val menu1 = resources.getString(R.string.userData)
        val menu2 = resources.getString(R.string.masterData)
        val menu3 = resources.getString(R.string.title_log)
        val menu4 = resources.getString(R.string.allData)
        val menu5 = resources.getString(R.string.cancel)
        val items_org = arrayOf(menu1, menu2, menu3, menu4, menu5)
        // Arrays.asList alone returns a fixed-size list whose remove throws
        // UnsupportedOperationException, so it is copied into an ArrayList before entries are
        // removed; items_org itself stays complete.
        val items = ArrayList(Arrays.asList(*items_org))

        when (CURRENT_MODE) {
            BaseApplication.DEVICE_MODE.MODE_USER -> {
                // Entries are removed by value, not position, so the second removal is unaffected
                // by the first shifting indexes. Example: user mode leaves log, all data, cancel,
                // and position 0 in the dialog then means the log reset.
                items.remove(items_org[0])
                items.remove(items_org[1])
            }

            BaseApplication.DEVICE_MODE.MODE_MASTER -> {
                when (CURRENT_AUTH) {
                    BaseApplication.USER_AUTH.AUTH_USER -> {
                        // Master mode with user authority keeps user data, log and cancel.
                        items.remove(items_org[1])
                        items.remove(items_org[3])
                    }
                }
            }
        }

        showSingleChoicePopup(
            resources.getString(R.string.title_reset),
            items.toTypedArray(),
            InitMenuListener(this, items.toTypedArray(), items_org)
        )
    }

    private fun popModeMenu() {
        val menu1 = resources.getString(R.string.userMode)
        val menu2 = resources.getString(R.string.masterMode)
        val menu3 = resources.getString(R.string.managementMode)
        val menu4 = resources.getString(R.string.cancel)
        val items_org = arrayOf(menu1, menu2, menu3, menu4)
        val items = ArrayList(Arrays.asList(*items_org))

        // The current mode is dropped from the list by index CURRENT_MODE - 1. Example: a mode
        // value of 2 removes the second label, masterMode, leaving userMode, managementMode,
        // cancel. A value outside 1 to 4 throws IndexOutOfBoundsException. The listener gets
        // items_org to map the shortened positions back.
        items.removeAt(CURRENT_MODE - 1)

        showSingleChoicePopup(
            resources.getString(R.string.title_mode),
            items.toTypedArray(),
            ModeMenuClickListener(this, items.toTypedArray(), items_org)
        )
    }

    /**
     * Chooses which password screen to open. Dummy devices go straight to the master password, and
     * user mode or master mode with user authority go straight to the user password. Every other
     * case asks first. PasswordActivity receives the choice in the "type" extra.
     */
    private fun popPasswordMenu() {
        if(CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY){
            val intent = Intent(this, PasswordActivity::class.java)
            intent.putExtra("type", PasswordActivity.PASSWORD_TYPE.TYPE_MASTER)
            startActivity(intent)
        }else{
            if (CURRENT_MODE == BaseApplication.DEVICE_MODE.MODE_USER || (CURRENT_MODE == BaseApplication.DEVICE_MODE.MODE_MASTER && CURRENT_AUTH == BaseApplication.USER_AUTH.AUTH_USER)) {
                val intent = Intent(this, PasswordActivity::class.java)
                intent.putExtra("type", PasswordActivity.PASSWORD_TYPE.TYPE_USER)
                startActivity(intent)
            } else {
                var items = mutableListOf<String>()
                items.add(getString(R.string.admin))
                items.add(getString(R.string.user))
                items.add(getString(R.string.cancel))

                showSingleChoicePopup(
                    resources.getString(R.string.title_password),
                    items.toTypedArray()
                ) { dialog, which ->
                    val intent = Intent(this@SettingActivity, PasswordActivity::class.java)
                    // Positions follow the items above: 0 admin opens the master password, 1 user
                    // opens the user password, 2 cancel dismisses. Any other value does nothing.
                    when (which) {
                        0 -> {
                            intent.putExtra("type", PasswordActivity.PASSWORD_TYPE.TYPE_MASTER)
                            startActivity(intent)
                        }
                        1 -> {
                            intent.putExtra("type", PasswordActivity.PASSWORD_TYPE.TYPE_USER)
                            startActivity(intent)
                        }
                        2 -> dialog.dismiss()
                    }
                }
            }
        }

    }

    /**
     * Offers reading or setting the lock's time. Only the set path raises
     * presenter.isSetTimeClicked, which lets the presenter tell a menu request from the automatic
     * call in autoTimeSync.
     */
    private fun popSyncMenu() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.title_time_get))
        items.add(getString(R.string.title_sync))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.title_sync),
            items.toTypedArray()
        ) { dialog, which ->
            when (which) {
                0 -> getTime()
                1 -> {
                    // The flag is set before setTime so it is already true when the presenter
                    // handles the request.
                    presenter.isSetTimeClicked = true
                    setTime()
                }
                2 -> dialog.dismiss()
            }
        }
    }

    /**
     * A choice here only changes the button. Its tag becomes the index, 0 off, 1 low, 2 high, and
     * its text the matching label. Nothing reaches the lock until Save reads the tag and writes it
     * into the configuration packet.
     */
    private fun popBuzzerOption() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.off))
        items.add(getString(R.string.low))
        items.add(getString(R.string.high))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.title_buzzer),
            items.toTypedArray()
        ) { dialog, which ->
            when (which) {
                0 -> {
                    val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                    btnBuzzer.tag = 0
                    btnBuzzer.setText(getString(R.string.off) + " >")
                }
                1 -> {
                    val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                    btnBuzzer.tag = 1
                    btnBuzzer.setText(getString(R.string.low) + " >")
                }
                2 -> {
                    val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                    btnBuzzer.tag = 2
                    btnBuzzer.setText(getString(R.string.high) + " >")
                }
                3 -> dialog.dismiss()
                else -> {
                    val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                    btnBuzzer.tag = which
                    btnBuzzer.setText(getString(R.string.cancel) + " >")
                }
            }
        }
    }

    /**
     * Asks for a file name, creates that file under the app's files directory, and asks the
     * presenter to fill it. The data then arrives through onReceiveUser, which appends each chunk
     * to the same path.
     */
    private fun popReceiveUser(){
        val title = getString(R.string.msg_input_import_file_name);
        val hint = getString(R.string.msg_input_import_file_name);
        val btnOkText = getString(R.string.confirm);
        val btnCancelText = getString(R.string.cancel);

        showInputPopup(InputType.TYPE_CLASS_TEXT, title, hint, btnOkText, btnCancelText, object : BaseActivity.OnResult{
            override fun onResult(result: Boolean, value: String) {
                if(result){
                    // An empty name shows the prompt text as a message and ends there; the input
                    // popup is not reopened.
                    if (value.length == 0) {
                        val message = getString(R.string.msg_input_import_file_name);
                        showMessage(message)
                    } else {
                        try {
                            val filesDir = getFilesDir();
                            val fileName = filesDir.getAbsolutePath() + "/" + value;
                            val file = File(fileName);
                            // An existing name is refused, so a new import is never appended onto
                            // an older file.
                            if (file.exists()) {
                                val alertMsg = getString(R.string.msg_exist_file_name);
                                showMessage(alertMsg)
                            } else {
                                // The empty file must exist before the request, because
                                // onReceiveUser writes only when file.exists() is true and opens
                                // it in append mode.
                                file.createNewFile();

                                presenter.receiveUser(file.absolutePath)
                            }
                        } catch (e: java.lang.Exception) {
                            // The file could not be made, so nothing is asked of the lock.
                            showMessage(getString(R.string.errorcode9999))
                        }
                    }
                }
            }
        })
    }

    /**
     * Unlike the other menus, its listener gets no label array, only the activity. Positions are
     * therefore fixed: 0 export, 1 delete, 2 cancel.
     */
    private fun popSendUser(){
        val menu1 = resources.getString(R.string.export)
        val menu2 = resources.getString(R.string.delete)
        val menu3 = resources.getString(R.string.cancel)
        val items = arrayOf(menu1, menu2, menu3)

        showSingleChoicePopup(
            resources.getString(R.string.title_user_manage),
            items,
            SendUserMenuClickListener(this)
        )
    }

    /**
     * Menu positions 0 to 3 are sent unchanged as the LFD level, so the order here must match
     * refreshView's mapping: 0 off, 1 low, 2 middle, 3 high. The stored level changes only when
     * onSuccessSetLFDLevel reports back.
     */
    private fun popLFDOption() {
        var items = mutableListOf<String>()
        items.add(getString(R.string.off))
        items.add(getString(R.string.low))
        items.add(getString(R.string.middle))
        items.add(getString(R.string.high))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            resources.getString(R.string.title_lfd),
            items.toTypedArray()
        ) { dialog, which ->
            when (which) {
                4 -> dialog.dismiss()
                else -> presenter.setLFDLevel(which)
            }
        }
    }

    /**
     * One menu serves both roles. The flag picks the admin or user title, which prefixes each
     * label and the dialog title and is passed on with the flag to PopManageClickListener.
     */
    private fun popManage(isMaster: Boolean) {

        val title: String
        if (isMaster)
            title = getString(R.string.admin)
        else
            title = getString(R.string.user)

        var items = mutableListOf<String>()
        items.add(title + " " + getString(R.string.enroll))
        items.add(title + " " + getString(R.string.delete))
        items.add(getString(R.string.cancel))


        showSingleChoicePopup(
            title + " " + getString(R.string.enrolldelete),
            items.toTypedArray(),
            PopManageClickListener(this, title, isMaster)
        )
    }

    /**
     * Routes every registered view to its popup or action; an id not listed does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Save writes the screen's choices into the cached CURRENT_TERMINALCONFIGPACKET and
            // hands it to the presenter. The switch sets three fields together: checked gives
            // autoLock 1, forcedEntry 1, easyLock 0, and unchecked gives the reverse. With a null
            // packet every safe call is skipped and nothing is sent.
            R.id.btnSave -> {
                var scAutolock = findViewById<Switch>(R.id.scAutolock)
                if(scAutolock.isChecked){
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setAutoLock(1)
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setForcedEntry(1)
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setEasyLock(0)
                }else{
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setAutoLock(0)
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setForcedEntry(0)
                    BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setEasyLock(1)
                }

                val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                // In a safe call the argument is evaluated only when the packet is non-null. The
                // tag then holds an Int set by refreshView from the packet or by the buzzer popup.
                BaseApplication.CURRENT_TERMINALCONFIGPACKET?.setBuzzer(btnBuzzer.tag as Int)

                // The setters above change the shared packet in BaseApplication itself, and apply
                // passes that same object to setTerminalInfo.
                BaseApplication.CURRENT_TERMINALCONFIGPACKET?.apply {
                    presenter.setTerminalInfo(this)
                }
            }
            // Back disconnects before finishing. The finish then runs onDestroy, which cancels the
            // timer and calls disconnectDevice again.
            R.id.btnBack -> {
                presenter.disconnectDevice()
                finish()
            }
            R.id.btnDeleteAllDkey -> {
                popDKeyMenu()
            }
            R.id.btnEditMasterCard -> {
                popMasterCardMenu()
            }
            R.id.btnEditMasterFinger -> {
                popMasterFingerMenu()
            }
            // Behaviour matches the label setView chose. User and master modes confirm a
            // delete-all of user cards, management mode opens the full card menu, and any other
            // mode does nothing.
            R.id.btnEditUserCard -> {
                if (CURRENT_MODE == BaseApplication.DEVICE_MODE.MODE_USER || CURRENT_MODE == BaseApplication.DEVICE_MODE.MODE_MASTER) {
                    val message = getString(R.string.msg_delete_all_usercard)
                    val btnOkText = getString(R.string.confirm)
                    val listener = object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            presenter.deleteAllUserCard()
                        }
                    }
                    val btnCancelText = getString(R.string.cancel)

                    showMessage(
                        message, btnOkText, listener, btnCancelText, null
                    )
                } else if (CURRENT_MODE == BaseApplication.DEVICE_MODE.MODE_MANAGEMENT)
                    popUserCardMenu()
            }
            // In user mode the confirmation calls deleteAllFinger, but in master mode it calls
            // deleteAllUserFinger; these are two different presenter requests. Management mode
            // opens the finger menu instead.
            R.id.btnEditUserFinger -> {
                when (CURRENT_MODE) {
                    BaseApplication.DEVICE_MODE.MODE_USER -> {
                        val message = getString(R.string.msg_delete_all_userfinger)
                        val btnOkText = getString(R.string.confirm)
                        val listener = object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                presenter.deleteAllFinger()
                            }
                        }
                        val btnCancelText = getString(R.string.cancel)

                        showMessage(
                            message, btnOkText, listener, btnCancelText, null
                        )
                    }
                    BaseApplication.DEVICE_MODE.MODE_MASTER -> {
                        val message = getString(R.string.msg_delete_all_userfinger)
                        val btnOkText = getString(R.string.confirm)
                        val listener = object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                presenter.deleteAllUserFinger()
                            }
                        }
                        val btnCancelText = getString(R.string.cancel)

                        showMessage(
                            message, btnOkText, listener, btnCancelText, null
                        )
                    }
                    BaseApplication.DEVICE_MODE.MODE_MANAGEMENT -> {
                        popUserFingerMenu()
                    }
                }
            }
            R.id.btnMasterManage -> {
                popManage(true)
            }
            R.id.btnUserManage -> {
                popManage(false)
            }
            R.id.btnChangeMode -> {
                popModeMenu()
            }
            R.id.rlChangeUserPassword -> {
                popPasswordMenu()
            }
            R.id.btnLFD -> {
                popLFDOption()
            }
            R.id.btnBuzzer -> {
                popBuzzerOption()
            }
            R.id.rlInitDevice -> {
                popInitMenu()
            }
            R.id.rlTimeSync -> {
                popSyncMenu()
            }
            // Opens the log screen with no extras; the connection is left to the presenter's
            // background callback set in onPause.
            R.id.rlLog -> {
                val intent = Intent(this, LogActivity::class.java)
                startActivity(intent)
            }
            R.id.rlReceiveUser -> {
                popReceiveUser()
            }
            R.id.rlSendUser -> {
                popSendUser()
            }
        }
    }

    /**
     * Neither switch changes state on its own. The tap is undone at once, the request goes to the
     * presenter, and the success callback stores the new value. A later refreshView then moves the
     * switch to the stored state.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.scUserAuth -> {
                // Keep the previous state; the presenter applies the requested one
                val scUserAuth: Switch = findViewById(R.id.scUserAuth)
                // The listener is removed before flipping back, or setting isChecked would call
                // this method again with the opposite value and send a second request. Example:
                // turning it on gives isChecked true, the switch is set back to false, and
                // setUserAuth(true) is sent.
                scUserAuth.setOnCheckedChangeListener(null)
                scUserAuth.isChecked = !isChecked
                scUserAuth.setOnCheckedChangeListener(this)
                presenter.setUserAuth(isChecked)
            }
            // Same undo-then-request pattern for the password authority switch, with
            // onSuccessSetUserPWAuth storing the accepted value.
            R.id.scUserPWAuth -> {
                val scUserPWAuth: Switch = findViewById(R.id.scUserPWAuth)
                scUserPWAuth.setOnCheckedChangeListener(null)
                scUserPWAuth.isChecked = !isChecked
                scUserPWAuth.setOnCheckedChangeListener(this)
                presenter.setUserPWAuth(isChecked)
            }
        }
    }

    /**
     * Wrapped in runOnUiThread, which runs at once on the UI thread and otherwise posts, so any
     * caller may use it. It only reads the BaseApplication fields; visibility stays as setView
     * left it.
     */
    override fun refreshView() {
        runOnUiThread(object : Runnable {
            override fun run() {
                when (CURRENT_MODE) {
                    BaseApplication.DEVICE_MODE.MODE_USER -> {
                        val btnChangeMode: Button = findViewById(R.id.btnChangeMode)
                        btnChangeMode.text = getString(R.string.userMode) + " >"
                    }

                    BaseApplication.DEVICE_MODE.MODE_MASTER -> {
                        val btnChangeMode: Button = findViewById(R.id.btnChangeMode)
                        btnChangeMode.text = getString(R.string.masterMode) + " >"
                    }

                    BaseApplication.DEVICE_MODE.MODE_MANAGEMENT -> {
                        val btnChangeMode: Button = findViewById(R.id.btnChangeMode)
                        btnChangeMode.text = getString(R.string.managementMode) + " >"
                    }
                }

                val scUserAuth: Switch = findViewById(R.id.scUserAuth)
                // Listeners are detached while the stored values are applied, so syncing the
                // switches never sends a request to the presenter.
                scUserAuth.setOnCheckedChangeListener(null)
                scUserAuth.isChecked = (CURRENT_USERAUTH)
                scUserAuth.setOnCheckedChangeListener(this@SettingActivity)

                val scUserPWAuth: Switch = findViewById(R.id.scUserPWAuth)
                scUserPWAuth.setOnCheckedChangeListener(null)
                scUserPWAuth.isChecked = (CURRENT_USERPWAUTH)
                scUserPWAuth.setOnCheckedChangeListener(this@SettingActivity)

                // Rows that come from the configuration packet update only when one is cached.
                // Without it they keep their previous text, and so does the LFD label even though
                // it comes from CURRENT_LFD_LEVEL.
                if (CURRENT_TERMINALCONFIGPACKET != null) {
                    val scAutolock : Switch = findViewById(R.id.scAutolock)
                    scAutolock.isChecked = (CURRENT_TERMINALCONFIGPACKET!!.getAutoLock() != 0)

                    val btnBuzzer: Button = findViewById(R.id.btnBuzzer)
                    // The raw buzzer value goes into the tag, which Save reads back. Example: a
                    // buzzer value of 1 sets tag 1 and the text low.
                    btnBuzzer.tag = CURRENT_TERMINALCONFIGPACKET!!.getBuzzer()
                    when (CURRENT_TERMINALCONFIGPACKET!!.getBuzzer()) {
                        0 -> btnBuzzer.text = getString(R.string.off) + " >"
                        1 -> btnBuzzer.text = getString(R.string.low) + " >"
                        2 -> btnBuzzer.text = getString(R.string.high) + " >"
                        else -> btnBuzzer.text = getString(R.string.cancel) + " >"
                    }

                    // Levels 0 to 3 map to the same labels as popLFDOption's positions; any other
                    // level leaves the button text unchanged.
                    when (CURRENT_LFD_LEVEL) {
                        0 -> {
                            val btnLFD: Button = findViewById(R.id.btnLFD)
                            btnLFD.text = getString(R.string.off) + " >"
                        }
                        1 -> {
                            val btnLFD: Button = findViewById(R.id.btnLFD)
                            btnLFD.text = getString(R.string.low) + " >"
                        }
                        2 -> {
                            val btnLFD: Button = findViewById(R.id.btnLFD)
                            btnLFD.text = getString(R.string.middle) + " >"
                        }
                        3 -> {
                            val btnLFD: Button = findViewById(R.id.btnLFD)
                            btnLFD.text = getString(R.string.high) + " >"
                        }
                    }

                    // Both the old and the new info rows are filled every time, whatever the type,
                    // because setView only hides the old block for dummy devices.
                    val tvFWversion: TextView = findViewById(R.id.tvFWversion)
                    tvFWversion.setText(CURRENT_TERMINALCONFIGPACKET!!.getFwVersion())
                    val tvBLEversion: TextView = findViewById(R.id.tvBLEversion)
                    tvBLEversion.setText(CURRENT_TERMINALCONFIGPACKET!!.getBleVersion())
                    val tvFingerversion: TextView = findViewById(R.id.tvFingerversion)
                    tvFingerversion.setText(CURRENT_FINGER_VERSION)
                    val tvSerial: TextView = findViewById(R.id.tvSerial)
                    tvSerial.setText(CURRENT_TERMINALCONFIGPACKET!!.getSerialNumber())

                    // Titles join a name string and a label string with no separator between them.
                    val tvYNCSerial: TextView = findViewById(R.id.tvTitleYNCserial)
                    tvYNCSerial.setText(
                        getString(R.string.YNC_Name) +
                                getString(R.string.title_serial)
                    )
                    val tvYNCFirmware: TextView = findViewById(R.id.tvTitleYNCversion)
                    tvYNCFirmware.setText(
                        getString(R.string.YNC_Name) +
                                getString(R.string.title_firmware_version)
                    )

                    val tvYDRFirmware: TextView = findViewById(R.id.tvTitleYDRversion)
                    tvYDRFirmware.setText(
                        getString(R.string.YDR_Name) +
                                getString(R.string.title_firmware_version)
                    )

                    val tvYNCFWversion: TextView = findViewById(R.id.tvYNCFWversion)
                    tvYNCFWversion.setText(CURRENT_TERMINALCONFIGPACKET!!.getFwVersion())

                    val tvYDRFWversion: TextView = findViewById(R.id.tvYDRFWversion)
                    // This value comes from the second packet. If that packet is null the safe
                    // call passes null, and TextView shows empty text.
                    tvYDRFWversion.setText(CURRENT_TERMINALCONFIG2PACKET?.dummyFwVersion)
                    val tvBLEversionNEW: TextView = findViewById(R.id.tvBLEversionNew)
                    tvBLEversionNEW.setText(CURRENT_TERMINALCONFIGPACKET!!.getBleVersion())
                    val tvSerialNEW: TextView = findViewById(R.id.tvSerialNew)
                    tvSerialNEW.setText(CURRENT_TERMINALCONFIGPACKET!!.getSerialNumber())

                }

                // A value of -1 means the count is not known yet, so the label keeps its layout
                // text instead of showing -1.
                if (CURRENT_REGISTEREDMASTERCOUNT != -1) {
                    val tvMasterManage: TextView = findViewById(R.id.tvMasterManage)
                    tvMasterManage.text = getString(R.string.admin) + " " + CURRENT_REGISTEREDMASTERCOUNT + getString(R.string.person_count)
                }

                if (CURRENT_REGISTEREDUSERCOUNT != -1) {
                    val tvUserManage: TextView = findViewById(R.id.tvUserManage)
                    tvUserManage.text = getString(R.string.user) + " " + CURRENT_REGISTEREDUSERCOUNT + getString(R.string.person_count)
                }

                if (CURRENT_REGISTEREDMASTERFINGER != -1) {
                    val tvMasterFingerCount: TextView = findViewById(R.id.tvMasterFingerCount)
                    // The finger limits are fixed in the text, 5 for master and 200 for user.
                    // Example: 3 master templates show enroll 3/5.
                    tvMasterFingerCount.text =
                        getString(R.string.enroll) + " " + CURRENT_REGISTEREDMASTERFINGER + "/5"
                }

                if (CURRENT_REGISTEREDUSERFINGER != -1) {
                    val tvUserFingerCount: TextView = findViewById(R.id.tvUserFingerCount)
                    tvUserFingerCount.text =
                        getString(R.string.enroll) + " " + CURRENT_REGISTEREDUSERFINGER + "/200"
                }

                // Dkey and card rows need both the registered and the total count. Their totals
                // come from the device, and the Dkey text has no spaces around the slash while the
                // card texts do.
                if (CURRENT_REGISTEREDDKEY != -1 && CURRENT_TOTALDKEY != -1) {
                    val tvDkeyCount: TextView = findViewById(R.id.tvDkeyCount)
                    tvDkeyCount.text =
                        getString(R.string.enroll) + " " + CURRENT_REGISTEREDDKEY + "/" + CURRENT_TOTALDKEY
                }

                if (CURRENT_REGISTEREDUSERCARD != -1 && CURRENT_TOTALUSERCARD != -1) {
                    val tvUserCardCount: TextView = findViewById(R.id.tvUserCardCount)
                    tvUserCardCount.text = getString(R.string.enroll) + " " + CURRENT_REGISTEREDUSERCARD + " / " + CURRENT_TOTALUSERCARD
                }

                if (CURRENT_REGISTEREDMASTERCARD != -1 && CURRENT_TOTALMASTERCARD != -1) {
                    val tvMasterCardCount: TextView = findViewById(R.id.tvMasterCardCount)
                    tvMasterCardCount.text = getString(R.string.enroll) + " " + CURRENT_REGISTEREDMASTERCARD + " / " + CURRENT_TOTALMASTERCARD
                }
            }
        })
    }

    /**
     * Stores only the accepted value; the switch follows when refreshView runs.
     */
    override fun onSuccessSetUserAuth(auth: Boolean) {
        CURRENT_USERAUTH = auth
    }

    override fun onSuccessSetUserPWAuth(auth: Boolean) {
        CURRENT_USERPWAUTH = auth
    }

    /**
     * -1 in either argument means that kind did not change. Example: (12, -1) updates the user
     * finger count and keeps the master count.
     */
    override fun onSuccessEditFinger(userTemplate: Int, masterTemplate: Int) {
        if (userTemplate != -1)
            CURRENT_REGISTEREDUSERFINGER = userTemplate
        if (masterTemplate != -1)
            CURRENT_REGISTEREDMASTERFINGER = masterTemplate
    }

    /**
     * Called per received chunk. It appends to the file popReceiveUser created, opening and
     * closing the stream each time. Null or empty data, or a path that no longer exists, writes
     * nothing.
     */
    override fun onReceiveUser(filePath : String?, data : ByteArray?){
        val file = File(filePath)
        if(file.exists() && data != null && data.size != 0){
            val fos = FileOutputStream(File(filePath), true);
            fos.write(data)
            fos.close()
        }
    }

    /**
     * Stored level is what refreshView maps to off, low, middle or high on the LFD button.
     */
    override fun onSuccessSetLFDLevel(level: Int) {
        CURRENT_LFD_LEVEL = level
    }

    /**
     * Deleting a single key and deleting all store the counts the same way. Both update the
     * registered and total values that refreshView shows as registered/total.
     */
    override fun onSuccessDeleteDKey(registered: Int, total: Int) {
        CURRENT_REGISTEREDDKEY = registered
        CURRENT_TOTALDKEY = total
    }

    override fun onSuccessDeleteAllDKey(registered: Int, total: Int) {
        CURRENT_REGISTEREDDKEY = registered
        CURRENT_TOTALDKEY = total
    }

    /**
     * The string becomes the clock text on the next 500 ms tick of mUpdateTimeTask.
     */
    override fun onSuccessSetTime(time: String) {
        BaseApplication.time = (time)
    }

    /**
     * Both counts are replaced together, so refreshView's check for -1 on either passes once a
     * real answer arrives.
     */
    override fun onSuccessEditMasterCard(registered: Int, total: Int) {
        CURRENT_REGISTEREDMASTERCARD = registered
        CURRENT_TOTALMASTERCARD = total
    }

    override fun onSuccessEditUserCard(registered: Int, total: Int) {
        CURRENT_REGISTEREDUSERCARD = registered
        CURRENT_TOTALUSERCARD = total
    }

    /**
     * Enrolling reports the same pair as deleting, and both overwrite the same two fields.
     */
    override fun onSuccessEnrollDKey(registered: Int, total: Int) {
        CURRENT_REGISTEREDDKEY = registered
        CURRENT_TOTALDKEY = total
    }

    /**
     * No state changes when a time read succeeds.
     */
    override fun onSuccessGetTime() {

    }

    /**
     * Only the manage rows for dummy devices display these counts, as the number of admins and
     * users followed by person_count.
     */
    override fun onSuccessManagerForDummy(masterCount: Int, userCount: Int) {
        CURRENT_REGISTEREDMASTERCOUNT = masterCount
        CURRENT_REGISTEREDUSERCOUNT = userCount
    }

    /**
     * The presenter's error text is shown as given; no state is reset.
     */
    override fun onFailBLE(error: String) {
        showErrorMessage(error)
    }

    /**
     * Finishing leads to onDestroy, which stops the clock timer and calls disconnectDevice on the
     * presenter.
     */
    override fun onDisconnected() {
        finish()
    }
}
