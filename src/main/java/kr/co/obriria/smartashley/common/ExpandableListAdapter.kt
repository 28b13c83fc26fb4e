/*
 * Shows a flat, mutable list of ListItem rows as a three-level tree of groups, sub groups and door
 * items, and lets the two header levels collapse or expand their rows in place. The RecyclerView
 * reads each row's depth as its view type, onCreateViewHolder inflates a header layout or a door
 * cell for it, and onBindViewHolder sets the row's text and click handlers. Collapsing moves rows
 * out of data into the header's invisibleChildren list, and expanding puts them back and sets that
 * list to null, so a null list marks an expanded header. Edit mode swaps door clicks for rename
 * and delete actions sent to the MainPresenter, with prompts going through an optional UIListener.
 * The context is captured when the first view is created and is used by later binds and clicks.
 */
package kr.co.obriria.smartashley.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.data.ListItem
import kr.co.obriria.smartashley.login.LoginActivity
import kr.co.obriria.smartashley.main.LoginDialog
import kr.co.obriria.smartashley.main.MainPresenter
import kr.co.obriria.smartashley.main.ikey.IkeyActivity
import kr.co.obriria.smartashley.model.DataBaseModel

/**
 * data is shared with the caller and changed in place by the collapse and expand handlers. Those
 * handlers expect each depth-0 group to be followed by its depth-1 sub groups, each followed by
 * its depth-2 door rows.
 */
class ExpandableListAdapter(
    private val data: MutableList<ListItem>,
    private val presenter: MainPresenter
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These match ListItem.depth values, and because getItemViewType returns the depth, they
     * double as view types.
     */
    private val depth1 = 0
    private val depth2 = 1
    private val depth3 = 2

    /**
     * Assigned in onCreateViewHolder, so calling onClickEnroll before any view has been created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Setting this rebinds every row, which swaps button visibility and the click handlers between
     * edit and normal mode.
     */
    var isEditMode = false
        set(value) {
            field = value
            this.notifyDataSetChanged()
        }

    /**
     * When no listener is set, the safe calls below skip the messages entirely.
     */
    private var uiListener: UIListener? = null

    fun setUiListener(uiListener: UIListener) {
        this.uiListener = uiListener
    }

    /**
     * The first overload shows a plain message. The second shows a two-button prompt, and either
     * listener may be null.
     */
    interface UIListener {
        fun showMessage(message: String)
        fun showMessage(
            message: String,
            positiveBtn: String,
            positiveListener: DialogInterface.OnClickListener?,
            negativeBtn: String,
            negativeListener: DialogInterface.OnClickListener?
        )
    }

    /**
     * Both header levels use ListHeaderViewHolder but inflate different layouts. Door rows, and
     * any unknown type, get the door cell layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return if (type == depth1) {
            val view = inflater.inflate(R.layout.list_header, parent, false)
            ListHeaderViewHolder(view)
        } else if (type == depth2) {
            val view = inflater.inflate(R.layout.list_group, parent, false)
            ListHeaderViewHolder(view)
        } else if (type == depth3) {
            val view = inflater.inflate(R.layout.cell_door_item, parent, false)
            ListItemViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.cell_door_item, parent, false)
            ListItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position indexes data directly, so data must match what the adapter was last notified
        // about.
        val item = data[position]
        when (item.depth) {
            depth1 -> {
                val itemController = holder as ListHeaderViewHolder
                // The click handlers find this row's current index with indexOf at click time. The
                // bind-time position can be out of date after rows above it are collapsed or
                // expanded.
                itemController.refferalItem = item
                // An empty group name shows the noGroup string with the "other" backgrounds, and a
                // named group uses the "home" ones. The _2 variant means expanded
                // (invisibleChildren is null) and the _1 variant means collapsed.
                if ("" == item.text) {
                    itemController.headerTitle.text =
                        this@ExpandableListAdapter.context.getString(R.string.noGroup)

                    if (item.invisibleChildren == null)
                        itemController.llLayout.setBackgroundResource(R.drawable.key_other_2)
                    else
                        itemController.llLayout.setBackgroundResource(R.drawable.key_other_1)
                } else {
                    itemController.headerTitle.text = item.text

                    if (item.invisibleChildren == null)
                        itemController.llLayout.setBackgroundResource(R.drawable.key_home_2)
                    else
                        itemController.llLayout.setBackgroundResource(R.drawable.key_home_1)

                }

                // Enrolling a new door is offered only outside edit mode.
                if (isEditMode) {
                    itemController.btEnroll.visibility = View.GONE
                } else {
                    itemController.btEnroll.visibility = View.VISIBLE
                }

                // A tap toggles the group: a null invisibleChildren means the group is expanded,
                // so the tap collapses it; otherwise the tap expands it.
                itemController.llLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (item.invisibleChildren == null) {
                            // Collapse: hide sub groups and their items
                            item.invisibleChildren = ArrayList()
                            // Example: a group at index 0 with sub group A (2 doors) and sub group
                            // B (1 door) removes A, its 2 doors, B and its 1 door. That gives
                            // count 5 and a call to notifyItemRangeRemoved(1, 5).
                            var count = 0
                            var pos = data.indexOf(itemController.refferalItem)
                            // The walk stops at the first row that is not a sub group, which is
                            // normally the next group or the end of the list.
                            while (data.size > pos + 1 && data[pos + 1].depth == depth2) {
                                val sub = data.removeAt(pos + 1)
                                item.invisibleChildren?.add(sub)
                                count++

                                if (sub.invisibleChildren == null)
                                    // The list is created only when it is null, so a sub group
                                    // that was already collapsed keeps the doors it hid. No door
                                    // rows follow it, so nothing is added.
                                    sub.invisibleChildren = ArrayList<ListItem>()

                                // Visible doors move into their sub group's hidden list, which
                                // leaves that sub group collapsed as well.
                                while (data.size > pos + 1 && data[pos + 1].depth == depth3) {
                                    sub.invisibleChildren?.add(data.removeAt(pos + 1))
                                    count++
                                }
                            }
                            // With no rows below the header, count stays 0 and the group still
                            // becomes collapsed with an empty hidden list.
                            notifyItemRangeRemoved(pos + 1, count)

                            // The background is chosen from the displayed title: the literal "No
                            // Group" or an empty title gets the "other" style.
                            if ("No Group" == itemController.headerTitle.text.toString()
                                || "" == itemController.headerTitle.text.toString()
                            ) {
                                itemController.llLayout.setBackgroundResource(R.drawable.key_other_1)
                            } else {
                                itemController.llLayout.setBackgroundResource(R.drawable.key_home_1)
                            }

                        } else {
                            // Expand: re-insert the sub groups, which stay collapsed
                            var pos = data.indexOf(itemController.refferalItem)
                            // sIndex is the first inserted position. The pre-increment below
                            // places each sub group right after the previous one.
                            val sIndex = pos + 1
                            for (sub in item.invisibleChildren!!) {
                                data.add(++pos, sub)

                                // Only the sub groups are reinserted, so their doors stay in the
                                // sub group's hidden list and each sub group comes back collapsed.
                                // The loop clears invisibleChildren on those hidden door rows.
                                if (sub.invisibleChildren != null) {
                                    val size = sub.invisibleChildren?.size
                                    for (j in 0 until size!!) {
                                        sub.invisibleChildren?.get(j)?.invisibleChildren = null
                                    }
                                }
                            }
                            // The count equals pos - sIndex + 1. For example, a group at 3 with
                            // two sub groups gives sIndex 4 and a final pos of 5, so 2 rows are
                            // inserted from 4.
                            notifyItemRangeInserted(sIndex, pos - (sIndex - 1))

                            if ("No Group" == itemController.headerTitle.text.toString()
                                || "" == itemController.headerTitle.text.toString()
                            ) {
                                itemController.llLayout.setBackgroundResource(R.drawable.key_other_2)
                            } else {
                                itemController.llLayout.setBackgroundResource(R.drawable.key_home_2)
                            }

                            // Resetting to null marks the group as expanded, so the next tap
                            // collapses it.
                            item.invisibleChildren = null

                        }
                    }
                })
                // A group header enrolls with its own text as the group name and an empty sub
                // group.
                itemController.btEnroll.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Trace.d("btEnroll click")
                        onClickEnroll(item.text, "")
                    }
                })

            }
            // Sub groups use the same toggle one level down, but they move only door rows and
            // leave the background unchanged.
            depth2 -> {
                val subItemController = holder as ListHeaderViewHolder
                subItemController.refferalItem = item
                if ("" == item.text) {
                    subItemController.headerTitle.text =
                        this@ExpandableListAdapter.context.getString(R.string.noGroup)
                } else {
                    subItemController.headerTitle.text = item.text
                }

                if (isEditMode) {
                    subItemController.btEnroll.visibility = View.GONE
                } else {
                    subItemController.btEnroll.visibility = View.VISIBLE
                }


                subItemController.llLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (item.invisibleChildren == null) {
                            item.invisibleChildren = ArrayList()
                            var count = 0
                            var pos = data.indexOf(subItemController.refferalItem)
                            // Collapsing stops at the first row that is not a door, such as the
                            // next sub group or group.
                            while (data.size > pos + 1 && data[pos + 1].depth == depth3) {
                                item.invisibleChildren?.add(data.removeAt(pos + 1))
                                count++
                            }
                            notifyItemRangeRemoved(pos + 1, count)
                        } else {
                            var pos = data.indexOf(subItemController.refferalItem)
                            val sIndex = pos + 1
                            for (child in item.invisibleChildren!!) {
                                data.add(++pos, child)
                            }
                            // As with groups, pos - sIndex + 1 rows are reported inserted,
                            // starting right after the sub group.
                            notifyItemRangeInserted(sIndex, pos - (sIndex - 1))
                            item.invisibleChildren = null
                        }
                    }

                })

                subItemController.btEnroll.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Trace.d("btEnroll click")
                        // The row's des is passed as the group and its text as the sub group.
                        onClickEnroll(item.des, item.text)
                    }
                })
            }
            depth3 -> {
                val holder = holder as ListItemViewHolder
                if (data.size > 1 && position == data.size - 1)
                    holder.ivEffect.visibility = View.GONE
                else if (data.size - 1 > position && data[position + 1].depth == depth1)
                    holder.ivEffect.visibility = View.GONE
                else
                    holder.ivEffect.visibility = View.GONE

                // In edit mode the name comes from item.text instead of deviceVo.devicename, the
                // delete button is shown and the settings button is hidden.
                if (isEditMode) {
                    holder.tvName.text = item.text
                    holder.btnDeleteDoor.visibility = View.VISIBLE
                    holder.btnDoorSetting.visibility = View.GONE

                    // Tapping a door in edit mode opens a dialog filled with the device's current
                    // name, group and sub group for editing.
                    holder.cell.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(this@ExpandableListAdapter.context)
                            builder.setMessage(this@ExpandableListAdapter.context.getString(R.string.msg_enterBynameDoorLock))
                            val inflater: LayoutInflater =
                                this@ExpandableListAdapter.context.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE
                                ) as LayoutInflater
                            // A null parent is used because the dialog attaches the view itself
                            // through setView.
                            val layout = inflater.inflate(R.layout.dialog_register, null)
                            builder.setView(layout)

                            val etName =
                                layout.findViewById<EditText>(R.id.etName)
                            etName.hint =
                                this@ExpandableListAdapter.context.getString(R.string.doorName)
                            etName.setText(item.deviceVo.devicename)

                            val etGroup =
                                layout.findViewById<EditText>(R.id.etGroup)
                            etGroup.hint =
                                this@ExpandableListAdapter.context.getString(R.string.groupName)
                            etGroup.setText(item.deviceVo.devicegroup)

                            val etSubGroup =
                                layout.findViewById<EditText>(R.id.etSubGroup)
                            etSubGroup.hint =
                                this@ExpandableListAdapter.context.getString(R.string.subGroupName)
                            etSubGroup.setText(item.deviceVo.devicegroupsub)

                            builder.setPositiveButton(
                                this@ExpandableListAdapter.context.getString(R.string.confirm)
                            ) { dialog, which ->
                                val name = etName.text.toString()
                                val group = etGroup.text.toString()
                                val subGroup = etSubGroup.text.toString()
                                // An empty name is rejected with a message, while the group and
                                // sub group may be left empty.
                                if (name != "") {

                                    // The presenter is called only when at least one of the three
                                    // values differs from what the device already has.
                                    if (name == item.deviceVo.devicename &&
                                        group == item.deviceVo.devicegroup &&
                                        subGroup == item.deviceVo.devicegroupsub
                                    ){
                                        Trace.d("return same name")
                                    }else {
                                        item.deviceVo.let {
                                            // The change is sent by serial number. This handler
                                            // does not edit the adapter's rows.
                                            presenter.modifyDeiceName(
                                                it.serialno, name,
                                                group,
                                                subGroup
                                            )
                                        }
                                    }
                                } else {
                                    uiListener?.showMessage(
                                        this@ExpandableListAdapter.context.getString(R.string.msg_enterBynameDoorLock)
                                    )
                                }
                            }
                            builder.setNegativeButton(
                                this@ExpandableListAdapter.context.getString(R.string.cancel)
                            ) { dialog, which ->

                            }

                            // The message view is looked up only after show, because before that
                            // the dialog's views have not been created. Its text is then centred.
                            val alertDialog: android.app.AlertDialog = builder.show()
                            val messageText = alertDialog.findViewById(android.R.id.message) as TextView?
                            messageText!!.gravity = Gravity.CENTER
                            alertDialog.show()
                            Trace.d("cell click")
                        }

                    })

                    holder.btnDeleteDoor.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {

                            // Owners get the door lock removal prompt and everyone else gets the
                            // iKey removal prompt. Confirming either one deletes the device by
                            // serial number, and cancelling does nothing.
                            if ("OWNER" == item.deviceVo.authority) {
                                uiListener?.showMessage(
                                    this@ExpandableListAdapter.context.getString(R.string.msg_wantRemoveDoorlock),
                                    this@ExpandableListAdapter.context.getString(R.string.confirm),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        presenter.deleteDevice(item.deviceVo.serialno)
                                    },
                                    this@ExpandableListAdapter.context.getString(R.string.cancel),
                                    null
                                )
                            } else {
                                uiListener?.showMessage(
                                    this@ExpandableListAdapter.context.getString(R.string.msg_wantRemoveiKey),
                                    this@ExpandableListAdapter.context.getString(R.string.confirm),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        presenter.deleteDevice(item.deviceVo.serialno)
                                    },
                                    this@ExpandableListAdapter.context.getString(R.string.cancel),
                                    null
                                )

                            }
                        }
                    })
                } else {

                    // Outside edit mode the settings button appears only for devices whose
                    // authority is OWNER, and the name comes from deviceVo.devicename.
                    if ("OWNER" == item.deviceVo.authority) {
                        holder.btnDoorSetting.visibility = View.VISIBLE
                    } else {
                        holder.btnDoorSetting.visibility = View.GONE
                    }
                    holder.tvName.text = item.deviceVo.devicename
                    holder.btnDeleteDoor.visibility = View.GONE

                    holder.cell.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The device is opened by its blename, but only when
                            // BaseApplication.checkBluetooth() returns true.
                            if (BaseApplication.checkBluetooth()) {
                                item.deviceVo.let { presenter.openIKey(it.blename) }
                            }
                        }
                    })
                    holder.btnDoorSetting.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The selected device is stored in BaseApplication.CURRENT_DEVICE
                            // rather than put in the intent, and it is set before the activity
                            // starts.
                            BaseApplication.CURRENT_DEVICE = item.deviceVo
                            val intent = Intent(
                                this@ExpandableListAdapter.context,
                                IkeyActivity::class.java
                            )
                            this@ExpandableListAdapter.context.startActivity(intent)
                        }
                    })
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Because the view type is the raw depth, only depths 0 to 2 get a matching bind branch;
        // other depths inflate a door cell that is never bound.
        return data[position].depth
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Holds the views of one door cell. It is used for door rows and for any unknown view type.
     */
    private class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cell: RelativeLayout = itemView.findViewById(R.id.cell)
        var btnDeleteDoor: Button = itemView.findViewById(R.id.btnDeleteDoor)
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        var btnDoorSetting: Button = itemView.findViewById(R.id.btnDoorSetting)
        var ivEffect: ImageView = itemView.findViewById(R.id.ivEffect)
    }

    /**
     * Holds the views of both group and sub group headers. Both header layouts must provide
     * header_title, llLayout and btEnroll.
     */
    private class ListHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on every bind, so it always points to the row this holder currently shows.
         */
        var refferalItem: ListItem? = null
        var headerTitle: TextView = itemView.findViewById(R.id.header_title)
        var llLayout: LinearLayout = itemView.findViewById(R.id.llLayout)
        var btEnroll: Button = itemView.findViewById(R.id.btEnroll)
    }

    /**
     * Nothing happens unless the Bluetooth check passes. After that, if isLogin() is true,
     * LoginDialog opens with the register-device request code and the GROUP and SUB_GROUP extras;
     * otherwise LoginActivity opens with no extras.
     */
    fun onClickEnroll(group: String, subGroup: String?) {
        if (BaseApplication.checkBluetooth()) {
            if (DataBaseModel.getInstance(context).isLogin()) {
                val intent = Intent(context, LoginDialog::class.java)
                intent.putExtra("REQUEST", LoginDialog.REQUESTCODE_REGIST_DEVICE)
                intent.putExtra("GROUP", group)
                intent.putExtra("SUB_GROUP", subGroup)
                context.startActivity(intent)
            } else {
                val intent = Intent(context, LoginActivity::class.java)
                context.startActivity(intent)
            }
        }
    }
}
