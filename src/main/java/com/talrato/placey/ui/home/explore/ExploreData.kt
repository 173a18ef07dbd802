package com.talrato.placey.ui.home.explore

/**
 * One row of the explore and trending grids: the row
 * type (which holder lays it out) and its three slots, any of which may be empty.
 */
class ExploreData(val type: Int, val first: Any?, val second: Any?, val third: Any?) {
    val items: List<Any?> get() = listOf(first, second, third)

    fun getFirstItem(): Any? = first
    fun getSecondItem(): Any? = second
    fun getThirdItem(): Any? = third
}
