/*
 * Fills the whole view with a black linear gradient whose alpha fades to zero, taking the fade
 * curve from mGridientType and the direction from mOrientation, both read once from XML
 * attributes. Each onDraw builds a new shader from the measured size, so the two public fields can
 * be changed from code, but a change shows only on the next draw, which setting them does not
 * request.
 */
package com.talrato.placey.widget.gradient

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.talrato.app.log.Logger
import com.talrato.placey.R

class GradientView : View {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        attrs?.apply {
            val a = context.obtainStyledAttributes(attrs, R.styleable.GridientView)
            // An absent type or orientation attribute gives -1, while
            // the constructors without attrs leave both at 0.
            mGridientType = a.getInt(R.styleable.GridientView_gv_a_type, -1)
            mOrientation = a.getInt(R.styleable.GridientView_gv_b_orientation, -1)
            a.recycle()
        }
    }

    /**
     * Type 0 picks the 12-stop curve that starts fully opaque; any other value, including the -1
     * of a missing attribute, picks the 8-stop curve that starts at alpha 0x26.
     */
    var mGridientType = 0
    /**
     * 0 runs top to bottom, 1 bottom to top, 2 right to left and 3 left to right; any other value
     * puts both start and end at (0, 0).
     */
    var mOrientation = 0


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 繪製漸層
        val paint = Paint()
        Logger.debug("TAG", "mGridientType: $mGridientType mOrientation: $mOrientation")
        // LinearGradient needs colour and position arrays of equal length, so both come from the
        // same type: 12 entries for type 0, 8 for any other. Example: orientation 1 on a
        // 100-pixel-high view gives a start of (0, 100) and an end of (0, 0).
        paint.shader = LinearGradient(
            if (mOrientation == 2) measuredWidth.toFloat() else 0f,
            if (mOrientation == 1) measuredHeight.toFloat() else 0f,
            if (mOrientation == 3) measuredWidth.toFloat() else 0f,
            if (mOrientation == 0) measuredHeight.toFloat() else 0f,
            buildColors(mGridientType),
            buildPositions(mGridientType), Shader.TileMode.CLAMP
        )

        canvas?.drawRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), paint)
    }

    /**
     * Each entry is the black resource with its alpha byte replaced; for type 0 the alpha falls
     * from 0xff to 0x00 over 12 stops, and otherwise from 0x26 to 0x00 over 8.
     */
    private fun buildColors(type: Int): IntArray {
        if (type == 0) {
            val t = ContextCompat.getColor(context, R.color.black)
            return intArrayOf(
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xff),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xfc),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xe5),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xd1),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xbd),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0xa6),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x73),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x42),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x1a),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x0d),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x03),
                withAlpha(ContextCompat.getColor(context, R.color.black), 0x00)
            )

        }
        return intArrayOf(
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x26),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x26),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x21),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x1c),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x14),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x0d),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x03),
            withAlpha(ContextCompat.getColor(context, R.color.black), 0x00)
        )
    }

    /**
     * Must stay in step with buildColors: the test here is type != 0, but it makes the same split,
     * and each array runs from 0 to 1 with as many entries as its colour list. Example: for type 0
     * the colour at 0.344 of the length is black at alpha 0xd1.
     */
    private fun buildPositions(type: Int): FloatArray {
        if (type != 0) {
            return floatArrayOf(0f, 0.080f, 0.282f, 0.393f, 0.554f, 0.677f, 0.877f, 1.0f)
        }
        return floatArrayOf(0f, 0.111f, 0.267f, 0.344f, 0.415f, 0.482f, 0.605f, 0.719f, 0.829f, 0.884f, 0.941f,1.0f)
    }

    /**
     * Keeps the RGB of c and replaces only its alpha byte, so alpha is expected in 0..255.
     */
    fun withAlpha(c: Int, alpha: Int): Int {
        return ColorUtils.setAlphaComponent(c, alpha)
    }
}
