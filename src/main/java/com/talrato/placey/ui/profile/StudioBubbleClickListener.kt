/*
 * A tap on the post-videos bubble records analytics and hides the board. If the account card is
 * empty it shows a login dialog. Otherwise it sends the local "ev.launchStudio" broadcast asking
 * for the gallery, with "profile" as the publish source.
 */
package com.talrato.placey.ui.profile

import android.content.Intent
import android.view.View
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.LoginDialogs
import com.talrato.placey.util.Analytics
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.widget.styled.NotificationBoard

internal class StudioBubbleClickListener(private val board: NotificationBoard) : View.OnClickListener {

    override fun onClick(v: View?) {
        Analytics.track("BP_PostVideos_BubbleClick")
        board.hide()
        if (ServiceRegistry.getInstance(board.context).accountManager.isEmptyAccountCard()) {
            LoginDialogs.create(board.context).show()
        } else {
            LocalBroadcast.send(
                board.context,
                Intent("ev.launchStudio").putExtra("open_gallery", true)
                    .putExtra("publish_from", "profile")
            )
        }

    }
}
