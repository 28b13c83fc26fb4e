/*
 * Shows the user's door locks as a collapsible three-level list of main groups, subgroups and
 * doors, with a side drawer for settings and account actions. The presenter is created in initData
 * during onCreate, and onResume registers its callback and requests the door groups. When the
 * presenter answers through onSuccessGetDoorGroupList, setData rebuilds the shared data list into
 * ListItem trees and the adapter is notified. The drawer labels come from presenter.getDrawerList
 * and are refilled in place by refreshDrawer, and onPause hands the presenter its background
 * callback.
 */
package kr.co.obriria.smartashley.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_main.*

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.ExpandableListAdapter
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.data.Devices
import kr.co.obriria.smartashley.data.ListItem
import kr.co.obriria.smartashley.doorlock.password.PasswordActivity
import kr.co.obriria.smartashley.info.AppSettingActivity
import kr.co.obriria.smartashley.info.InfoActivity
import kr.co.obriria.smartashley.login.LoginActivity
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.structure.DeviceVo

/**
 * The presenter-facing callbacks wrap their view changes in runOnUiThread, so they can be called
 * from a worker thread; openDrawer, closeDrawer and setData do not, and expect the UI thread.
 */
class MainActivity : BaseActivity(), MainPresenter.View, View.OnClickListener, AdapterView.OnItemClickListener, ExpandableListAdapter.UIListener {

    /**
     * Built once in initView around the drawerItems instance; refreshDrawer depends on both still
     * being the same objects.
     */
    private lateinit var adapter : DrawerListAdapter
    private lateinit var drawerItems : ArrayList<String>
    /**
     * Started in initView and stopped in onDestroy; it loops behind rlDoorLoadingLayout, which
     * showAnim and hideAnim only make visible or hidden.
     */
    private var mDoorOpenAnimation: AnimationDrawable? = null
    /**
     * Last list received from the presenter; it is replaced on each answer, never merged.
     */
    private var doorList:ArrayList<Devices> = ArrayList()
    lateinit var expandableListAdapter: ExpandableListAdapter
    lateinit var presenter : MainPresenter
    /**
     * Top-level rows handed to expandableListAdapter by reference, so setData must clear and
     * refill this instance rather than assign a new list.
     */
    private val data: MutableList<ListItem> = mutableListOf<ListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Trace.d("onCreate")
        initView()
        initData()
    }

    override fun onResume() {
        Trace.d("onResume")
        super.onResume()
        // The callback is set before the fetch so the answer to getDoorGroupList reaches this
        // screen and not the background callback set in onPause.
        presenter.setCallback()
        presenter.getDoorGroupList()
        refreshDrawer()
    }

    override fun onPause() {
        Trace.d("onPause")
        super.onPause()
        presenter.setBackgroundCallback()
    }

    override fun onBackPressed() {
        Trace.d("onBackPressed")
        // Back closes an open drawer first; only a second press leaves the screen.
        if(dlDrawer.isDrawerOpen(GravityCompat.START)){
            closeDrawer()
        }else{
            super.onBackPressed()
        }
    }

    override fun refreshDrawer() {
        Trace.d("refreshDrawer")
        // The adapter holds this same list instance, so it is cleared and refilled in place rather
        // than replaced, on the UI thread, right before the adapter is notified.
        runOnUiThread {
            drawerItems.clear()
            drawerItems.addAll(presenter.getDrawerList())
            adapter.notifyDataSetChanged()
        }
    }

    private fun initView() {
        Trace.d("initView")
        lvDrawer.setOnItemClickListener(this)
        // A fresh list is created here and then given to the adapter, so later changes must go
        // through this same reference.
        this.drawerItems = ArrayList()
        this.adapter = DrawerListAdapter(drawerItems)
        lvDrawer.adapter = this.adapter

        btnDrawer.setOnClickListener(this)
        btnAdd.setOnClickListener(this)
        btnEdit.setOnClickListener(this)
        btnCloseDrawer.setOnClickListener(this)
        btnDirectKey.setOnClickListener(this)

        // The lambda reads presenter only when a pull happens, which is after initData has set it,
        // so calling initView first is fine.
        swipeContainer.setOnRefreshListener {
            presenter.getDoorGroupList()
        }
        ivDoorLoading.setBackgroundResource(R.drawable.open_door_anim)
        // The cast needs open_door_anim to be an animation-list drawable; any other type throws
        // ClassCastException here.
        mDoorOpenAnimation = ivDoorLoading.background as AnimationDrawable
        mDoorOpenAnimation!!.start()

    }

    override fun onDestroy() {
        Trace.d("onDestroy")
        super.onDestroy()
        if (mDoorOpenAnimation != null) {
            mDoorOpenAnimation!!.stop()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Trace.d("onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
    }

    internal fun initData() {
        Trace.d("initData")
        // Test mode adds a build number to the version label; otherwise only the version is shown.
        tvVersion.text = if(DataBaseModel.getInstance(this).isTestMode()) "v2.3.0(45)" else "v2.3.0"
        // The presenter must exist before the adapter below, which takes it as a constructor
        // argument.
        this.presenter = MainPresenter(this, this)
        rvDoorList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        expandableListAdapter = ExpandableListAdapter(data, this.presenter)
        expandableListAdapter.setUiListener(this)
        rvDoorList.adapter = expandableListAdapter
        // An optional "message" extra from the launching Intent is shown once when the screen is
        // created.
        intent?.getStringExtra("message")?.let { showMessage(it) }
    }

    /**
     * In edit mode the drawer button, add button and header are hidden and the drawer is locked
     * closed so it can't be swiped open; leaving edit mode restores all of them.
     */
    override fun setEditMode(isEditMode: Boolean) {
        Trace.d("setEditMode: $isEditMode")
        runOnUiThread {
            if(isEditMode) {
                btnDrawer.visibility = View.GONE
                btnAdd.visibility = View.GONE
                dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                btnEdit.text = getString(R.string.confirm)
                expandableListAdapter.isEditMode = true
                rlHeader.visibility = View.GONE
            }else{
                btnDrawer.visibility = View.VISIBLE
                btnAdd.visibility = View.VISIBLE
                dlDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                btnEdit.text = getString(R.string.edit)
                expandableListAdapter.isEditMode = false
                rlHeader.visibility = View.VISIBLE
            }
        }
    }

    override fun hideRefreshing() {
        Trace.d("hideRefreshing")
        runOnUiThread{
            // Turns off the pull-to-refresh spinner only if it is running, for the case where the
            // fetch fails without a list.
            if(swipeContainer.isRefreshing) swipeContainer.isRefreshing = false
        }
    }

    override fun showAnim() {
        Trace.d("showAnim")
        runOnUiThread{
            rlDoorLoadingLayout.visibility = View.VISIBLE
        }
    }

    override fun hideAnim() {
        Trace.d("hideAnim")
        runOnUiThread{
            rlDoorLoadingLayout.visibility = View.GONE
        }
    }

    fun openDrawer() {
        Trace.d("openDrawer")
        dlDrawer?.openDrawer(llDrawer)
    }

    fun closeDrawer() {
        Trace.d("closeDrawer")
        dlDrawer?.closeDrawers()
    }

    /**
     * With 0 devices, the edit button and list are hidden and the footer is shown; with 1 or more,
     * the reverse.
     */
    override fun onSuccessGetDoorGroupList(deviceList : ArrayList<Devices>) {
        Trace.d("onSuccessGetDoorList:${deviceList.size}")
        doorList = deviceList
        // setData changes the shared list on the UI thread, right before the notify below, so no
        // layout pass binds rows the adapter has not been told of.
        runOnUiThread{
            setData(doorList)
            if(swipeContainer.isRefreshing) swipeContainer.isRefreshing = false
            if(deviceList.size == 0){
                btnEdit.visibility = View.GONE
                rvDoorList.visibility = View.GONE
                rlFooter.visibility = View.VISIBLE
            }else {
                btnEdit.visibility = View.VISIBLE
                rvDoorList.visibility = View.VISIBLE
                rlFooter.visibility = View.GONE
            }
            expandableListAdapter.notifyDataSetChanged()
        }
    }

    override fun onSuccessGetDoorList(deviceList: ArrayList<DeviceVo>) {

    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.btnDrawer -> openDrawer()
            // Adding a door first checks Bluetooth; a logged-in user gets LoginDialog with the
            // register request, and any other user goes to LoginActivity.
            R.id.btnAdd, R.id.footer -> if(BaseApplication.checkBluetooth()){
                if(DataBaseModel.getInstance(this).isLogin()){
                    startActivity(Intent(this, LoginDialog::class.java).apply { putExtra("REQUEST", LoginDialog.REQUESTCODE_REGIST_DEVICE) })
                }else{
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            // The adapter's own flag is the source of truth, so each press flips whatever mode is
            // currently set.
            R.id.btnEdit -> setEditMode(!expandableListAdapter.isEditMode)
            R.id.btnCloseDrawer -> closeDrawer()
            R.id.btnDirectKey -> {
                if (BaseApplication.checkBluetooth()) presenter.openDirect()
            }
            else -> {
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        closeDrawer()
        // Drawer entries are matched by their displayed text against string resources, so the
        // order that getDrawerList returns has no effect, but a label that matches no resource
        // does nothing.
        val drawerItem = drawerItems[position]
        when {
            getString(R.string.doorlockSettings) == drawerItem -> {
                if(BaseApplication.checkBluetooth()) startActivity(Intent(this, LoginDialog::class.java).apply { putExtra("REQUEST", LoginDialog.REQUESTCODE_CONNECT_DEVICE) })
            }
            getString(R.string.appsetting) == drawerItem -> startActivity(Intent(this, AppSettingActivity::class.java))
            getString(R.string.appinfo) == drawerItem -> startActivity(Intent(this, InfoActivity::class.java))
            getString(R.string.title_password) == drawerItem -> startActivity(Intent(this, PasswordActivity::class.java).apply { putExtra("type", PasswordActivity.PASSWORD_TYPE.TYPE_API) })
            // Withdrawal needs two confirmations in a row; only the second dialog's confirm button
            // calls presenter.withdrawal.
            getString(R.string.leave_member) == drawerItem -> showMessage(getString(R.string.leave_member_msg), getString(R.string.leave_member), DialogInterface.OnClickListener { dialog, which ->
                showMessage(getString(R.string.leave_member_msg2), getString(R.string.leave_member), DialogInterface.OnClickListener { dialog, which ->  presenter.withdrawal() }, getString(R.string.cancel), null)
            }, getString(R.string.cancel), null)
            getString(R.string.signIn) == drawerItem -> startActivity(Intent(this, LoginActivity::class.java))
            // Logout runs only after the user confirms; cancel passes a null listener and just
            // closes the dialog.
            getString(R.string.signOut) == drawerItem -> showMessage(resources.getString(R.string.msg_wantLogout), resources.getString(R.string.confirm), DialogInterface.OnClickListener { _, _ -> presenter.logout() }, resources.getString(R.string.cancel), null)
        }
    }

    /**
     * Builds one depth-0 item per device, with depth-1 subgroups and depth-2 doors nested in
     * invisibleChildren, so only main groups go into data and start collapsed; for example, 2
     * devices with 3 subgroups each give a data size of 2. A null list leaves data empty.
     */
    fun setData(devices : ArrayList<Devices>?) {
        data.clear()
        devices?.let{
            for (i in it.indices) {
                val device = it[i]
                val mainGroup = ListItem().apply {
                    depth = 0
                    text = device.iKeyMainGroupInfo
                    invisibleChildren = ArrayList()
                }

                for (j in device.iKeyGroupInfo.indices) {
                    val sub = device.iKeyGroupInfo[j]
                    val subGroup = ListItem().apply {
                        depth = 1
                        text = sub.getiKeyGroupInfo()
                        // Each subgroup keeps its main group's text in des.
                        des = mainGroup.text
                        invisibleChildren = ArrayList()
                    }
                    // invisibleChildren was set just above, so this add always runs.
                    mainGroup.invisibleChildren?.add(subGroup)

                    for (k in sub.getiKeyInfo().indices) {
                        val door = sub.getiKeyInfo()[k]
                        val item = ListItem().apply {
                            depth = 2
                            text = door.devicename
                            // Only door items (depth 2) carry a deviceVo; group items leave it
                            // unset.
                            deviceVo = door
                        }
                        subGroup.invisibleChildren?.add(item)
                    }
                }

                this.data.add(mainGroup)
            }
        }
    }
}
