/*
 * Pushes the page's newly filtered hashtagList into its view via setHashtagList.
 */
package com.talrato.placey.ui.publish

class RefreshHashtagList(val owner: FilterHashtagHistory) : () -> Unit {
    override fun invoke() {
        val page = owner.page
        page.setHashtagList(page.hashtagList)
    }
}
