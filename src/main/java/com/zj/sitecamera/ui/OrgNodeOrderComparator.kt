/*
 * Orders org nodes ascending by their order field via compareValues.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

class OrgNodeOrderComparator : Comparator<ApiClient.OrgNode> {
    override fun compare(a: ApiClient.OrgNode, b: ApiClient.OrgNode): Int {
        return compareValues(a.order, b.order)
    }
}
