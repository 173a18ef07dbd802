/*
 * Stacks one or two ShadowLayout layers inside this FrameLayout and sends each non-null child that
 * is not a layer to the innermost layer, so content sits inside the shadows. Init reads the
 * attributes first, styles each layer from a preset string, nests the second layer in the first
 * when enabled, and then adds the outer layer to itself. While styling, updateMaxShadow keeps the
 * largest horizontal and vertical shadow extents. When withPadding is set these become this view's
 * padding, so the padding depends on the styling having run first.
 */
package com.talrato.placey.widget.shadow

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talrato.placey.R
import kotlin.math.ceil

class AppShadowLayout @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0,
                                                defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Outer layer, always created and the only child this view adds to itself in init.
     */
    private var firstShadow : ShadowLayout
    private var secondShadow : ShadowLayout? = null
    private var contentLayer : ShadowLayout
    private var useSecondShadow = true

    /**
     * Preset keys read from XML; missing attributes fall back to preset '0'.
     */
    private var firstShadowType = "0"
    private var secondShadowType = "0"
    private var withPadding = false

    /**
     * Largest shadow extents in pixels across the styled layers. They are filled only when
     * withPadding is true and become the left/right and top/bottom padding.
     */
    private var maxShadowX = 0
    private var maxShadowY = 0

    init {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AppShadowLayout, defStyleAttr, defStyleRes)

        useSecondShadow = typedArray.getBoolean(R.styleable.AppShadowLayout_asl_a_useSecondShadow, true)
        // withPadding must be read before applyShadowStyle runs, because each preset checks it
        // before recording its shadow size.
        withPadding = typedArray.getBoolean(R.styleable.AppShadowLayout_asl_c_withPadding, false)
        firstShadowType = typedArray.getString(R.styleable.AppShadowLayout_asl_b_firstShadowType) ?: "0"
        secondShadowType = typedArray.getString(R.styleable.AppShadowLayout_asl_d_secondShadowType) ?: "0"

        // 1. First layer shadow
        firstShadow = ShadowLayout(context,attrs,defStyleAttr, defStyleRes).apply {
            applyShadowStyle(this, firstShadowType)
        }

        // 2. Second layer shadow
        contentLayer = if (useSecondShadow) {
            secondShadow = ShadowLayout(context,attrs,defStyleAttr, defStyleRes).apply {
                applyShadowStyle(this, secondShadowType)
            }
            firstShadow.clipChildren = false
            firstShadow.addView(secondShadow)
            secondShadow!!
        } else {
            firstShadow
        }

        // add first layer to the parent
        addView(firstShadow)
        // The addView call above reaches the override, which recognizes the layer and hands it to
        // FrameLayout. Children declared in XML are added later and go into contentLayer. Turning
        // off child clipping lets the outer shadow draw beyond the layer's bounds.
        clipChildren = false

        // set padding for the double shadow view
        if (withPadding) {
            // Example: preset '0' at density 2 gives 48 px side padding and 72 px top and bottom
            // padding. Not clipping to padding lets the shadow draw into that padded area.
            clipToPadding = false
            setPadding(maxShadowX, maxShadowY, maxShadowX, maxShadowY)
        }

        typedArray.recycle()
    }

    /**
     * Each preset sets a blur radius, x and y shifts, downscale 1, black with a low alpha, withDpi
     * true and withCss false. Any other string matches no branch, leaving the layer as constructed
     * and adding nothing to the extents.
     */
    private fun applyShadowStyle(shadowLayout: ShadowLayout, type: String) {
        when (type) {
            "0" -> {
                // #000000, radius: 24dp, Y: 12dp, opacity-18%
                shadowLayout.apply {
                    radius = 24f
                    xShift = 0f
                    yShift = 12f
                    downscale = 1f
                    color = Color.argb(18, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
            "1" -> {
                // #000000, radius: 2dp, Y: 0dp, opacity-15%
                shadowLayout.apply {
                    radius = 2f
                    xShift = 0f
                    yShift = 0f
                    downscale = 1f
                    color = Color.argb(15, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
            "2" -> {
                // #000000, radius: 3dp, Y: 1dp, opacity-31%
                shadowLayout.apply {
                    radius = 3f
                    xShift = 0f
                    yShift = 1f
                    downscale = 1f
                    color = Color.argb(31, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
            "3" -> {
                // #000000, radius: 2dp, Y: 0dp, opacity-31%
                shadowLayout.apply {
                    radius = 2f
                    xShift = 0f
                    yShift = 0f
                    downscale = 1f
                    color = Color.argb(31, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
            "4" -> {
                // #000000, radius: 12dp, Y: 0dp, opacity-18%
                shadowLayout.apply {
                    radius = 12f
                    xShift = 0f
                    yShift = 0f
                    downscale = 1f
                    color = Color.argb(18, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
            "5" -> {
                // #000000, radius: 4dp, Y: 0dp, opacity-10%
                shadowLayout.apply {
                    radius = 4f
                    xShift = 0f
                    yShift = 0f
                    downscale = 1f
                    color = Color.argb(10, 0, 0, 0)
                    withForeground = true
                    withColor = false
                    withCss = false
                    withDpi = true
                }.also {
                    if (withPadding) updateMaxShadow(it)
                }
            }
        }
    }

    /**
     * Compares hash codes with those of the layer views, so the addView overrides can tell layers
     * apart from content.
     */
    private fun isShadowView(view: View) :Boolean {
        val viewHash = view.hashCode()
        val firstShadowHash = firstShadow.hashCode()
        val secondShadowHash = secondShadow?.hashCode() ?: -9999
        return (viewHash == firstShadowHash || viewHash == secondShadowHash)
    }

    /**
     * Extent is ceil((radius + shift) * density * downscale * ratio). Density is
     * ShadowLayout.density when withDpi is set, otherwise 1, and the ratio is 1 unless withCss is
     * set. Example: preset '0' at density 2 gives X = ceil(24 * 2) = 48 and Y = ceil((24 + 12) *
     * 2) = 72. A second layer with preset '1' gives 4 and 4, so the maxima stay 48 and 72.
     */
    private fun updateMaxShadow(shadowLayout: ShadowLayout) {
        val density = if (shadowLayout.withDpi) {
            ShadowLayout.density // get Dpi
        } else {
            // Ignore dpi
            1f
        }

        val sizeRatio = if (shadowLayout.withCss) {
            1.6666666f
        } else {
            1f
        }

        val maxShadow = ceil((shadowLayout.radius + shadowLayout.xShift) * density * shadowLayout.downscale * sizeRatio).toInt()
        val maxShadowY = ceil((shadowLayout.radius + shadowLayout.yShift) * density * shadowLayout.downscale * sizeRatio).toInt()

        if (maxShadow > this.maxShadowX) {
            this.maxShadowX = maxShadow
        }
        if (maxShadowY > this.maxShadowY) {
            this.maxShadowY = maxShadowY
        }
    }

    /**
     * A null child or a layer goes to FrameLayout itself. Everything else goes into contentLayer,
     * which is the second layer when it exists and the first otherwise.
     */
    override fun addView(child: View?) {
        if (child == null || isShadowView(child)) {
            //原addView
            super.addView(child)
        } else {
            //添加内容view
            contentLayer.addView(child)
        }
    }

    /**
     * Calls refresh on the outer layer and, if present, the inner one.
     */
    fun refresh() {
        firstShadow.refresh()
        secondShadow?.refresh()
    }

    fun getFirstShadow() = firstShadow

    /**
     * Null when the second shadow is turned off.
     */
    fun getSecondShadow() = secondShadow

    /**
     * Same routing as the single-argument version; the index counts contentLayer's children, not
     * this view's.
     */
    override fun addView(child: View?, index: Int) {
        if (child == null || isShadowView(child)) {
            //原addView
            super.addView(child, index)
        } else {
            //添加内容view
            contentLayer.addView(child, index)
        }
    }

    /**
     * Same routing; the layout params go to whichever parent receives the child.
     */
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (child == null || isShadowView(child)) {
            //原addView
            super.addView(child, params)
        } else {
            //添加内容view
            contentLayer.addView(child, params)
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child == null || isShadowView(child)) {
            //原addView
            super.addView(child, index, params)
        } else {
            //添加内容view
            contentLayer.addView(child, index, params)
        }
    }

    override fun addView(child: View?, width: Int, height: Int) {
        if (child == null || isShadowView(child)) {
            //原addView
            super.addView(child, width, height)
        } else {
            //添加内容view
            contentLayer.addView(child, width, height)
        }
    }
}
