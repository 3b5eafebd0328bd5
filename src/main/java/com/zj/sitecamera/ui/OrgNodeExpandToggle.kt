/*
 * A callable click handler for one org-tree node that flips the node's id in the shared open set
 * and then rebuilds the picker list inside the same layout and dialog. isOpen is fixed at
 * construction, so each instance matches the node state when its row was built.
 */
package com.zj.sitecamera.ui

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.zj.sitecamera.api.ApiClient

class OrgNodeExpandToggle(
    private val isOpen: Boolean,
    private val open: MutableSet<String>,
    private val node: ApiClient.OrgNode,
    private val layout: LinearLayout,
    private val activity: MembersActivity,
    private val currentId: String,
    private val roots: List<ApiClient.OrgNode>,
    private val onPick: (groupId: String, path: String) -> Unit,
    private val dialog: AlertDialog
) : () -> Unit {
        override fun invoke() {
            if (isOpen) open.remove(node.id) else open.add(node.id)
            showOrgPickerRebuild(layout, activity, currentId, roots, onPick, dialog, open)
        }
    }
