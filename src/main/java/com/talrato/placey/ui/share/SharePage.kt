/*
 * A base fragment for a share screen that shows a grid with a full-width container row, a
 * full-width info row and one cell per installed share target. Subclasses supply the content view,
 * the info text, the share text and a ShareContentProvider. The first click on a target captures
 * the container row into a temp JPEG, ShareUtils prepares the image, and shareTo then hands the
 * item to ShareUtils.share. Later clicks reuse that file. The grid's column count follows the
 * orientation and is reapplied each time the fragment becomes visible.
 */
package com.talrato.placey.ui.share

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.util.applySpans
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import kotlinx.android.synthetic.main.share_item.view.*
import kotlinx.android.synthetic.main.share_page.*
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

abstract class SharePage : LayerFragment(R.layout.share_page, false) {
    /**
     * Assigned when image preparation starts and cleared only if saving fails while it still
     * points to that file; while non-null, clicks share straight away without capturing again.
     */
    internal var shareImageFile: File ?= null
    private var shareBitmap: Bitmap ?= null
    /**
     * Must be assigned before a target is shared, because shareTo reads it and reading an unset
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var shareContentProvider: ShareContentProvider

    /**
     * Passed to ShareUtils.prepareShareImage along with the captured file.
     */
    abstract fun getShareText() : String
    /**
     * Called each time the type 1 row is bound, with that row's TextView.
     */
    protected abstract fun onBindInfoView(infoTextView: TextView)

    /**
     * Receives the RelativeLayout wrapper built in onCreateViewHolder, not the view returned by
     * createContainerView.
     */
    protected open fun onBindContainerView(view: View) = Unit

    /**
     * Runs right after ShareUtils.share, inside the same runWhenResumed block.
     */
    protected open fun onShared(shareItem: ShareItem) = Unit

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // No layout manager yet on the first call, from LayerFragment.onViewCreated before ours sets it up.
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = spanCount
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: position 0 must be the container row because onShareItemClick captures
        // the holder at adapter position 0; position 1 is the info row; targets follow.
        val shareItems = ArrayList<ShareItem>()
        shareItems.add(
            ShareItem(
                0,
                0,
                "",
                ""
            )
        )
        shareItems.add(ShareItem(1, 0, "", ""))
        shareItems.addAll(loadShareTargets())

        val layoutManager = GridLayoutManager(recyclerView.context, spanCount)
        // The lookup reads view types through the adapter, which is only set below; until then
        // getSpanSize gets a null adapter and returns the full width.
        layoutManager.spanSizeLookup = SpanSizeLookup(layoutManager, this, shareItems)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = ShareAdapter(this, shareItems)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, which switches ChatManager's display off; on resume ChatManager
        // decides again.
        ChatManager.getInstance().refreshVisibility()
    }

    override fun onPause() {
        super.onPause()
        ChatManager.getInstance().setCanShow(false)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle(R.string.share)
    }

    /**
     * type is 0 for the container, 1 for the info row and 2 for a share target; iconResId and
     * title are only shown for type 2.
     */
    class ShareItem(
        val type: Int,
        val iconResId: Int,
        val title: String,
        val pkgName: String
    )

    /**
     * The three arrays are matched by index over the names array. An empty package name skips the
     * install check, so that entry is always kept. An uninstalled package makes getPackageInfo
     * throw, and the entry is dropped. Example: names [A, B] with packages ["", "x"] and x not
     * installed gives only A.
     */
    protected open fun loadShareTargets(): List<ShareItem> {
        val resources = resources
        val appNames = resources.getStringArray(R.array.share_to_names)
        val appPkgs = resources.getStringArray(R.array.share_to_app_pkg)
        val appIcons = resources.obtainTypedArray(R.array.share_to_icons)

        return appNames.mapIndexed { i, appName ->
            try {
                val pkgName = appPkgs[i]
                if (!TextUtils.isEmpty(pkgName)) {
                    activity!!.packageManager.getPackageInfo(appPkgs[i], PackageManager.GET_META_DATA)
                }
                ShareItem(
                    2,
                    appIcons.getResourceId(i, -1),
                    appName,
                    appPkgs[i]
                )
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.w(TAG, "app " + appPkgs[i] + " not found.")
                null
            }
        }.filterNotNull().toList().also { appIcons.recycle() }
    }

    /**
     * Portrait gives 4 columns, any other orientation gives 8, so one target row holds 4 or 8
     * icons.
     */
    private val spanCount: Int
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 4 else 8

    private class SpanSizeLookup(
        private val manager: GridLayoutManager,
        private val page: SharePage,
        list: ArrayList<ShareItem>
    ) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // share targets take one cell; the header rows span the whole width
            val adapter = page.recyclerView.adapter
            // A null adapter or any type other than 2 gives the full span, so both header rows
            // fill a whole line.
            val viewType = adapter?.getItemViewType(position)
            return if (viewType != null && viewType == 2) {
                1
            } else {
                manager.spanCount
            }
        }
    }

    class ShareAdapter(fragment: Fragment, objects : List<ShareItem>) :
        AppRecyclerView.ObjectListAdapter<ShareItem, AppRecyclerView.ItemViewHolder>(fragment, objects) {

        /**
         * Holder classes were picked by view type in onCreateViewHolder, so this dispatch mirrors
         * the types 0, 1 and 2.
         */
        override fun onBindViewHolder(viewHolder: AppRecyclerView.ItemViewHolder, position: Int) {
            if (viewHolder is ContainerViewHolder) {
                val page = getFragment() as SharePage
                page.onBindContainerView(viewHolder.itemView)

            } else if (viewHolder is InfoViewHolder) {
                val page = getFragment() as SharePage
                page.onBindInfoView(viewHolder.textView)

            } else if (viewHolder is ItemViewHolder) {
                val item = getItem(position)
                viewHolder.imageView.setImageResource(item.iconResId)
                viewHolder.textView.text = item.title
            }
        }

        override fun getItemViewType(position: Int): Int {
            return getItem(position).type
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            // Type 0 wraps the subclass view in a new RelativeLayout; only the else branch, used
            // for targets, attaches the click listener.
            return when (viewType) {
                0 -> {
                    val context = getContext()
                    val parentView = RelativeLayout(context)
                    val container = (getFragment() as SharePage).createContainerView(parentView)
                    parentView.addView(container)
                    ContainerViewHolder(parentView)
                }

                1 -> {
                    val view = inflateView(viewGroup, R.layout.share_info_view)
                    InfoViewHolder(view)
                }

                else -> {
                    val view = inflateView(viewGroup, R.layout.share_item)
                    val holder = ItemViewHolder(view)
                    holder.setOnItemClickListener(clickListener)
                    return holder
                }
            }
        }

        /**
         * Only target holders get this listener, so onShareItemClick only ever receives type 2
         * items.
         */
        private val clickListener = object : AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val page = getFragment() as SharePage
                page.onShareItemClick(getItem(position))
            }
        }
    }

    protected open fun onShareItemClick(shareItem: ShareItem) {
        // The image is prepared once per page unless saving fails. Later clicks reuse the same file without
        // capturing the view again. The file is set before preparation finishes, so a click during
        // that time also lands here.
        if (shareImageFile != null) {
            shareTo(shareItem)
            return
        }

        val file = FileSystem.createTempFile("jpg")
        shareImageFile = file
        LoadingIndicator.show(context)

        // The capture happens only if the container row is laid out; if it has been recycled
        // off-screen the lookup returns null and preparation still runs on the file.
        val holder = recyclerView.findViewHolderForAdapterPosition(0)
        if (holder is ContainerViewHolder) {
            val view = holder.itemView
            ShareUtils.captureView(file, view)
        }

        // On failure the field is cleared only if it still holds this file, so the next click
        // retries. On success the share runs only while the fragment is still added.
        ShareUtils.prepareShareImage(context!!, file, getShareText()) { saved ->
            LoadingIndicator.dismiss(saved)
            if (!saved && shareImageFile === file) {
                shareImageFile = null
            }
            if (saved && isAdded) {
                shareTo(shareItem)
            }
        }
    }

    protected fun shareTo(shareItem: ShareItem) {
        runWhenResumed {
            ShareUtils.share(this@SharePage, shareContentProvider, shareItem)
            onShared(shareItem)
        }
    }

    /**
     * Activity results go to the social network service after the default handling, so share flows
     * started from this page receive their results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ServiceRegistry.getInstance(context).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Holds the RelativeLayout wrapper; onShareItemClick captures its itemView.
     */
    class ContainerViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {}

    class ItemViewHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
        val imageView : ImageView = itemView.imageView

        val textView : TextView = itemView.textView
    }

    class InfoViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        val textView: TextView = itemView.findViewById(R.id.textView)
    }

    /**
     * The returned view is added to the wrapper by the adapter, so it must not already have a
     * parent, or addView throws IllegalStateException.
     */
    protected open fun createContainerView(container: ViewGroup) : View {
        val inflater = LayoutInflater.from(requireContext())
        return createContentView(inflater, container)
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup) : View

    /**
     * The lambda builds a new black-and-bold span pair each time it runs; the token matching is
     * left to applySpans.
     */
    fun highlightText(text : String, tokens: List<String>): CharSequence {
        return applySpans(text, { listOf(ForegroundColorSpan(Color.BLACK), StyleSpan(Typeface.BOLD)) }, tokens)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        shareBitmap?.recycle()
    }

    /**
     * The shared link is base URL + path + "/" + the URL-encoded id; for example, base "B", path
     * "p" and id "a b" give "Bp/a+b".
     */
    interface ShareContentProvider {
        /**
         * Picks the production or the stage share URL resource from the AppConfig production flag.
         */
        fun getBaseUrl(context: Context): String =
            context.getString(if (AppConfig.getInstance(context).isProduction()) R.string.url_share_talrato else R.string.url_share_talrato_stage)

        fun getPath(): String

        /**
         * UTF-8 is always supported on the JVM, so the catch, which falls back to the raw id, is
         * not expected to run.
         */
        fun getPathSegment(): String = try {
            URLEncoder.encode(getId(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            getId()
        }

        fun getShareName(context: Context): String =
            String.format("%s%s/%s", getBaseUrl(context), getPath(), getPathSegment())

        fun getShareTitle(): String
        fun getImageUrl(): String
        fun getDescription(): String

        fun getId() : String
    }

    companion object {
        /**
         * Log tag for the warning written when a share target's package is not installed.
         */
        private val TAG = SharePage::class.java.simpleName
    }
}
