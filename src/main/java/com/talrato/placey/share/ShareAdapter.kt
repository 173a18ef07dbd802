/*
 * Feeds a RecyclerView of share targets, one row per ResolveInfo, and ResolveInfoDiffCallback
 * decides which rows change when a new list is submitted. bind picks each row's icon and label
 * from the activity name, with fixed labels for "more" and the names held in ShareUtils.socialMap.
 * It colours the label from the dark-mode flag and sends row clicks to the adapter's listener.
 */
package com.talrato.placey.share

import android.content.Context
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.talrato.placey.R
import com.talrato.placey.databinding.LayoutShareItemBinding

class ShareAdapter(private val shareItemClickListener: (ResolveInfo) -> Unit) :
    ListAdapter<ResolveInfo, ShareAdapter.ShareItemViewHolder>(ResolveInfoDiffCallback()) {

    /**
     * Set in onCreateViewHolder; RecyclerView creates a holder before binding one, so it is set
     * when onBindViewHolder reads it.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareItemViewHolder {
        context = parent.context
        return ShareItemViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: ShareItemViewHolder, position: Int) {
        val shareTo = getItem(position)
        holder.bind(shareTo,context, shareItemClickListener)
    }

    class ShareItemViewHolder(private val binding: LayoutShareItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(info: ResolveInfo, context: Context, shareItemClickListener: (ResolveInfo) -> Unit) {
            // Rows are matched by activity name only, not package.
            val appName = info.activityInfo.name
            when(appName)
            {
                "more"-> {
                    binding.shareAppIcon.setImageResource(R.drawable.ic_icon_with_o_large)
                    binding.shareAppName.setText(context.getText(R.string.map_filter_more))
                } // more
                // Both Facebook names get the target's own icon but a fixed label.
                ShareUtils.socialMap.get("FB_FEED_1"), ShareUtils.socialMap.get("FB_FEED_2") -> {
                    binding.shareAppIcon.setImageDrawable(info.loadIcon(context.packageManager))
                    binding.shareAppName.setText("Facebook")
                } // fb
                ShareUtils.socialMap.get("IG_FEED") -> {
                    binding.shareAppIcon.setImageDrawable(info.loadIcon(context.packageManager))
                    binding.shareAppName.setText("Instagram")
                } // ig feed
                ShareUtils.socialMap.get("IG_STORY") -> {
                    binding.shareAppIcon.setImageDrawable(info.loadIcon(context.packageManager))
                    binding.shareAppName.setText(context.getText(R.string.instagram_stories))
                } // ig story
                else ->
                {
                    // Icon and label load in separate try blocks so a failing icon still lets the
                    // label load. On failure the view keeps what it last showed, which on a
                    // recycled row is the previous item's value.
                    try{
                        binding.shareAppIcon.setImageDrawable(info.loadIcon(context.packageManager))
                    } catch ( e : Exception) {
                        Log.d("ShareAdapter",e.toString())
                    }
                    try{
                        binding.shareAppName.setText(info.loadLabel(context.packageManager).toString())
                    } catch ( e : Exception) {
                        Log.d("ShareAdapter",e.toString())
                    }
                }
            }
            if(ShareUtils.argMap.get("isDarkMode") == "Y")
            {
                binding.shareAppName.setTextColor(ColorStateList.valueOf(context.resources.getColor(R.color.label_dark_l1)))
            }
            else
            {
                binding.shareAppName.setTextColor(ColorStateList.valueOf(context.resources.getColor(R.color.label_l1)))
            }
            // Replaced on every bind, so a recycled row reports the target it now shows.
            itemView.setOnClickListener {
                shareItemClickListener(info)
            }
        }

        companion object {
            fun from(parent: ViewGroup): ShareItemViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // attachToRoot is false because RecyclerView adds the item view itself.
                val binding = LayoutShareItemBinding.inflate(layoutInflater,parent,false)
                return ShareItemViewHolder(binding)
            }
        }
    }
}
