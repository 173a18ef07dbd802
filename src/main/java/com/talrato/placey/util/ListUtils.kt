package com.talrato.placey.util

object ListUtils {
    /** Whether both lists hold equal items in the same order. */
    @JvmStatic
    fun isSameContent(a: List<*>, b: List<*>): Boolean = a == b
}
