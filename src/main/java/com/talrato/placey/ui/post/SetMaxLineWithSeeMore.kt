package com.talrato.placey.ui.post

import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.TextLayoutMeasurer
import com.talrato.placey.widget.RichTextHelper
import com.talrato.placey.widget.RichTextView

/**
 * Truncates originalText to at most maxLine lines, ending in a tappable see-more tag. If the text
 * fits, or maxLine is 0 or less, it appends a translation toggle instead. Returns without posting
 * any span when no cut point is found.
 */
internal fun PostPage<*>.setMaxLineWithSeeMore(
    targetTextView: RichTextView,
    originalText: String,
    maxLine: Int
) {
    // Validate TextView width
    val availableWidth = targetTextView.width - targetTextView.compoundPaddingLeft - targetTextView.compoundPaddingRight
    // A negative value means the horizontal padding is larger than the view width.
    if (availableWidth < 0) return

    // Measure total lines for the original text
    var totalLines = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, originalText)
    
    // Variables to hold the final state
    var finalText: String = ""
    var seeMoreIndex: Int = 0
    var finalSpan: RichTextHelper.SpanStyle? = null

    // Scenario 1: Text is too long and exceeds the maxLine limit
    if (maxLine > 0 && totalLines > maxLine) {
        // Find where the text is cut at maxLine lines
        val lineEnd = TextLayoutMeasurer.findLineEnd(targetTextView, targetTextView.width, originalText, maxLine)
        // A lineEnd of 0 or less means no cut point was found, so the text is shown as is and no
        // span is posted.
        if (lineEnd <= 0 || context == null) {
            targetTextView.setRichText(originalText)
            return
        }

        val seeMoreText = context!!.getString(R.string.see_more)
        // Two spaces separate the kept text from the tag.
        var modifiedText = originalText.substring(0, lineEnd) + "  " + seeMoreText

        // If the modified text still has too many lines, trim it character by character
        totalLines = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, modifiedText)
        if (totalLines > maxLine) {
            // Stops once the text fits in maxLine lines, or once nothing of originalText is left
            // and only "...  " plus the tag remains.
            for (charsToRemove in 0..Integer.MAX_VALUE) {
                // 5 is the length of "...  ". Example: lineEnd 100 and an 8-char tag give 88 on
                // the first pass, then 87, 86 and so on.
                val trimIndex = lineEnd - seeMoreText.length - 5 + 1 - charsToRemove
                if (trimIndex > 0) {
                    modifiedText = originalText.substring(0, trimIndex) + "...  " + seeMoreText
                } else if (lineEnd - charsToRemove > 0) {
                    modifiedText = originalText.substring(0, lineEnd - charsToRemove) + "...  " + seeMoreText
                } else {
                    modifiedText = "...  " + seeMoreText
                }
                
                totalLines = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, modifiedText)
                if (totalLines <= maxLine || (trimIndex <= 0 && lineEnd - charsToRemove <= 0)) break
            }
        }

        finalText = modifiedText
        // lastIndexOf finds the appended tag even if originalText already contains the tag wording.
        seeMoreIndex = modifiedText.lastIndexOf(seeMoreText)
        
        val span = RichTextView.TaggedSpan(targetTextView, 4, seeMoreText)
        span.setColor(ContextCompat.getColor(context!!, R.color.label_dark_l2))
        span.setBold(true)
        span.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        span.setTextSize(context!!.resources.getDimension(R.dimen.app_theme_text_body))
        finalSpan = span

        // Update text and register the action that applies the span
        targetTextView.setRichText(modifiedText)
        postAction {
            targetTextView.setSpan(
                RichTextView.StyledSpan(seeMoreText, finalSpan, seeMoreIndex, seeMoreIndex + seeMoreText.length)
            )
        }
    } 
    // Scenario 2: Text fits within maxLine (or there is no limit); append the translation toggle
    else {
        // The toggle is placed after the cut at the last measured line.
        val lastLineIndex = totalLines - 1
        val lineEnd = TextLayoutMeasurer.findLineEnd(targetTextView, targetTextView.width, originalText, lastLineIndex)
        
        if (lineEnd <= 0 || context == null) {
            targetTextView.setRichText(originalText)
            return
        }

        val seeMoreText = context!!.getString(R.string.see_more)
        val showOriginalText = if (feedLoading) {
            context!!.getString(R.string.see_original)
        } else {
            context!!.getString(R.string.see_translation)
        }

        // Try to fit the "Show Original/Translation" button
        var modifiedText = originalText.substring(0, lineEnd) + "  " + showOriginalText
        var currentTag = showOriginalText
        totalLines = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, modifiedText)

        // If it doesn't fit, try to fit "See More" instead
        if (maxLine > 0 && totalLines > maxLine) {
            currentTag = seeMoreText
            modifiedText = originalText.substring(0, lineEnd) + "...  " + seeMoreText
            totalLines = TextLayoutMeasurer.measureLineCount(targetTextView, targetTextView.width, modifiedText)
        }

        // If still too long, trim the last line
        if (maxLine > 0 && totalLines > maxLine) {
            // This is a single trim, not a loop, so the result is not re-measured against maxLine.
            val trimIndex = lineEnd - currentTag.length - 5
            modifiedText = if (trimIndex > 0) {
                originalText.substring(0, trimIndex) + "...  " + currentTag
            } else {
                "...  " + currentTag
            }
        }

        finalText = modifiedText
        // lastIndexOf finds the appended tag even if originalText already contains the tag wording.
        seeMoreIndex = modifiedText.lastIndexOf(currentTag)
        
        // Determine tag type based on button text
        val tagType = when (currentTag) {
            seeMoreText -> 4
            context!!.getString(R.string.see_translation) -> 5
            else -> 6
        }

        val span = RichTextView.TaggedSpan(targetTextView, tagType, currentTag)
        span.setColor(ContextCompat.getColor(context!!, R.color.label_dark_l2))
        span.setBold(true)
        span.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        span.setTextSize(context!!.resources.getDimension(R.dimen.app_theme_text_body))
        finalSpan = span

        Logger.log(
            PostPage.TAG, 
            "setMaxLineWithAddView else spanIndex $seeMoreIndex spanType $tagType spanText $currentTag"
        )

        targetTextView.setRichText(modifiedText)
        postAction {
            targetTextView.setSpan(
                RichTextView.StyledSpan(currentTag, finalSpan, seeMoreIndex, seeMoreIndex + currentTag.length)
            )
        }
    }

    // Final posted action with the resulting span and text
    postAction(SeeMoreSpanAction(targetTextView,
        kotlin.jvm.internal.Ref.ObjectRef<Any?>().apply { element = finalSpan },
        kotlin.jvm.internal.Ref.ObjectRef<Any?>().apply { element = finalText }))
}
