/*
 * Shows a modal card that lists GeoInfo locations under a title string saying the location may
 * already exist, followed by "still submit" and "cancel" options. The whole view tree is built in
 * code during construction, so every lateinit view field is assigned before setLocations or
 * setStillSubmitListener can run. Callers fill the list with setLocations and attach the submit or
 * cancel outcome with setStillSubmitListener. Each of the three choices reports through its
 * callback and then dismisses the dialog.
 */
package com.talrato.placey.ui.poieditor.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poi.Place
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.easyview.FreeLayout
import com.talrato.placey.widget.rounded.RoundedLinearLayout
import java.util.ArrayList

/**
 * The translucent no-title theme lets the root's #aa000000 background dim whatever is behind the
 * dialog, with only the card opaque.
 */
class SimilarLocationDialog(context: Context): Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    private lateinit var rootLayout: FreeLayout
    private lateinit var cardLayout: RoundedLinearLayout
    private lateinit var titleText: TextView
    private lateinit var listLayout: LinearLayout
    private lateinit var stillSubmitText: TextView
    private lateinit var cancelText: TextView

    init { setupViews(context) }

    /**
     * Views are added to the vertical card in order: title, list, still submit, cancel. That call
     * order is the top-to-bottom order on screen, so moving a block moves its view.
     */
    private fun setupViews(context: Context) {
        val root = FreeLayout(context).apply {
            setFreeLayoutFF()
            setBackgroundColor(Color.parseColor("#aa000000"))
        }
        rootLayout = root

        // card
        RoundedLinearLayout(context).also {
            // `also` runs before `apply`, so cardLayout is already assigned when the apply block
            // below uses it for padding and the fixed width.
            root.addFreeViewWithRules(it, WRAP_CONTENT, WRAP_CONTENT, intArrayOf(RelativeLayout.CENTER_IN_PARENT))
            cardLayout = it
        }.apply {
            setBackgroundColor(Color.parseColor("#ffffffff"))
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            applyRoundedCorners(this, DisplayUtils.dpToPx(20))

            root.setPaddingInDp(cardLayout, 16f, 24f, 16f, 16f)
            // The card has a fixed 312 dp width and a WRAP_CONTENT height, so it grows with the
            // number of location rows.
            root.setWidthInDp(cardLayout, 312f)
        }

        // title
        TextView(context).also {
            root.addFreeViewTo(cardLayout, it, WRAP_CONTENT, WRAP_CONTENT)
            titleText = it
        }.apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = 14f
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(Color.BLACK)
            text = context.getString(R.string.oops_it_seems_like_this_location_already_exists)
        }

        // location list
        LinearLayout(context).also {
            root.addFreeViewTo(cardLayout, it, WRAP_CONTENT, WRAP_CONTENT)
            listLayout = it
        }.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The 16 dp top margin separates the rows from the title. The list stays empty until
            // setLocations adds rows.
            root.setMarginInDp(listLayout, 0f, 16f, 0f, 0f)
        }

        // still submit & cancel
        TextView(context).also {
            // Neither this text nor the cancel text gets a click listener here, so tapping them
            // does nothing until setStillSubmitListener is called.
            root.addFreeViewTo(cardLayout, it, WRAP_CONTENT, WRAP_CONTENT)
            stillSubmitText = it
        }.apply {
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(Color.parseColor("#66000000"))
            text = context.getString(R.string.still_submit)
            root.setMarginInDp(this, 0f, 16f, 0f, 0f)
        }
        TextView(context).also {
            root.addFreeViewTo(cardLayout, it, WRAP_CONTENT, WRAP_CONTENT)
            cancelText = it
        }.apply {
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(Color.parseColor("#66000000"))
            text = context.getString(R.string.cancel)
            root.setMarginInDp(this, 0f, 16f, 0f, 0f)
        }

        this.setContentView(rootLayout)
    }

    /**
     * Appends one LocationItem per entry, in list order. Rows from earlier calls are not removed,
     * so a second call shows both sets. An empty list leaves only the title and the two options.
     */
    fun setLocations(geoInfos: ArrayList<GeoInfo>, locationClick: (GeoInfo) -> Unit) {
        for (i in geoInfos.indices) {
            val locationItem = LocationItem(context)
            rootLayout.addFreeViewTo(listLayout, locationItem, WRAP_CONTENT, WRAP_CONTENT)
            locationItem.setGeoInfo(geoInfos[i])

            // The lambda captures the index i and reads geoInfos[i] when the row is tapped. The
            // callback runs before the dismiss.
            locationItem.setOnClickListener {
                locationClick.invoke(geoInfos[i])
                this.dismiss()
            }
        }
    }

    /**
     * Passes true for still submit and false for cancel, then dismisses. Calling this again
     * replaces both listeners.
     */
    fun setStillSubmitListener(stillSubmit: (Boolean) -> Unit) {
        stillSubmitText.setOnClickListener {
            stillSubmit.invoke(true)
            this.dismiss()
        }

        cancelText.setOnClickListener {
            stillSubmit.invoke(false)
            this.dismiss()
        }
    }

    // location item view
    class LocationItem(context: Context): FreeLayout(context) {
        lateinit var iconImage: ImageView
        lateinit var nameText: TextView
        lateinit var addressText: TextView

        /**
         * Builds a row with a 66 dp minimum height. Its inner block is vertically centred and
         * holds the 24 dp icon at the start, name and address beside it, and a 20 dp arrow aligned
         * to the parent end.
         */
        init {
            FreeLayout(context).also { this.addFreeView(it, MATCH_PARENT, WRAP_CONTENT) }.apply {
                minimumHeight = DisplayUtils.dpToPx(66)

                FreeLayout(context).also {
                    this.addFreeViewWithRules(it, MATCH_PARENT, WRAP_CONTENT, intArrayOf(RelativeLayout.CENTER_VERTICAL))
                }.apply {

                    ImageView(context).also { this.addFreeView(it, WRAP_CONTENT, WRAP_CONTENT) }.apply {
                        iconImage = this
                        this@LocationItem.setWidthInDp(iconImage, 24f)
                        this@LocationItem.setHeightInDp(iconImage, 24f)
                    }

                    TextView(context).also {
                        // The name is positioned END_OF the icon, so iconImage must already be
                        // assigned by the block above.
                        this.addFreeViewRelativeTo(it, WRAP_CONTENT, WRAP_CONTENT, iconImage, intArrayOf(RelativeLayout.END_OF))
                    }.apply {
                        nameText = this
                        typeface = Typeface.DEFAULT_BOLD
                        textSize = 14f
                        setTextColor(Color.BLACK)
                        this.setSingleLine()
                        this.ellipsize = TextUtils.TruncateAt.END
                        this@LocationItem.setPaddingInDp(nameText, 0f, 0f, 30f, 0f)
                        this@LocationItem.setMarginInDp(nameText, 8f, 2f, 0f, 0f)
                    }

                    TextView(context).also {
                        // The address is placed relative to both iconImage and nameText, so it
                        // must be created after both of those views.
                        this.addFreeViewRelativeToBoth(it, WRAP_CONTENT, WRAP_CONTENT,
                                iconImage, intArrayOf(RelativeLayout.END_OF), nameText, intArrayOf(RelativeLayout.BELOW))
                    }.apply {
                        addressText = this
                        textSize = 12f
                        setTextColor(Color.parseColor("#ff9b9b9b"))
                        this@LocationItem.setPaddingInDp(addressText, 0f, 0f, 30f, 0f)
                        this@LocationItem.setMarginInDp(addressText, 8f, 4f, 0f, 0f)
                    }

                    ImageView(context).also {
                        this.addFreeViewWithRules(it, WRAP_CONTENT, WRAP_CONTENT, intArrayOf(RelativeLayout.ALIGN_PARENT_END))
                    }.apply {
                        setImageResource(R.drawable.arrow_location_post)
                        this@LocationItem.setWidthInDp(this, 20f)
                        this@LocationItem.setHeightInDp(this, 20f)
                        this@LocationItem.setMarginInDp(this, 0f, 2f, 0f, 0f)
                    }
                }
            }
        }

        fun setGeoInfo(geoInfo: GeoInfo) {
            // The icon resource comes from the place type via Place.getIcon. The name comes from
            // the GeoInfo itself and the address from its place.
            iconImage.setImageResource(Place.getIcon(context, geoInfo.place.type))
            nameText.text = geoInfo.name
            addressText.text = geoInfo.place.address
        }
    }
}
