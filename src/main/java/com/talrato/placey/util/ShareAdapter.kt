/*
 * Renders the share sheet's app list and handles taps on it. Each row shows either the copy-link
 * entry, recognised by its activity name equalling the localized copy_link string, or an installed
 * app's icon and label from PackageManager. A tap sends the chosen ResolveInfo to
 * ShareDialogUtils.shareTo and closes the dialog. It does this by writing to Ref holders that
 * showShareDialog also reads, so the dialog's dismiss handler can tell a pick from a cancel.
 */
package com.talrato.placey.util

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.ShareDialogUtils.ShareAppViewHolder
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.dialog.ConfirmDialog
import kotlin.jvm.internal.Ref

class ShareAdapter(
    private val context: Context,
    private val infoList: Ref.ObjectRef<List<ResolveInfo>>,
    private val fragment: LayerFragment,
    private val shareContentProvider: ShareDialogUtils.ShareContent2,
    private val trackCancel: Ref.BooleanRef,
    private val shareDialog: Ref.ObjectRef<ConfirmDialog?>,
    parentFragment: Fragment,
    list: MutableList<ResolveInfo>
) : AppRecyclerView.ObjectListAdapter<ResolveInfo, ShareAppViewHolder>(parentFragment, list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareAppViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.share_item, parent, false)
        return ShareAppViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShareAppViewHolder, position: Int) {
        val item = getItem(position)

        // The copy-link entry has no package behind it, so its icon and label come from app
        // resources instead of loadIcon and loadLabel.
        if (item.activityInfo.name == context.getString(R.string.copy_link)) {
            holder.getIcon().setImageResource(R.drawable.copylink_icon)
            holder.getLabel().text = context.getString(R.string.copy_link)
        } else {
            holder.getIcon().setImageDrawable(item.loadIcon(context.packageManager))
            holder.getLabel().text = item.loadLabel(context.packageManager).toString()
        }
        Logger.debug(ShareDialogUtils.getTag(), "test resolvePackageName: ${item.activityInfo.name}")
        Logger.debug(ShareDialogUtils.getTag(), "showShareDialog infoList: ${infoList.element.size}")

        // A fresh listener is attached on every bind, and it looks the item up by the clicked
        // position it is given.
        holder.setOnItemClickListener(ItemClickListener())
    }

    inner class ItemClickListener : AppRecyclerView.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val item = getItem(position)

            // In developer mode the target's package and activity are shown instead of sharing
            if (AppConfig.getInstance(context).isDeveloperMode()) {
                if (item.activityInfo.packageName != null) {
                    ToastUtils.show(context, item.activityInfo.packageName)
                    ToastUtils.show(context, "${item.activityInfo.packageName}\n ${item.activityInfo.name}")
                }
            } else {
                ShareDialogUtils.shareTo(fragment, item, shareContentProvider)
                // Clearing trackCancel before dismissing stops the dialog's dismiss handler from
                // logging Share_Cancel. shareDialog stays null until show() returns, so a tap
                // before then shares without closing the dialog.
                trackCancel.element = false
                shareDialog.element?.dismiss()
            }
        }
    }
}
