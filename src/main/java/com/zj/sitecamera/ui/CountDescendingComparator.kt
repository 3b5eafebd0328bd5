/*
 * Orders map entries by their Int values, largest first; non-Int values throw.
 */
package com.zj.sitecamera.ui

class CountDescendingComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(left: Map.Entry<*, *>, right: Map.Entry<*, *>): Int = compareValues(right.value as Int, left.value as Int)
}
