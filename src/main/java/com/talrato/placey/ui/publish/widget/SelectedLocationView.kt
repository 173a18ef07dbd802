/*
 * A card showing one chosen location's place-type icon, name and address, plus a cancel button
 * whose visibility follows editable. Both setters look up children inflated in onFinishInflate, so
 * they must not be used before it runs.
 */
package com.talrato.placey.ui.publish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poi.Place

class SelectedLocationView : ConstraintLayout {

    var location: GeoInfo? = null
        set(value) {
            field = value
            if (value != null) {
                findViewById<ImageView>(R.id.poiTypeImageView).setImageResource(Place.getIcon(context, value.place.type))
                findViewById<TextView>(R.id.nameTextView).text = value.place.name
                findViewById<TextView>(R.id.addressTextView).text = value.place.address
                visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the card's space in the layout, and the
                // previous texts and icon are left as they were.
                visibility = View.INVISIBLE
            }
        }
    var editable: Boolean = true
        set (value) {
            field = value
            // GONE also makes the button's isShown false, which the picker's cancelSelection
            // checks before reporting a cancel.
            findViewById<ImageButton>(R.id.cancelButton).visibility = if (value) View.VISIBLE else View.GONE
        }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    constructor(context: Context, attrs: AttributeSet?, i: Int) : super(context, attrs, i)

    override fun onFinishInflate() {
        super.onFinishInflate()

        View.inflate(context, R.layout.publish_selected_location_view, this)
    }
}
