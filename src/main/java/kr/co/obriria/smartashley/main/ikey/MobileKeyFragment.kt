/*
 * Shows a swipe-refreshable list of mobile keys and lets the user start an extension for a key
 * from the expired list. The presenter's isExpired flag decides which list a pull-to-refresh
 * reloads, whether tapping a row does anything, and whether an expiry notice appears. getIkeyList
 * and getExpiredIkeyList request a list and set that flag. refreshList and hideRefreshing post
 * their work to the UI thread, so they can be called from any thread.
 */
package kr.co.obriria.smartashley.main.ikey

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.main.ikey.issue.IssueActivity
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.structure.MobileKeyVo

class MobileKeyFragment() : Fragment() {
    internal lateinit var presenter: IkeyPresenter

    /**
     * The system recreates fragments through the no-argument constructor, so a presenter passed
     * here is lost after recreation and onViewCreated then takes it from IkeyActivity.
     */
    constructor(presenter: IkeyPresenter) : this() {
        this.presenter = presenter
    }

    val TAG = "MobileKeyFragment"
    private var mobilekeyList = ArrayList<MobileKeyVo>()
    internal lateinit var adapter: MobileKeyAdapter


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobilekey, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One the system recreated, after a rotation or a restore, takes its screen's presenter.
        if (!this::presenter.isInitialized) presenter = (requireActivity() as IkeyActivity).presenter

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {

            // Refresh reloads whichever list is currently shown, so the expired view stays expired
            // after a pull.
            if (presenter.isExpired) {
                getExpiredIkeyList()
            } else {
                getIkeyList()
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setColorSchemeResources(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light
        )

        // The adapter holds this same list object, so the clear and addAll in refreshList change
        // the rows it draws.
        mobilekeyList = ArrayList<MobileKeyVo>()
        adapter = MobileKeyAdapter(activity as IkeyActivity, this.mobilekeyList, this.presenter)
        requireView().findViewById<ListView>(R.id.lvKeyList).adapter = adapter
        requireView().findViewById<ListView>(R.id.lvKeyList).setOnItemClickListener { parent, view, position, id ->

            if(presenter.isExpired){
                // Only keys in the expired list can be extended; while the active list is shown, a
                // tap does nothing.
                var builder = AlertDialog.Builder(activity)
                builder.setMessage(getString(R.string.msg_extend_key))
                builder.setPositiveButton(
                    getString(R.string.confirm),
                    DialogInterface.OnClickListener { dialog, which ->


                        val vo = adapter.getItem(position) as MobileKeyVo
                        // The item at the tapped position is read only when Confirm is pressed,
                        // not when the row is tapped.
                        val intent = Intent(activity, IssueActivity::class.java)
                        // IssueActivity gets the tapped key's email, username and bvaliddt and
                        // evaliddt dates, with isExtend set to true.
                        intent.putExtra("isExtend", true)
                        intent.putExtra("email", vo.email)
                        intent.putExtra("username", vo.username)
                        intent.putExtra("bvaliddt", vo.bvaliddt)
                        intent.putExtra("evaliddt", vo.evaliddt)

                        startActivity(intent)

                    })
                builder.setNegativeButton(
                    getString(R.string.cancel),
                    null
                )
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    fun getIkeyList() {
        presenter.getIkeyList()
        // The flag is set after the request and is what refresh, row taps and the expiry notice
        // check.
        presenter.isExpired = false
    }

    fun getExpiredIkeyList() {
        presenter.getExpiredIkeyList()
        presenter.isExpired = true
    }

    fun refreshList(newList: ArrayList<MobileKeyVo>) {
        // If the fragment is no longer attached, activity is null and the update is dropped.
        activity?.runOnUiThread {
            this.mobilekeyList.clear()
            Log.d(TAG, "refreshList size : " + newList.size)
            this.mobilekeyList.addAll(newList)
            // A new adapter is built and attached on every refresh instead of notifying the
            // existing one.
            adapter = MobileKeyAdapter(activity as IkeyActivity, this.mobilekeyList, presenter)
            requireView().findViewById<ListView>(R.id.lvKeyList).adapter = adapter
            if(presenter.isExpired){
                // The expiry notice appears each time the expired list loads until the user picks
                // the "no again" button, which stores the choice in DataBaseModel; Confirm only
                // closes the dialog.
                if(!DataBaseModel.getInstance(requireContext()).isExpiredCheck()){
                    var dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setMessage(getString(R.string.msg_expire_key))
                    dialogBuilder.setPositiveButton(getString(R.string.confirm),null)
                    dialogBuilder.setNegativeButton(getString(R.string.msg_no_again), { dialog: DialogInterface, id:Int ->
                        DataBaseModel.getInstance(requireContext()).setExpiredCheck(true)
                        dialog.dismiss()
                    })
                    dialogBuilder.create().show()
                }
            }
        }
    }

    fun hideRefreshing() {
        activity?.runOnUiThread {
            // Stops the spinner only if it is running, so calling this when no refresh is shown
            // does nothing.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing())
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setRefreshing(false)
        }
    }

}
