/*
 * Binds log entries to list rows, reading the same list object the fragment refills, so its count
 * and rows follow that list after each notify. A row is inflated once, its child views are cached
 * in a ViewHolder stored as the row's tag, and later calls only rebind data. Each row shows a
 * success or failure icon and, when the event stamp is well formed, the date, time, user name and
 * email.
 */
package kr.co.obriria.smartashley.main.ikey

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.structure.LogVoResponse

class LogListAdapter(private var logList: ArrayList<LogVoResponse>, internal var presenter: IkeyPresenter) : BaseAdapter() {

    override fun getCount(): Int {
        return logList.size
    }

    override fun getItem(position: Int): Any {
        return logList[position]
    }

    /**
     * The position doubles as the id, so ids change whenever the list is refilled.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var viewHolder: ViewHolder? = null
        // Only a freshly inflated row needs its child views looked up; a recycled row already
        // carries its holder in its tag.
        if (convertView == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(parent.context)
            convertView = inflater.inflate(R.layout.cell_api_log_item, null)
            viewHolder.cell = convertView.findViewById<View>(R.id.cell) as RelativeLayout
            viewHolder.ivIcon = convertView.findViewById<View>(R.id.ivIcon) as ImageView
            viewHolder.tvTime = convertView.findViewById<View>(R.id.tvTime) as TextView
            viewHolder.tvEmail = convertView.findViewById<View>(R.id.tvEmail) as TextView
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        val item = logList[position]
        // Only an exact "0" selects the door icon; any other value, null included, selects the
        // failed icon. Because both branches set the icon, a recycled row never keeps its old one.
        if ("0" == item.result) {
            viewHolder.ivIcon?.setBackgroundResource(R.drawable.img_door)
        } else {
            viewHolder.ivIcon?.setBackgroundResource(R.drawable.img_failed)
        }

        val dateTime = item.eventdt

        // eventdt is expected as yyyyMMddHHmmss
        if (dateTime != null && dateTime.length == 14) {
            // The 14-character stamp is cut at offsets 4, 6, 8, 10 and 12 and rejoined as
            // "yyyy.MM.dd HH:mm:ss".
            val date = StringBuilder()
                .append(dateTime.substring(0, 4)).append(".")
                .append(dateTime.substring(4, 6)).append(".")
                .append(dateTime.substring(6, 8))
                .toString()
            val time = StringBuilder()
                .append(dateTime.substring(8, 10)).append(":")
                .append(dateTime.substring(10, 12)).append(":")
                .append(dateTime.substring(12, 14))
                .toString()

            viewHolder.tvTime?.text = "$date $time"
            // The name and email appear only alongside a valid stamp; otherwise both texts are
            // blanked.
            viewHolder.tvEmail?.text = "(${item.username}) ${item.email}"
        } else {
            // A reused row keeps nothing of the entry it showed before.
            viewHolder.tvTime?.text = ""
            viewHolder.tvEmail?.text = ""
        }

        return convertView
    }

    inner class ViewHolder {
        var cell: RelativeLayout? = null
        var ivIcon: ImageView? = null
        var tvTime: TextView? = null
        var tvEmail: TextView? = null
    }
}
