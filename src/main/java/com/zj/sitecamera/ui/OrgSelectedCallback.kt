/*
 * Stores the picked org id in the shared Ref holder and shows the org name on btnOrg.
 */
package com.zj.sitecamera.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref

class OrgSelectedCallback(
    private val current: Ref.ObjectRef<String>,
    private val btnOrg: TextView,
) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) {
        current.element = id; btnOrg.text = name
    }

}
