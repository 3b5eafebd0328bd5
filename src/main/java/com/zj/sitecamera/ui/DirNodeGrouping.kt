/*
 * Lets standard Grouping operations such as eachCount or fold collect directory nodes per
 * parentId; all nodes without a parent fall under the null key.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient
import kotlin.collections.Grouping

/** 把目录节点按 parentId 分组。*/
internal class DirNodeGrouping(private val source: Iterable<ApiClient.DirNode>) : Grouping<ApiClient.DirNode, String?> {
    override fun sourceIterator(): Iterator<ApiClient.DirNode> = source.iterator()
    override fun keyOf(element: ApiClient.DirNode): String? = element.parentId
}
