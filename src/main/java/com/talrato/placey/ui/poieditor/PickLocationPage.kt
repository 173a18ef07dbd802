/*
 * A map page that either shows a fixed place with a marker (read-only) or lets the user pan the
 * map under a centre pin to choose a place, turning each resting camera position into an address,
 * country and city. The companion functions configure a new instance through setters before
 * starting it, so onFragmentCreated and onMapReady read values that are already set. After each
 * camera stop, the page records the map centre and starts a background lookup, whose result is
 * applied on the main thread only if the centre has not moved since. The Done button returns
 * location, address, country, city and an overwrite flag as the fragment result.
 */
package com.talrato.placey.ui.poieditor

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.BaseMapPage2
import com.talrato.placey.map.MapLocationProvider
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.widget.haptic.HapticActionBar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PickLocationPage : BaseMapPage2() {
    private var location: LatLng? = null
    private var address: String? = null
    private var title: String? = null
    private var originAddress: String? = null
    private var readOnly: Boolean = false  // false: change location, true: show location
    /**
     * Public, and written only by lookups whose coordinates still match the current location.
     */
    var lookupResult: Pair<LatLng, String?>? = null
    private var country: String? = null
    private var city: String? = null

    override val layoutResId: Int
        get() = R.layout.pick_location_page

    override fun createLocationProvider(): MapLocationProvider = MapLocationProvider.createEmptyProvider(this)

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // The camera moves only when a location was supplied; with a null location, the map keeps
        // the base page's starting view.
        location?.let { moveCamera(CameraUpdateFactory.newLatLngZoom(it, 14.5f)) }
        if (readOnly) {
            // Read-only mode expects a non-null location, and show always passes one.
            showLocationMarker(location!!)
        }
    }

    override fun onCameraIdle() {
        super.onCameraIdle()
        // There is no readOnly check here, so in both modes each idle camera replaces location
        // with the map centre and starts a new lookup.
        if (isAdded) {
            location = getMap()!!.cameraPosition.target
            fetchLocationAddress(location!!)
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        val actionBar2: HapticActionBar = requireView().findViewById(R.id.actionBar2)
        // Falls back to the generic location string when no title was set or it is empty.
        actionBar2.setTitle(if (TextUtils.isEmpty(title)) getString(R.string.location) else title)
        actionBar2.setBackgroundColor(Color.WHITE)
        actionBar2.setButtonClickListener(0) { onBackPressed() }
        actionBar2.setTextButton(!readOnly, getString(R.string.done).toUpperCase(), R.color.primary_light_p1)
        // In read-only mode this just closes the page; otherwise it returns the current picked
        // values.
        actionBar2.setButtonClickListener(5) {
            if (readOnly) {
                finish()
            } else if (!TextUtils.isEmpty(originAddress) && !TextUtils.equals(address, originAddress)) {
                finishFragment(Activity.RESULT_OK, bundleOf("location" to location, "address" to address, "overwrite" to false, "country" to country, "city" to city))
            } else {
                finishFragment(Activity.RESULT_OK, bundleOf("location" to location, "address" to address, "overwrite" to true, "country" to country, "city" to city))
            }
        }
        // Read-only hides the centre pin and shows the given address; pick mode shows an
        // instruction instead, and later lookups do not change this text.
        if (readOnly) {
            val pinLayout: RelativeLayout = requireView().findViewById(R.id.pinLayout)
            pinLayout.visibility = View.GONE
            val addressText: TextView = requireView().findViewById(R.id.addressText)
            addressText.text = address
        } else {
            val pinLayout: RelativeLayout = requireView().findViewById(R.id.pinLayout)
            pinLayout.visibility = View.VISIBLE
            val addressText: TextView = requireView().findViewById(R.id.addressText)
            addressText.text = getString(R.string.move_map_to_the_right_location)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun fetchLocationAddress(location: LatLng) {
        // The geocoder call blocks, so it runs on Dispatchers.Default; several lookups can be
        // running at once.
        GlobalScope.launch(context = Dispatchers.Default) {
            var result: Pair<LatLng, String?>? = null
            var foundCountry: String? = null
            var foundCity: String? = null
            try {
                // The fragment may already be detached when the coroutine runs, and then the
                // lookup is skipped with a null result.
                if (context != null) {
                    val locationService = LocationService.getService(requireContext())
                    val addresses = locationService.getAddresses(location.latitude, location.longitude, 1)
                    val address = addresses.firstOrNull()
                    if (address != null) {
                        foundCountry = address.countryName
                        // All four parts are joined with '#', and a null part becomes the text
                        // "null" through the string template, for example "X#null#Y#Z".
                        foundCity = "${address.adminArea}#${address.subAdminArea}#${address.locality}#${address.subLocality}"
                        result = Pair(location, address.getAddressLine(0))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                // Only the lookup for the current location may update the page.
                if (location != this@PickLocationPage.location) return@withContext
                // Set by every lookup of the current location, so an IOException or an empty lookup
                // leaves lookupResult null instead of an older value.
                lookupResult = result
                // On a failed lookup, country and city keep their previous values, while address
                // below is reset to an empty string.
                if (result != null) {
                    country = foundCountry
                    city = foundCity
                }
                address = result?.second ?: ""
            }
        }
    }

    fun getAddress(): String? {
        return address
    }

    fun getCity(): String? {
        return city
    }

    fun getCountry(): String? {
        return country
    }

    fun getLocation(): LatLng? {
        return location
    }

    fun isReadOnly(): Boolean {
        return readOnly
    }

    fun getOriginAddress(): String? {
        return originAddress
    }

    /**
     * These setters are meant to be called before the page is started, because the view and map
     * setup read the fields once.
     */
    fun setAddress(address: String?) {
        this.address = address
    }

    fun setCity(city: String?) {
        this.city = city
    }

    fun setCountry(country: String?) {
        this.country = country
    }

    fun setLocation(location: LatLng?) {
        this.location = location
    }

    fun setReadOnly(read: Boolean) {
        readOnly = read
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setOriginAddress(originAddress: String?) {
        this.originAddress = originAddress
    }

    companion object {
        private val TAG = PickLocationPage::class.java.simpleName

        /**
         * Opens the page read-only, with a marker at the given location.
         */
        fun show(fragment: LayerFragment, name: String, address: String, location: LatLng) {
            val pickLocationFragment = PickLocationPage()
            pickLocationFragment.setReadOnly(true)
            pickLocationFragment.setTitle(name)
            pickLocationFragment.setAddress(address)
            pickLocationFragment.setLocation(location)
            fragment.startFragment(pickLocationFragment)
        }

        /**
         * originAddress is both the starting address and the baseline for the overwrite flag; the
         * result reaches onFragmentResult through the request code given here.
         */
        fun showForResult(fragment: LayerFragment, name: String, originAddress: String, location: LatLng?, onFragmentResult: LayerFragment.ResultListener) {
            val pickLocationFragment = PickLocationPage()
            pickLocationFragment.setReadOnly(false)
            pickLocationFragment.setTitle(name)
            pickLocationFragment.setAddress(originAddress)
            pickLocationFragment.setOriginAddress(originAddress)
            pickLocationFragment.setLocation(location)
            fragment.startFragmentForCallback(pickLocationFragment, 4097, null, onFragmentResult)
        }
    }
}
