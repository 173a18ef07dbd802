/*
 * Sorting function that returns the same list, unchanged and unsorted.
 */
package com.talrato.placey.ui.avatar

import com.talrato.placey.service.avatar.Accessory

internal object SortingIdentity : (List<Accessory>) -> List<Accessory> {

    override fun invoke(list: List<Accessory>) = list
}
