/*
 * A location picker for the publish screen. It shows a horizontal list of suggested locations that
 * ends with a search item, and swaps that list for a selected-location card once a location is
 * set. Taps on a suggestion, on the search item or on the card's cancel button all go through
 * notifyLocationSelected, which forwards them to onLocationSelectListener only while editable. A
 * tap does not set location by itself, so the listener's owner must assign it. location, editable
 * and setItems use child views and the adapter created in onFinishInflate, so that must have run
 * first.
 */
package com.talrato.placey.ui.publish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poi.Place
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppRecyclerView

class PublishLocationPicker : FrameLayout {

    private lateinit var mAdapter: LocationAdapter

    /**
     * The value lives only in the SelectedLocationView. A non-null value hides the suggestion
     * list, the title and the arrow, and null shows them again.
     */
    var location: GeoInfo?
        get() = findViewById<SelectedLocationView>(R.id.selectedLocationView).location
        set(value) {
            findViewById<SelectedLocationView>(R.id.selectedLocationView).location = value
            findViewById<RecyclerView>(R.id.recyclerView).visibility = if (value != null) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.locationTitleTextView).visibility = if (value != null) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.locationArrowIcon).visibility = if (value == null) View.VISIBLE else View.GONE
        }
    /**
     * Kept here for notifyLocationSelected and also pushed to the card, which uses it to show or
     * hide its cancel button.
     */
    var editable: Boolean = true
        set (value) {
            field = value
            findViewById<SelectedLocationView>(R.id.selectedLocationView).editable = value
        }

    /**
     * Receives the tapped suggestion, the shared placeholder when the search item is tapped, or
     * null on cancel.
     */
    var onLocationSelectListener: ((GeoInfo?) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    constructor(context: Context, attrs: AttributeSet?, i: Int) : super(context, attrs, i)

    override fun onFinishInflate() {
        super.onFinishInflate()

        View.inflate(context, R.layout.publish_location_picker, this)

        findViewById<TextView>(R.id.locationTitleTextView).text = "${context.getString(R.string.location)}*"
        // Goes through the location setter so the picker starts with the list showing and the card
        // hidden.
        location = null

        // Starts with just the search placeholder, so the list is never empty before setItems.
        mAdapter = LocationAdapter(this, listOf(LocationAdapter.getPlaceholder()))
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(AppRecyclerView.SpacingItemDecoration(DisplayUtils.dpToPx(8)))
            adapter = mAdapter
        }

        findViewById<SelectedLocationView>(R.id.selectedLocationView).findViewById<ImageButton>(R.id.cancelButton).setOnClickListener { cancelSelection() }
    }

    /**
     * The work is posted, so the new list appears on a later loop pass. The list is replaced
     * wholesale and the placeholder re-appended so it stays last, e.g. two items give three rows
     * with search at index 2.
     */
    fun setItems(items: List<GeoInfo>) {
        post {
            mAdapter.clearItems()
            mAdapter.appendItems(items)
            mAdapter.appendItem(LocationAdapter.getPlaceholder())
        }
    }

    fun cancelSelection() {
        // isShown is false when the card is INVISIBLE (no location) or the button is GONE (not
        // editable), so cancel is reported only while an editable selection is displayed.
        if (findViewById<SelectedLocationView>(R.id.selectedLocationView).findViewById<ImageButton>(R.id.cancelButton).isShown) {
            notifyLocationSelected(null)
        }
    }

    fun notifyLocationSelected(geoInfo: GeoInfo?) {
        if (editable) {
            onLocationSelectListener?.invoke(geoInfo)
        }
    }

    class LocationHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        val textView = itemView.findViewById<TextView>(R.id.locationTextView)
        val imageView = itemView.findViewById<ImageView>(R.id.poiTypeImageView)
    }

    class LocationAdapter(picker: PublishLocationPicker, objects: List<GeoInfo>) : AppRecyclerView.ObjectListAdapter<GeoInfo, LocationHolder>(picker.context, objects) {

        companion object {
            // the trailing "search" item
            private val placeholderItem = GeoInfo()
            /**
             * onBindViewHolder compares each row against this one shared instance to decide
             * whether to draw it as the search row.
             */
            fun getPlaceholder() = placeholderItem
        }

        /**
         * One listener is shared by all holders. It passes getItem(i) unchanged, including the
         * placeholder.
         */
        private val itemClickListener = AppRecyclerView.OnItemClickListener { _, i ->
            picker.notifyLocationSelected(getItem(i))
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): LocationHolder = LocationHolder(inflateView(parent, R.layout.publish_suggest_location_view)).apply {
            setOnItemClickListener(itemClickListener)
        }

        /**
         * The placeholder gets the search icon and text, and every other row gets its place-type
         * icon and name.
         */
        override fun onBindViewHolder(holder: LocationHolder, i: Int) {
            val item = getItem(i)
            if (item == getPlaceholder()) {
                holder.imageView.setImageResource(R.drawable.search_icon_navi)
                holder.textView.text = getString(R.string.search)
            } else {
                holder.imageView.setImageResource(Place.getIcon(context, item.place.type))
                holder.textView.text = item.name
            }
        }
    }
}
