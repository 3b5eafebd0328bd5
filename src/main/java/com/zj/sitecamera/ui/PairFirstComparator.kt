/*
 * Orders pairs ascending by their String first element; the second element is ignored.
 */
package com.zj.sitecamera.ui

class PairFirstComparator : Comparator<Pair<String, *>> {
    override fun compare(left: Pair<String, *>, right: Pair<String, *>): Int {
        val leftKey = left.first
        val rightKey = right.first
        return compareValues(leftKey, rightKey)
    }
}
