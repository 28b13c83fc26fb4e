/*
 * Builds the rows of a navigation drawer list, one row per label string. getView inflates a row
 * once and keeps its cell, icon and text views in a ViewHolder stored in the row's tag, then
 * reuses them when Android hands back a recycled row. Each row's icon is chosen by matching its
 * label against localized string resources. Icon and text both switch to a highlighted look while
 * the row is pressed or focused. The sign-out row also shows the email stored in DataBaseModel on
 * a second line.
 */
package kr.co.obriria.smartashley.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.ArrayList

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.model.DataBaseModel

/**
 * The adapter reads directly from the list it was given, so positions map straight onto it. If the
 * list changes later, notifyDataSetChanged is needed before the drawer shows the change.
 */
class DrawerListAdapter(private val items: ArrayList<String>) : BaseAdapter() {

    inner class ViewHolder {
        var cell: RelativeLayout? = null
        var icon: ImageView? = null
        var textView: TextView? = null
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The row id is simply the position, so ids shift whenever labels are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_drawer_item, null)
            holder.cell = convertView!!.findViewById<View>(R.id.cell) as RelativeLayout
            holder.icon = convertView.findViewById<View>(R.id.icon) as ImageView
            holder.textView = convertView.findViewById<View>(R.id.tv) as TextView
            convertView.tag = holder
        } else {
            // A recycled row already carries its holder in its tag. This cast assumes every row
            // handed back was inflated by this method.
            holder = convertView.tag as ViewHolder
        }
        val label = items[position]
        val drawable = StateListDrawable()
        // Labels are compared as text against the current locale's strings. The doorlock settings
        // label gets icon 1, app settings icon 3, app info icon 2, and every other label, sign-out
        // included, gets icon 4.
        if (label == viewGroup.context.getString(R.string.doorlockSettings)) {
            drawable.addState(intArrayOf(android.R.attr.state_pressed), viewGroup.context.resources.getDrawable(R.drawable.icon_1_click))
            drawable.addState(intArrayOf(android.R.attr.state_focused), viewGroup.context.resources.getDrawable(R.drawable.icon_1_click))
            // The empty state set matches any state, so it must be added after pressed and focused
            // or it would hide them.
            drawable.addState(intArrayOf(), viewGroup.context.resources.getDrawable(R.drawable.icon_1))
        } else if (label == viewGroup.context.getString(R.string.appsetting)) {
            drawable.addState(intArrayOf(android.R.attr.state_pressed), viewGroup.context.resources.getDrawable(R.drawable.icon_3_click))
            drawable.addState(intArrayOf(android.R.attr.state_focused), viewGroup.context.resources.getDrawable(R.drawable.icon_3_click))
            drawable.addState(intArrayOf(), viewGroup.context.resources.getDrawable(R.drawable.icon_3))
        } else if (label == viewGroup.context.getString(R.string.appinfo)) {
            drawable.addState(intArrayOf(android.R.attr.state_pressed), viewGroup.context.resources.getDrawable(R.drawable.icon_2_click))
            drawable.addState(intArrayOf(android.R.attr.state_focused), viewGroup.context.resources.getDrawable(R.drawable.icon_2_click))
            drawable.addState(intArrayOf(), viewGroup.context.resources.getDrawable(R.drawable.icon_2))
        } else {
            drawable.addState(intArrayOf(android.R.attr.state_pressed), viewGroup.context.resources.getDrawable(R.drawable.icon_4_click))
            drawable.addState(intArrayOf(android.R.attr.state_focused), viewGroup.context.resources.getDrawable(R.drawable.icon_4_click))
            drawable.addState(intArrayOf(), viewGroup.context.resources.getDrawable(R.drawable.icon_4))
        }
        if (holder.icon != null) {
            holder.icon!!.setImageDrawable(drawable)
        }
        if (viewGroup.context.getString(R.string.signOut) == label) {
            if (holder.textView != null) {
                holder.textView!!.text = label + "\n" + DataBaseModel.getInstance(viewGroup.context).getEmail()
            }
        } else if (holder.textView != null) {
            holder.textView!!.text = label
        }
        if (holder.textView != null) {
            // Pressed or focused text turns rgb(72,133,208) blue and is white otherwise, in step
            // with the icon's click variant.
            val csl = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_focused), intArrayOf()),
                    intArrayOf(Color.rgb(72, 133, 208), Color.rgb(72, 133, 208), Color.rgb(255, 255, 255)))
            holder.textView!!.setTextColor(csl)
        }

        return convertView
    }
}
