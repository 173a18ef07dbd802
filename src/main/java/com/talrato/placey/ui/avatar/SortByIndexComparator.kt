/*
 * Orders accessories by the position of their id in the set. Ids not in the set get -1 and sort
 * first.
 */
package com.talrato.placey.ui.avatar

import com.talrato.placey.service.avatar.Accessory

internal class SortByIndexComparator(private val set: LinkedHashSet<String>) : Comparator<Accessory> {

    override fun compare(lhs: Accessory, rhs: Accessory) =
        set.indexOf(lhs.id).compareTo(set.indexOf(rhs.id))
}
