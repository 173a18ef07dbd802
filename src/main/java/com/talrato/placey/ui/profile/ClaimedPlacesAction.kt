/*
 * Reloads the profile page after claimed places arrive, but skips the reload when the fetched list
 * is empty.
 */
package com.talrato.placey.ui.profile

class ClaimedPlacesAction(private val callback: ClaimedPlacesCallback) : () -> Unit {
    override fun invoke() = refreshClaimedPlaces()

    private fun refreshClaimedPlaces() {
        if (!callback.page.geoInfos.isEmpty()) {
            callback.page.reloadPage()
        }
    }
}
