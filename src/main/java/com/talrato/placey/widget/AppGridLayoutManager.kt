package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager

open class AppGridLayoutManager : GridLayoutManager {
    constructor(context: Context, spanCount: Int) : super(context, spanCount)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * supportsPredictiveItemAnimations always reports false here; the class stays open so a subclass can override it again.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
