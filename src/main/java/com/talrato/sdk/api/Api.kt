/*
 * Reports the signed-in user's position and whether updated terms were accepted.
 */
package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLng
import com.talrato.sdk.ApiCallback

/**
 * The signed-in user's position and terms flag.
 */
object Api {

    /**
     * Latitude is sent as "y" and longitude as "x".
     */
    @JvmStatic
    fun updatePosition(position: LatLng): ApiCallback<Boolean> = ok("account/update_position", params("y" to position.latitude, "x" to position.longitude))

    @JvmStatic
    fun setTermsUpdated(updated: Boolean): ApiCallback<Boolean> = ok("profile/accept_terms", params("updated" to updated))
}
