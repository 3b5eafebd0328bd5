/*
 * Turns a click in the station-pick list into a call to CameraActivity.onStationPickItemClick,
 * passing along the state the dialog captured; the handler, not this class, decides what a click
 * does.
 */
package com.zj.sitecamera.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.zj.sitecamera.data.LocationEntity
import kotlin.jvm.internal.Ref

/**
 * The two Ref holders are shared boxes, so a write to their element made elsewhere after
 * construction is seen at the next click.
 */
class StationPickItemClickListener(
    val rowsRef: Ref.ObjectRef<List<CameraActivity.PickRow>>,
    val pickedRef: Ref.ObjectRef<LocationEntity?>,
    val activity: CameraActivity,
    val extraCurrent: Boolean,
    val title: TextView,
    val listView: ListView,
    val okButton: TextView
) : AdapterView.OnItemClickListener {

    /**
     * Forwards every captured value and the click arguments unchanged; the argument order must
     * match onStationPickItemClick's parameters.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        CameraActivity.onStationPickItemClick(rowsRef, pickedRef, activity, extraCurrent, title, listView, okButton, parent, view, position, id)
    }
}
