package com.talrato.placey.share

import android.content.pm.ResolveInfo
import androidx.recyclerview.widget.DiffUtil

/** Share targets are the same item when they name the same activity. */
class ResolveInfoDiffCallback : DiffUtil.ItemCallback<ResolveInfo>() {
    override fun areItemsTheSame(oldItem: ResolveInfo, newItem: ResolveInfo): Boolean =
        oldItem.activityInfo.packageName == newItem.activityInfo.packageName &&
            oldItem.activityInfo.name == newItem.activityInfo.name

    override fun areContentsTheSame(oldItem: ResolveInfo, newItem: ResolveInfo): Boolean =
        areItemsTheSame(oldItem, newItem)
}
