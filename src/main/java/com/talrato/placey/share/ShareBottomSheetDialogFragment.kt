/*
 * Shows a bottom-sheet list of share targets from ShareUtils, either as a horizontal row capped at
 * eight entries or as a four-column grid of every entry. Titles, colors and the repost button's
 * label and icon come from string values in ShareUtils.argMap, compared against "Y". The show
 * overload records mIsShowAll before the dialog is shown, so initView, run from onCreateView, can
 * pick the starting layout. Picking the entry whose activity name is "more" opens the grid, and
 * the show-less icon returns to the row. onViewCreated builds a non-cancelable progress dialog,
 * stored in progressDialog, which follows the download states emitted by downloadViewModel.
 */
package com.talrato.placey.share

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import android.content.pm.ResolveInfo

class ShareBottomSheetDialogFragment: BaseShareDialogFragment() {
    private val TAG = "ShareBottomSheetDialogFragment"
    /**
     * Read only in initView; false, the default, starts with the capped horizontal row.
     */
    private var mIsShowAll = false

    private lateinit var rvShareList: RecyclerView
    private lateinit var adapter: ShareAdapter
    private lateinit var dialogBackground: LinearLayout
    private lateinit var popUpTitle: TextView
    private lateinit var btnTop: ConstraintLayout
    private lateinit var btnTopLeftIcon: ImageView
    private lateinit var btnTopTextview: TextView
    private lateinit var ivShowLess: ImageView
    private lateinit var btnBottom: TextView

    fun show(manager: FragmentManager, tag: String?, isShowAll: Boolean) {
        // Assigned before super.show so it is already set when onCreateView later runs initView.
        mIsShowAll = isShowAll
        super.show(manager, tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.layout_share_dialog, container, false)
        initView(v)

        return v
    }

    private fun initView(v: View) {
        rvShareList = v.findViewById(R.id.customView)
        dialogBackground = v.findViewById(R.id.dialogBackground)
        popUpTitle = v.findViewById(R.id.popUpTitle)
        btnTop = v.findViewById(R.id.buttonTop)
        btnTopLeftIcon = v.findViewById(R.id.buttonTopLeftIcon)
        btnTopTextview = v.findViewById(R.id.buttonTopTextview)
        ivShowLess = v.findViewById(R.id.ivShowLess)
        btnBottom = v.findViewById(R.id.buttonBottom)

        // Starts hidden; only showAll makes it visible, and its own click hides it again.
        ivShowLess.visibility = View.GONE

        popUpTitle.text = ShareUtils.argMap["shareTitle"]
        btnBottom.text = ShareUtils.argMap["cancelText"]

        //DarkMode setting
        if (ShareUtils.argMap["isDarkMode"] == "Y") {
            // Dark colors apply only when "isDarkMode" is exactly "Y"; any other value, or a
            // missing key, takes the light colors in the else branch.
            dialogBackground.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(R.color.backgrounds_evevated_dark_1st)
            )
            popUpTitle.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_dark_l1)
                )
            )
            btnTopTextview.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_dark_l1)
                )
            )
            btnTopLeftIcon.setColorFilter(
                resources.getColor(R.color.label_dark_l1)
            )
            btnBottom.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_dark_l2)
                )
            )
            ivShowLess.setColorFilter(
                resources.getColor(R.color.label_dark_l1)
            )
        } else {
            dialogBackground.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(R.color.backgrounds_1st)
            )
            popUpTitle.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_l1)
                )
            )
            btnTopTextview.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_l1)
                )
            )
            btnTopLeftIcon.setColorFilter(
                resources.getColor(R.color.label_l1)
            )
            btnBottom.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_l2)
                )
            )
            ivShowLess.setColorFilter(
                resources.getColor(R.color.label_l1)
            )
        }

        // Same "Y" test: a repost already made gets the reposted label and the ic_repost_f icon,
        // otherwise the repost label and ic_repost_s.
        if (ShareUtils.argMap["isRepostedByMe"] == "Y") {
            btnTopTextview.text = ShareUtils.argMap["repostedTitle"]
            btnTopLeftIcon.setImageDrawable(
                resources.getDrawable(R.drawable.ic_repost_f)
            )
        } else {
            btnTopTextview.text = ShareUtils.argMap["repostTitle"]
            btnTopLeftIcon.setImageDrawable(
                resources.getDrawable(R.drawable.ic_repost_s)
            )
        }

        btnTop.visibility = View.GONE
        ivShowLess.setOnClickListener {
            // Restores the collapsed state that showAll replaced: a horizontal row again, with the
            // list fetched with true and cut to its first eight entries.
            rvShareList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            val resolveInfoList = ShareUtils.getSortedShareInfoList(requireContext(), true)

            // With 12 targets, subList(0, 8) keeps indices 0 to 7; with 5 targets the whole list
            // is shown unchanged.
            adapter.submitList(if (resolveInfoList.size > 8) {
                resolveInfoList.subList(0, 8)
            } else {
                resolveInfoList
            })
            ivShowLess.visibility = View.GONE
            popUpTitle.visibility = View.VISIBLE
        }

        btnBottom.setOnClickListener {
            dismiss()
        }

        // The listener sends clicks through this class's shareItemOnClick override, so the "more"
        // entry opens the grid instead of sharing. The show-less listener above only reads adapter
        // when clicked, which is after this line has run.
        adapter = ShareAdapter() { info -> shareItemOnClick(info) }
        rvShareList.isNestedScrollingEnabled = true
        rvShareList.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        rvShareList.adapter = adapter

        // Picks the first layout from the flag passed to show: the full grid, or the row limited
        // to eight entries just as in the show-less handler.
        if (mIsShowAll) {
            showAll()
        } else {
            val resolveInfoList = ShareUtils.getSortedShareInfoList(requireContext(), true)

            adapter.submitList(if (resolveInfoList.size > 8) {
                resolveInfoList.subList(0, 8)
            } else {
                resolveInfoList
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inflated with no parent because the view becomes the content of a separate Dialog rather
        // than part of this fragment's layout.
        val progressDialogView = LayoutInflater.from(context).inflate(R.layout.layout_progress_dialog, null)
        val dialog = Dialog(requireActivity())
        // Kept in the inherited progressDialog property as well as the local, which the observer
        // below uses.
        progressDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps cannot close this dialog; it is dismissed in the Complete and Error
        // branches and when the view is destroyed.
        dialog.setCancelable(false)
        dialog.setContentView(progressDialogView)

        // The lookups use safe calls, but the !! in the color branches below throw if any of these
        // ids is missing from layout_progress_dialog.
        val loaderBg = progressDialogView?.findViewById<ConstraintLayout>(R.id.loader_bg)
        val circularProgressIndicator = progressDialogView?.findViewById<CircularProgressIndicator>(R.id.loader)
        val progressMsg = progressDialogView?.findViewById<TextView>(R.id.loading_msg)
        val progressText = progressDialogView?.findViewById<TextView>(R.id.progress_text)

        //DarkMode setting
        if (ShareUtils.argMap["isDarkMode"] == "Y") {
            loaderBg!!.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(R.color.backgrounds_evevated_dark_1st)
            )
            circularProgressIndicator!!.setIndicatorColor(
                resources.getColor(R.color.primary_dark_p1)
            )
            progressMsg!!.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_dark_l1)
                )
            )
            progressText!!.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_dark_l2)
                )
            )
        } else {
            loaderBg!!.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(R.color.backgrounds_1st)
            )
            circularProgressIndicator!!.setIndicatorColor(
                resources.getColor(R.color.primary_p1)
            )
            progressMsg!!.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_l1)
                )
            )
            progressText!!.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(R.color.label_l2)
                )
            )
        }

        // Downloading shows the dialog with an indeterminate spinner, Progressing switches it to a
        // determinate value with a percentage, Complete and Error dismiss it, and Init only logs.
        downloadViewModel.getToolbarState().observe(this) {
            when(it) {
                is DownloadStatus.Complete -> {
                    Log.d(TAG, "Complete")
                    dialog.dismiss()
                }
                DownloadStatus.Downloading -> {
                    Log.d(TAG, "Downloading")
                    progressMsg!!.setText("Downloading")
                    circularProgressIndicator.isIndeterminate = true
                    dialog.show()
                }
                is DownloadStatus.Progressing -> {
                    Log.d(TAG, "Progressing " + it?.progress)
                    progressMsg!!.setText("Progressing...")
                    progressText!!.setText("${it.progress}%")
                    circularProgressIndicator.isIndeterminate = false
                    // The indicator takes the reported value and is then advanced by 5, so a
                    // report of 40 draws 45 while the text reads "40%".
                    circularProgressIndicator.progress = it.progress
                    circularProgressIndicator.incrementProgressBy(5)
                }
                is DownloadStatus.Error -> {
                    Log.d(TAG, "Error " + it?.errorMessage)
                    dialog.dismiss()
                }
                DownloadStatus.Init -> {
                    Log.d(TAG, "Init")
                }
            }
        }
    }

    override fun shareItemOnClick(info: ResolveInfo) {
        // The "more" entry is recognized only by its activityInfo.name; every other target goes to
        // the base class's share handling.
        if(info.activityInfo.name == "more") {
            showAll()
        } else {
            super.shareItemOnClick(info)
        }
    }

    private fun showAll() {
        // Expanded state: four columns, the list fetched with false and not capped, the title
        // hidden and the show-less icon shown so the user can collapse back.
        rvShareList.layoutManager = GridLayoutManager(getContext(), 4)
        adapter.submitList(ShareUtils.getSortedShareInfoList(requireContext(), false))
        ivShowLess.visibility = View.VISIBLE
        popUpTitle.visibility = View.GONE
    }
}
