/*
 * Orders Quad-valued map entries by first plus second, largest first, ignoring third and fourth.
 */
package com.zj.sitecamera.ui

class QuadTotalComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(left: Map.Entry<*, *>, right: Map.Entry<*, *>): Int {
        val rightQuad = right.value as PhotoSyncActivity.Quad<*, *, *, *>
        val rightSum = (rightQuad.first as Number).toInt() + (rightQuad.second as Number).toInt()
        val leftQuad = left.value as PhotoSyncActivity.Quad<*, *, *, *>
        val leftSum = (leftQuad.first as Number).toInt() + (leftQuad.second as Number).toInt()
        // Right before left sorts descending: sums 3 and 7 put 7 first.
        return compareValues(rightSum, leftSum)
    }
}
