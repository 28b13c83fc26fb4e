/*
 * Supplies list rows for mobile keys, each showing a user name, an email and a validity period.
 * Rows are recycled through a ViewHolder kept in the view's tag. In edit mode the icon gives way
 * to a delete button, which asks for confirmation and then passes that row's email to the
 * presenter. Calling setEditMode redraws every visible row with the new mode.
 */
package kr.co.obriria.smartashley.main.ikey

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.ArrayList

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.structure.MobileKeyVo

/**
 * @FileName: kr.co.obriria.smartashley.main.ikey.MobileKeyAdapter
 */

class MobileKeyAdapter(activity: IkeyActivity, private val mobilekeyList: ArrayList<MobileKeyVo>,
                       presenter: IkeyPresenter) : BaseAdapter() {

    /**
     * Set in init and used only inside the delete button's listener, to show the confirmation
     * dialog and its strings.
     */
    internal var activity: IkeyActivity
    /**
     * Receives the delete request once the user confirms the dialog.
     */
    internal var presenter: IkeyPresenter

    /**
     * Read on every getView call, so changing it only shows up after the list redraws.
     */
    private var isEditMode: Boolean = false

    fun isEditMode(): Boolean {
        return isEditMode
    }

    fun setEditMode(editMode: Boolean) {
        isEditMode = editMode
        // Without this call, rows already on screen would keep their old icon or delete button
        // until they scroll.
        notifyDataSetChanged()
    }

    init {
        this.activity = activity
        this.presenter = presenter
    }

    override fun getCount(): Int {
        return mobilekeyList.size
    }

    override fun getItem(position: Int): Any {
        return mobilekeyList[position]
    }

    /**
     * The id is just the position, so it follows the row's slot rather than a particular key when
     * the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Caches the child views found once per inflated row, so recycled rows skip repeated
     * findViewById lookups.
     */
    inner class ViewHolder {
        var cell: RelativeLayout? = null
        var ivIcon: ImageView? = null
        var btnDeleteKey: Button? = null
        var tvUsername: TextView? = null
        var tvEmail: TextView? = null
        var tvDuration: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        var holder: ViewHolder? = null
        // The own row in edit mode carries no holder tag, so it is never reused for another key.
        if (convertView == null || convertView.tag == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.cell_mobilekey_item, null)
            holder.cell = convertView!!.findViewById<View>(R.id.cell) as RelativeLayout
            holder.ivIcon = convertView.findViewById<View>(R.id.ivIcon) as ImageView

            holder.btnDeleteKey = convertView.findViewById<View>(R.id.btnDeleteKey) as Button
            holder.tvUsername = convertView.findViewById<View>(R.id.tvUsername) as TextView
            holder.tvEmail = convertView.findViewById<View>(R.id.tvEmail) as TextView
            holder.tvDuration = convertView.findViewById<View>(R.id.tvDuration) as TextView
            convertView.tag = holder
        } else {
            // The safe cast gives null when the tag is not a ViewHolder; the binding block is then
            // skipped and the view is returned unchanged.
            holder = convertView.tag as? ViewHolder
        }
        // The row's key is captured here and used later by the delete listener, so confirming
        // deletes this row's email.
        val vo = mobilekeyList[position]

        if (holder != null) {

            if (isEditMode) {
                if (holder.ivIcon != null) {
                    holder.ivIcon!!.visibility = View.GONE
                }
                if (holder.btnDeleteKey != null) {
                    holder.btnDeleteKey!!.visibility = View.VISIBLE
                }
                if (holder.btnDeleteKey != null) {
                    // The listener is replaced on every bind, so a recycled row never keeps the
                    // previous key's email.
                    holder.btnDeleteKey!!.setOnClickListener { v ->
                        activity.showMessage(activity.getString(R.string.msg_wantRemoveMobilekey) , activity.getString(R.string.destroy),
                            DialogInterface.OnClickListener { dialog, which ->
                               presenter.deleteMobilekey(vo.email)
                        }, activity.getString(R.string.cancel), null)
                    }
                }

                // The signed-in user's own key is shown as an empty, disabled row
                if(vo.email == DataBaseModel.getInstance(parent.context).getEmail()){
                    // The recycled or newly inflated view is dropped here, and this bare layout is
                    // returned before any text is bound.
                    val item= RelativeLayout(parent.getContext())
                    item.setEnabled(false)
                    return item
                }
            } else {
                if (holder.ivIcon != null) {
                    holder.ivIcon!!.visibility = View.VISIBLE
                }
                if (holder.btnDeleteKey != null) {
                    holder.btnDeleteKey!!.visibility = View.GONE
                }
            }

            if (holder.tvUsername != null) {
                holder.tvUsername!!.text = vo.username
            }

            if (holder.tvEmail != null) {
                holder.tvEmail!!.text =vo.email
            }

            // Takes the first 12 characters in fixed slices: characters 0–3, 4–5, 6–7, 8–9 and
            // 10–11 become "YYYY.MM.DD hh:mm". A value shorter than 12 characters makes substring
            // throw.
            val startYMDHM = vo.bvaliddt.substring(0, 4) + "." + vo.bvaliddt.substring(4, 6) + "." + vo.bvaliddt.substring(6, 8) + " " +  vo.bvaliddt.substring(8, 10) + ":" + vo.bvaliddt.substring(10, 12)
            val expiredYMDHM = vo.evaliddt.substring(0, 4) + "." + vo.evaliddt.substring(4, 6) + "." + vo.evaliddt.substring(6, 8) + " " +  vo.evaliddt.substring(8, 10) + ":" + vo.evaliddt.substring(10, 12)
            // Any "9999" inside the formatted end time, such as a year of 9999, shows the
            // unlimited label instead of a range.
            if(expiredYMDHM.contains("9999")){
                if(holder.tvDuration != null){
                    holder.tvDuration!!.text = parent.getContext().getString(R.string.unlimited)
                }
            }else{
                if(holder.tvDuration != null){
                    holder.tvDuration!!.text = startYMDHM + " ~ " +  expiredYMDHM
                }
            }
        }

        // Every row that reaches this point is returned enabled.
        convertView.isEnabled = true
        return convertView
    }
}
