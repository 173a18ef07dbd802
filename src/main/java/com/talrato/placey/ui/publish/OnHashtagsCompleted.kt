/*
 * Runs after a current hashtag reply: clears a pending tagInserted flag or else sets tag mode 1,
 * then shows hashtagList.
 */
package com.talrato.placey.ui.publish

class OnHashtagsCompleted(val owner: HashtagListCallback) : () -> Unit {
    override fun invoke() {
        owner.owner.page.apply {
            if (tagInserted) {
                tagInserted = false
            } else {
                setTagMode(1)
            }
            setHashtagList(hashtagList)
        }
    }
}
