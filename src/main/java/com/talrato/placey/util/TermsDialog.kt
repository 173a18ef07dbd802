/*
 * Builds and shows a terms notice. show() makes the linked text with LinkTextBuilder, then walks
 * the raw title a second time to add the styles. It puts the result in a clickable TextView inside
 * a ConfirmDialog. Set everything before show(), which reads the providers once.
 */
package com.talrato.placey.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.widget.TextView
import com.google.common.base.Supplier
import com.talrato.placey.widget.dialog.ConfirmDialog

/**
 * A notice about terms: the title text's {braced} parts link to the given URLs (string resources,
 * in order) and take the given styles; one OK button closes it.
 */
class TermsDialog private constructor(private val context: Context) {

    private var titleRes = 0
    private var linkProvider: () -> List<Int> = { emptyList() }
    private var boldProvider: () -> List<CharacterStyle> = { emptyList() }

    fun setTitle(resId: Int) { titleRes = resId }

    fun setLinkProvider(provider: () -> List<Int>) { linkProvider = provider }

    fun setBoldProvider(provider: () -> List<CharacterStyle>) { boldProvider = provider }

    fun show(): ConfirmDialog {
        val raw = context.getString(titleRes)
        // Resource ids become URL strings here, since LinkTextBuilder takes strings.
        val text = LinkTextBuilder.create(context)
            .setUrls(Supplier { linkProvider().map { context.getString(it) } })
            .setText(raw)
            .build()
        // the styles go on the braced parts, in order
        val styled = SpannableStringBuilder(text)
        val styles = boldProvider()
        var index = 0
        var pos = 0
        var removed = 0
        while (true) {
            val open = raw.indexOf('{', pos)
            val close = if (open >= 0) raw.indexOf('}', open) else -1
            if (open < 0 || close < 0) break
            // Maps raw positions to built ones, since each earlier braced part lost two chars.
            // E.g. in "a{b}c{d}" the second part, raw 5..7, gives 3..4, the "d" of "abcd". This
            // holds only while this loop stops as LinkTextBuilder's does.
            val start = open - removed
            val end = close - removed - 1
            styles.getOrNull(index++)?.let { styled.setSpan(CharacterStyle.wrap(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            removed += 2
            pos = close + 1
        }
        val message = TextView(context).apply {
            this.text = styled
            // Without LinkMovementMethod the links are drawn but taps don't open them.
            movementMethod = LinkMovementMethod.getInstance()
        }
        return ConfirmDialog.ConfirmDialogBuilder(context)
            .setContentView(message)
            .setPositiveButton(android.R.string.ok)
            .show()
    }

    object factory {
        @JvmStatic
        fun newDialog(context: Context): TermsDialog = TermsDialog(context)
    }
}
