/*
 * A Runnable that hides the given notification board each time it runs.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.widget.styled.NotificationBoard

/**
 * 隐藏 NotificationBoard
 */
internal class DismissBoardTask(private val board: NotificationBoard) : Runnable {
    override fun run() {
        board.hide()
    }
}
