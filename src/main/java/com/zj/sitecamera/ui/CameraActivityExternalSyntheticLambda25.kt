package com.zj.sitecamera.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CameraActivityExternalSyntheticLambda25(
    val firstRef: Ref.ObjectRef<*>,
    val secondRef: Ref.ObjectRef<*>,
    val activity: CameraActivity,
    val flag: Boolean,
    val firstTextView: TextView,
    val listView: ListView,
    val secondTextView: TextView
) : AdapterView.OnItemClickListener {

    /**
     * Forwards every captured value and the click arguments unchanged; the argument order must
     * match promptAddSiteOnItemClick's parameters.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        CameraActivity.promptAddSiteOnItemClick(firstRef, secondRef, activity, flag, firstTextView, listView, secondTextView, parent, view, position, id)
    }
}
