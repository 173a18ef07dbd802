/*
 * Handles a finished description translation: strips spaces added after # or @ when the original
 * text had none, stores the result on the page and redraws the description.
 */
package com.talrato.placey.ui.post

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.widget.AppTextView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig

internal class DescriptionTranslationCallback(private val page: PostPage<*>) : ApiCallback<String>() {
    override fun onCompleted(source: String) {
        var processedResult = source
        val post = page.currentPost
        if (post != null) {
            val description = if (post.campaign.inCampaign() && post.owner != UserConfig.getUser()) post.msg else post.description
            
            // Normalization for hashtags and mentions
            if (description.contains("#") && !description.contains("# ")) {
                // Example: original "#food" with translation "# comida" gives "#comida"; skipped
                // if the original itself contains "# ".
                processedResult = processedResult.replace("# ", "#")
            }
            if (description.contains("@") && !description.contains("@ ")) {
                processedResult = processedResult.replace("@ ", "@")
            }
        }
        
        page.descriptionOverride = processedResult
        // With feedLoading true, setMaxLineWithSeeMore labels the toggle see_original instead of
        // see_translation.
        page.feedLoading = true
        page.currentPageIndex = page.cubeFaceNext
        
        page.postAction {
            // Visibility is read before relabeling, so updateDescription gets the toggle's current
            // state.
            val isVisible = page.requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView).visibility == View.VISIBLE
            page.updateDescription(isVisible)
            page.requireView().findViewById<AppTextView>(R.id.seeDescriptionTranslationTextView).setText(R.string.see_original)
        }
    }
}
