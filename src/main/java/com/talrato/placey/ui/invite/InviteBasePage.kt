package com.talrato.placey.ui.invite

import android.os.Bundle
import com.talrato.placey.base.LayerFragment

/**
 * Base of the invite tabs that FindNewFriendPage builds by class name:
 * a tab given "set_menu_visibility" in its arguments shows its options menu.
 */
abstract class InviteBasePage(layoutId: Int = 0) : LayerFragment(layoutId, false) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setMenuVisibility(arguments?.getBoolean("set_menu_visibility") ?: false)
    }
}
