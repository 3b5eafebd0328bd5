/*
 * Formats a (name, count) pair as the name, a space, then the count followed by 张.
 */
package com.zj.sitecamera.ui

internal object ByTxtFormatter : (Pair<String, Int>) -> CharSequence {
    override fun invoke(it: Pair<String, Int>): CharSequence {
        val (n, c) = it; return "$n ${c}张"
    }
}
