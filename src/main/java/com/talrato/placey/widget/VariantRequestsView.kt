/*
 * Inflates the varient_requests layout to build a row with a title, an optional icon on a circular
 * background, a count label and an alert dot. The constructor fills in the title and icon once,
 * and setCount, getCount and setHasNew update the count and dot later.
 */
package com.talrato.placey.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.talrato.placey.R

@SuppressLint("ViewConstructor")
class VariantRequestsView(
        context: Context,
        title: Int,
        icon : Int = 0,
        iconBg: Int = 0
) : FrameLayout(context) {
    init {
        FrameLayout.inflate(context, R.layout.varient_requests, this)
        findViewById<TextView>(R.id.titleTextView)!!.setText(title)
        // An icon of 0, which is the default, hides the whole icon frame, and iconBg is applied
        // only when icon is positive.
        if (icon > 0) {
            findViewById<ImageView>(R.id.iconImageView)!!.setImageResource(icon)
            findViewById<CircleImageView>(R.id.iconImageBgView)!!.setImageResource(iconBg)
            findViewById<FrameLayout>(R.id.iconImageLayout)!!.visibility = VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.iconImageLayout)!!.visibility = GONE
        }
        setHasNew(false)
    }

    fun getCount(): String {
        // Trimming removes the space that setCount appends, so a count stored as "3 " is read back
        // as "3".
        return findViewById<TextView>(R.id.countTextView)!!.text.toString().trim()
    }

    fun setCount(count: Int) {
        findViewById<TextView>(R.id.countTextView)!!.text = "$count "
        // When the count is zero or less, the label becomes INVISIBLE rather than GONE, so it
        // keeps its space.
        findViewById<TextView>(R.id.countTextView)!!.visibility = if (count > 0) VISIBLE else INVISIBLE
    }

    fun setHasNew(visible: Boolean) {
        findViewById<View>(R.id.alertView)!!.visibility = if (visible) VISIBLE else INVISIBLE
    }
}
