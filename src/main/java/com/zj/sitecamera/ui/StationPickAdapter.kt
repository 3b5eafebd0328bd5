/*
 * Adapter for the station-picker list. It reads the rows and the picked station through Ref
 * holders on every call, so reassigning their element takes effect on the next redraw. Each
 * inflated row caches its child views in its tag. Every getView call then rebinds the name, the
 * code and address, the distance and the dot from current activity state.
 */
package com.zj.sitecamera.ui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.zj.sitecamera.R
import com.zj.sitecamera.data.LocationEntity

import kotlin.jvm.internal.Ref

/** 选站弹窗列表适配器：显示站名、编号与地址、距离，以及选中单选点 */
internal class StationPickAdapter(
    private val rows: Ref.ObjectRef<List<CameraActivity.PickRow>>,
    private val activity: CameraActivity,
    private val extraCurrent: Boolean,
    private val picked: Ref.ObjectRef<LocationEntity?>
) : BaseAdapter() {
    override fun getCount() = rows.element.size
    override fun getItem(position: Int) = rows.element[position]
    /**
     * Positions serve as IDs, so an ID follows the slot and not the station when the list is
     * reassigned.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // New rows store a Pair of the three TextViews and the dot in their tag. Recycled rows
        // read that same Pair back, so both branches must keep this shape.
        val (root, views) = if (convertView == null) {
            val r = activity.layoutInflater.inflate(R.layout.item_station_pick, parent, false)
            val v = Triple(
                r.findViewById<TextView>(R.id.tvName),
                r.findViewById<TextView>(R.id.tvSub),
                r.findViewById<TextView>(R.id.tvDist)
            ) to r.findViewById<View>(R.id.radioDot)
            r.tag = v
            r to v
        } else {
            @Suppress("UNCHECKED_CAST")
            convertView to (convertView.tag as Pair<Triple<TextView, TextView, TextView>, View>)
        }
        val (texts, dot) = views
        val (tvName, tvSub, tvDist) = texts
        val row = rows.element[position]
        val current = activity.selected
        // The last-used label applies only when extraCurrent is set and a selection exists. Sites
        // are matched with sameSite.
        val isCur = extraCurrent && current != null && row.loc.sameSite(current)
        // 已在附近列表中的站点不再标注“上次用的”
        val isNearby = activity.nearbyList.any { it.first.sameSite(row.loc) }
        tvName.text = if (isCur && !isNearby) "${row.loc.name}（上次用的）" else row.loc.name
        val codeAndAddr = row.loc.code + " · " + row.loc.address.ifBlank { "地址未填写" }
        tvSub.text = codeAndAddr
        // A row with a null distance gets an empty string, so a recycled view doesn't keep another
        // row's distance.
        tvDist.text = row.dist?.let { dist -> activity.fmtDist(dist) } ?: ""
        // 单选点：复用的行也要按选中状态重置背景
        val sel = picked.element?.sameSite(row.loc) == true
        dot.setBackgroundResource(if (sel) R.drawable.bg_dot_on else R.drawable.bg_dot)
        return root
    }
}
