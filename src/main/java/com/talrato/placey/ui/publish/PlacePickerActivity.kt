/*
 * Lets the user pick a place for a post from a map, a list of candidate places and a search bar.
 * Once the map fragment reports ready, readIntentAndQuery picks one source of candidates: a
 * keyword search, cached earlier results, a given position, the device location, or none. Each
 * path first fills the list from the local history through filterPlaces and then, when online,
 * from a Geo request whose result lands in placesCallback. The caller's preselected places always
 * come first in the list. Tapping a row selects it, moving the map, the label and the checkmark,
 * or returns an add-poi request from the trailing unnamed row; the done button returns the
 * selection.
 */
package com.talrato.placey.ui.publish

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrato.app.log.Logger
import com.talrato.app.base.DataCache
import com.talrato.app.function.Consumer
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragmentActivity
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.location.LocationService
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.searchbar.SearchBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.android.synthetic.main.activity_place_picker.*
import org.parceler.Parcels

class PlacePickerActivity : LayerFragmentActivity(), SearchBar.QueryTextListener {

    /**
     * Main list adapter; created in onCreate before initMap, so every query path can use it.
     */
    lateinit var mAdapter: PlaceAdapter
    /**
     * Holds a single blank GeoInfo; created only when a result is empty or fails, then reused.
     */
    lateinit var mEmptyAdapter: PlaceAdapter
    /**
     * Set only through updateSearchMode; while true, the list shows a fresh empty adapter and the
     * map is hidden.
     */
    var isSearchMode: Boolean = false
        private set
    /**
     * Current pick; PlaceAdapter compares rows to it by equality to show the checkmark, and the
     * done button returns it.
     */
    var selectedLocation: GeoInfo? = null
        private set
    var googleMap: GoogleMap? = null
    /**
     * Last text passed to queryByText; sent back as the "keyword" extra when the user asks to add
     * a place.
     */
    private var query: String? = null
    private var keyword: String = ""
    /**
     * Places handed in by the caller; always placed ahead of every other row, and cleared when a
     * new search is submitted.
     */
    private var geoInfoDefaultList: ArrayList<GeoInfo> = ArrayList()
    /**
     * Place name mapped to GeoInfo; filterPlaces matches the query text against the keys and the
     * position against the values.
     */
    private var geoInfoHistoryList: LinkedHashMap<String, GeoInfo> = LinkedHashMap()
    /**
     * History entries that matched the last filterPlaces call; placesCallback puts them ahead of
     * the network results.
     */
    private var mMeetConditionGeoInfoList: MutableList<GeoInfo> = ArrayList()
    /**
     * Shared sink for all network results, and for cached results replayed on start.
     */
    private val placesCallback = object : ApiCallback<List<GeoInfo>>() {
        override fun onCompleted(source: List<GeoInfo>) {
            Logger.log(TAG, "received places (${source.size}) >" + source.map { "\n${it.id}, ${it.name}, ${it.position}" })
            runOnUiThread {
                // Example: with history matches [B] and source [B, C], geoInfoList is [B, B, C];
                // with defaults [A], the list becomes [A, B, C] plus a blank row.
                val geoInfoList = ArrayList<GeoInfo>()
                geoInfoList.addAll(mMeetConditionGeoInfoList)
                geoInfoList.addAll(source)
                // The empty adapter is used only when there is nothing at all to show, not even a
                // preselected place.
                if (geoInfoList.isEmpty() && geoInfoDefaultList.isEmpty()) {
                    if (!::mEmptyAdapter.isInitialized) {
                        mEmptyAdapter = PlaceAdapter(this@PlacePickerActivity, listOf(GeoInfo()))
                    }
                    recyclerView.adapter = mEmptyAdapter
                } else {
                    // Cached under "place_picker_results" so the next opening without a keyword
                    // replays these results instead of querying again.
                    if (geoInfoList.isNotEmpty()) DataCache.getInstance().put("place_picker_results", geoInfoList)
                    recyclerView.adapter = mAdapter
                    mAdapter.clearItems()
                    val itemList = ArrayList<GeoInfo>()
                    itemList.addAll(geoInfoDefaultList)
                    for (item in geoInfoList) {
                        // contains relies on GeoInfo equality, so a place already in the defaults
                        // or earlier in the list is not added twice.
                        if (!itemList.contains(item)) itemList.add(item)
                    }
                    mAdapter.appendItems(itemList)
                    // Trailing blank entry; getItemViewType turns it into the add-poi row when it
                    // has no valid name.
                    mAdapter.appendItem(GeoInfo())

                    if (isSearchMode)
                        updateSearchMode(false)

                    scrollToSelected()
                }
                swipeRefreshLayout.isRefreshing = false
                // Refresh is switched on only while a request runs, so every result ends with it
                // off.
                swipeRefreshLayout.isEnabled = false // leave no reason for refresh :P
            }
        }

        override fun onError(exception: ResponseException) {
            // Any failure falls back to the single-row empty adapter, so the user can still reach
            // the add-poi row.
            this@PlacePickerActivity.runOnUiThread {
                if (!::mEmptyAdapter.isInitialized) {
                    mEmptyAdapter = PlaceAdapter(this@PlacePickerActivity, listOf(GeoInfo()))
                }
                recyclerView.adapter = mEmptyAdapter
                swipeRefreshLayout.isRefreshing = false
                swipeRefreshLayout.isEnabled = false // leave no reason for refresh :P
            }
        }
    }

    /**
     * Rebuilds mAdapter from local data alone: the defaults plus history matches. With text, a
     * match is a case-insensitive substring of the place name; with only a position, a match is
     * within 500 m. With neither, no match is kept and only the defaults remain. It changes
     * mAdapter even when recyclerView is showing another adapter.
     */
    private fun filterPlaces(queryText: String?, position: LatLng?) {
        mMeetConditionGeoInfoList.clear()
        if (!queryText.isNullOrEmpty()) {
            // query location list for match
            for ((placeName, placeInfo) in geoInfoHistoryList) {
                if (placeName.toLowerCase(Locale.getDefault()).contains(queryText.toLowerCase(Locale.getDefault()))) {
                    // Inserting at index 0 reverses the history order; if both X then Y match, the
                    // list is [Y, X].
                    mMeetConditionGeoInfoList.add(0, placeInfo)
                }
            }
        } else if (position != null) {
            for ((placeName, placeInfo) in geoInfoHistoryList) {
                val distance = GeoUtils.distanceBetween(position, placeInfo.position)
                // distanceBetween is in meters; any history entry within
                // 500 m of the position counts as nearby.
                if (distance <= 500) {
                    mMeetConditionGeoInfoList.add(0, placeInfo)
                }
            }
        }
        // Built only for the debug log below.
        var conditionStr = ""
        mMeetConditionGeoInfoList.forEach {
            conditionStr += it.place.name + ", "
        }
        mAdapter.clearItems()
        val itemList = ArrayList<GeoInfo>()
        itemList.addAll(geoInfoDefaultList)
        for (item in mMeetConditionGeoInfoList) {
            if (!itemList.contains(item)) itemList.add(item)
        }
        // No trailing blank row is added here; only placesCallback appends it.
        mAdapter.appendItems(itemList)

        scrollToSelected()
        Logger.debug("compare mMeetConditionGeoInfoList: $conditionStr")
    }

    private fun moveCamera(position: LatLng) {
        // Zoom 16 is used for every camera move on this screen.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f))
    }

    /**
     * Local matches appear at once; when offline, they are all that is shown, and refresh stays
     * off.
     */
    private fun queryByPosition(position: LatLng) {
        filterPlaces(null, position)
        moveCamera(position)

        if (NetworkUtils.isConnected(this)) {
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = true

            Geo.getNearbyPlaces(position, false).then(placesCallback)
        }
    }

    /**
     * With no text and no position, filterPlaces keeps no history match, so only the defaults are
     * listed until getPlaces answers.
     */
    private fun queryWithoutLocation() {
        filterPlaces(null, null)
        if (NetworkUtils.isConnected(this)) {
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = true

            Geo.getPlaces(false).then(placesCallback)
        }
    }

    /**
     * Runs once the map is ready. Branches are tried in order: a non-blank keyword, then cached
     * results, then a "position" extra, then the location service. Only the first that applies
     * runs.
     */
    private fun readIntentAndQuery() {
        selectedLocation = Parcels.unwrap<GeoInfo>(intent.getParcelableExtra("location"))
        Logger.log(TAG, "queryPlaces default location: $selectedLocation")
        keyword = intent.getStringExtra("keyword") ?: ""
        geoInfoDefaultList = Parcels.unwrap<ArrayList<GeoInfo>>(intent.getParcelableExtra("added_geo_list")) ?: ArrayList()
        geoInfoHistoryList = Parcels.unwrap<LinkedHashMap<String, GeoInfo>>(intent.getParcelableExtra("geo_history_list")) ?: LinkedHashMap()
        // Name-to-position-string copy, used only for the debug dump.
        var geoInfoHistoryListTemp: LinkedHashMap<String, String> = LinkedHashMap()
        geoInfoHistoryList.forEach {
            val name = it.key
            val geoInfoPosistion = it.value.position.toString()

            geoInfoHistoryListTemp.put(name, geoInfoPosistion)
        }
        Logger.debug("get mGeoInfoHistoryList: ${Dumps.format(geoInfoHistoryListTemp)}")
        Logger.log(TAG, "queryPlaces mKeyword:$keyword $geoInfoDefaultList $geoInfoHistoryList")
        if (!keyword.isBlank()) {
            Logger.log(TAG, "queryPlaces mKeyword:1")
            // check default list, if there's default location, show it
            if (geoInfoDefaultList.isNotEmpty()) {
                Logger.log(TAG, "queryPlaces mKeyword:2")
                // With a keyword, the last preselected place becomes the pick, so scrollToSelected
                // lands on it when results arrive.
                selectedLocation = geoInfoDefaultList.last()
            }
            Logger.log(TAG, "queryPlaces mKeyword:3")
            queryByText(keyword)
        } else if (DataCache.getInstance().contains("place_picker_results")) {
            Logger.log(TAG, "queryPlaces mKeyword:4")
            // The cast is unchecked; a failure here or in the replay is caught and printed, and no
            // other query is made on this path.
            try {
                (DataCache.getInstance().get("place_picker_results") as List<GeoInfo>?).let { cachedList ->
                    Logger.log(TAG, " - load from cache: $cachedList")
                    cachedList?.let { placesCallback.onCompleted(it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (intent.hasExtra("position")) {
            Logger.log(TAG, "queryPlaces mKeyword:5")
            val position = Parcels.unwrap<LatLng>(intent.getParcelableExtra("position"))
            Logger.log(TAG, " - query by given position: $position")
            queryByPosition(position)
        } else {
            Logger.log(TAG, "queryPlaces mKeyword:6")
            // Without a usable service, the screen falls back to the unfiltered place list.
            LocationService.checkPermissionAndStart(this, Consumer { service ->
                if (service != null) {
                    val position = service.getCurrentLatLng()
                    Logger.log(TAG, " - query by location service $position")
                    queryByPosition(position)
                } else {
                    Logger.log(TAG, " - queryByNothing")
                    queryWithoutLocation()
                }
            })
        }
    }

    /**
     * Scrolls to the current pick, or to row 0 when it is not in the list, and selects that row
     * again. Example: with selectedLocation null, row 0 becomes the pick if it has a valid name.
     * Passing reselect=true keeps a blank row from finishing the activity.
     */
    private fun scrollToSelected() {
        if (mAdapter.isItemListEmpty) return
        var i = 0
        if (mAdapter.containsItem(selectedLocation))
            i = mAdapter.indexOfItem(selectedLocation)
        recyclerView.scrollToPosition(i)
        // If the location is unchanged (not 'select' from location picker), we need to call selectLocation() directly.
        selectLocation(true, mAdapter.getItem(i))
    }

    private fun setMapVisible(visible: Boolean) {
        mapContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Leaving search mode puts mAdapter back and shows the map again; the options menu is rebuilt
     * in both cases.
     */
    private fun updateSearchMode(searchMode: Boolean) {
        isSearchMode = searchMode
        recyclerView.adapter = if (searchMode) PlaceAdapter(this, ArrayList<GeoInfo>()) else mAdapter
        setMapVisible(!searchMode)
        invalidateOptionsMenu()
    }

    @SuppressLint("MissingPermission")
    private fun initMap() {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(
            OnMapReadyCallback {
                googleMap = it
                if (LocationService.hasFineLocationPermission(this)) {
                    it.setMyLocationEnabled(true)
                    moveCamera(LocationService.getService(this).getCurrentLatLng())
                }

                readIntentAndQuery()
            }
        )
    }

    @SuppressLint("MissingPermission")
    protected fun initMyLocation() {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(
                OnMapReadyCallback {
                    googleMap = it

                    if (!PermissionRequest2.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        val permissionRequest = PermissionRequest2.Builder(this)
                        permissionRequest.addPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location_rationale)
                        permissionRequest.request { results, _ ->
                            if (results[0].granted) { // ACCESS_FINE_LOCATION granted
                                LocationService.instance?.start()
                                it.setMyLocationEnabled(true) // current location button
                                moveCamera(LocationService.getService(this).getCurrentLatLng())
                            }
                        }
                    } else {
                        it.setMyLocationEnabled(true)
                        moveCamera(LocationService.getService(this).getCurrentLatLng())
                    }
                }
        )
    }

    /**
     * A row with a valid name becomes the pick, and notifyDataSetChanged moves the checkmark to
     * it. A row without one, when tapped (reselect false), ends the activity with add_poi set and
     * the last query. A blank GeoInfo stands in for a missing pick, so "data" is always present.
     */
    fun selectLocation(reselect: Boolean, item: GeoInfo) {
        Logger.log(TAG, "onLocationClick: " + item)
        if (item.hasValidName()) {
            selectedLocation = item
            locationTextView.text = item.place.name
            moveCamera(item.place.position)
            mAdapter.notifyDataSetChanged()
            Analytics.trackEvent("Studio", "EditLocation")
        } else if (!reselect) {
            if (selectedLocation == null) selectedLocation = GeoInfo()
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("data", Parcels.wrap(selectedLocation))
                    .putExtra("add_poi", true)
                    .putExtra("keyword", Parcels.wrap(query))
            )
            finish()
        }
    }

    /**
     * The search uses the device's current position, not the intent's position. Local history
     * matches show first; when online, searchPlaces results get the defaults merged ahead of them,
     * without duplicates, before passing on to placesCallback.
     */
    fun queryByText(text: String) {
        try {
            // only verifies that the given position can be unwrapped
            if (intent.hasExtra("position")) Parcels.unwrap<LatLng>(intent.getParcelableExtra("position"))
        } catch (e: Exception) {
            Logger.log(TAG, "unwrap KEY_POSITION failed: $e")
        }
        val position = LocationService.getService(this).getCurrentLatLng()
        // Non-empty text takes the name-match branch, so the position is not used for the local
        // filter here.
        filterPlaces(text, position)
        query = text
        if (NetworkUtils.isConnected(this)) {
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = true
            Logger.log(TAG, "queryByText text:$text" + " position:" + position + " lastLocation:" + LocationService.getService(this).getCurrentLatLng())
            Geo.searchPlaces(text, position, false, resources.configuration.locale)
                .then(object : ApiCallback<List<GeoInfo>>() {
                    override fun onCompleted(source: List<GeoInfo>) {
                        Logger.log(TAG, "getPlaces size:" + source.size)
                        val itemList = ArrayList<GeoInfo>()
                        itemList.addAll(geoInfoDefaultList)
                        for (item in source) {
                            if (!itemList.contains(item)) itemList.add(item)
                        }
                        complete(itemList)
                    }
                })
                .then(placesCallback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.location)
        setContentView(R.layout.activity_place_picker)

        // Button 0 acts as back.
        hapticActionBar.setButtonClickListener(0,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@PlacePickerActivity.onBackPressed()
                }
            })

        hapticActionBar.setTextButton(true, getString(R.string.done), R.color.primary_light_p1)
        // Button 5 is the text "done" button: in search mode it only leaves search mode; otherwise
        // it returns the pick, or cancels when there is none.
        hapticActionBar.setButtonClickListener(5,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isSearchMode) {
                        DisplayUtils.hideKeyboard(recyclerView)
                        updateSearchMode(false)
                    } else {
                        Analytics.logEvent("Studio_EditLocation_SelectClick")
                        if (selectedLocation != null) {
                            setResult(Activity.RESULT_OK, Intent().putExtra("data", Parcels.wrap(selectedLocation)))
                        } else {
                            setResult(Activity.RESULT_CANCELED)
                        }
                        finish()
                    }
                }
            })

        searchBar.queryTextListener = this

        if (intent.hasExtra("thumbnail")) {
            val imageRequest = ImageLoader.with(this)
            imageRequest.from(intent.getStringExtra("thumbnail"))
            imageRequest.into(thumbnailImageView)
        }

        locationView.clipToOutline = true
        locationView.outlineProvider = PlacePickerOutlineProvider()

        myLocationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                initMyLocation()
            }
        })

        // The location label loses its drawables and padding and keeps only an 8 dp end margin.
        locationTextView.setCompoundDrawablesRelative(null, null, null, null)
        locationTextView.setPaddingRelative(0, 0, 0, 0)
        val locationTextViewLayoutParams = locationTextView.layoutParams as ViewGroup.MarginLayoutParams
        locationTextViewLayoutParams.setMarginEnd(DisplayUtils.dpToPx(8))
        locationTextView.layoutParams = locationTextViewLayoutParams

        mAdapter = PlaceAdapter(this, ArrayList<GeoInfo>())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mAdapter

        // Stays off until a network request starts, so pulling the list does nothing.
        swipeRefreshLayout.isEnabled = false

        initMap()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logEvent("Studio_Publish_EditLocation_Back")
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreen(this, "StudioPublishSearchLocationView")
    }

    override fun onQuerySubmit(query: String): Boolean {
        if (query.isNotEmpty()) {
            Analytics.logEvent("Studio_Publish_SearchLocation")
            // remove selected while doing search
            geoInfoDefaultList.clear()
            selectedLocation = null
            searchBar.clearFocus()
            DisplayUtils.hideKeyboard(searchBar.findViewById<EditText>(R.id.searchFieldEditText))
            queryByText(query)
            return true
        }
        return false
    }

    /**
     * Typing alone starts no search; only a submitted query does.
     */
    override fun onQueryChanged(newText: String): Boolean {
        return true
    }

    // Rounds the corners of the location card
    private class PlacePickerOutlineProvider : ViewOutlineProvider() {
        /**
         * A radius of half the height turns the ends into full semicircles; with a height of 48 px
         * the radius is 24.
         */
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, view.height / 2f)
        }
    }

    /**
     * Shows GeoInfo rows using two view types: normal place rows, and a final add-poi row.
     */
    class PlaceAdapter(private val activity: PlacePickerActivity, objects: List<GeoInfo>) : AppRecyclerView.ObjectListAdapter<GeoInfo, AppRecyclerView.ItemViewHolder>(activity, objects) {
        private val itemClickListener: AppRecyclerView.OnItemClickListener = object : AppRecyclerView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // reselect false lets a tap on the blank row finish with the add-poi request.
                val activity = context as PlacePickerActivity
                activity.selectLocation(false, getItem(position))
            }
        }

        /**
         * Type 1 only for the last row, and only when it lacks a valid name. Example: with 4 rows
         * and a blank last row, rows 0 to 2 are type 0 and row 3 is type 1.
         */
        override fun getItemViewType(index: Int): Int {
            // noinspection WrongConstant
            return if (getItem(index).hasValidName() || index < itemCount - 1) 0 else 1
        }

        override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
            val geoInfo = getItem(position)

            // The first place row gets 20 dp top padding; other rows get 12 dp.
            if (position == 0 && holder is PlaceViewHolder) {
                holder.itemView.setPadding(DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(20f), DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(12f))
            } else if (holder is PlaceViewHolder) {
                holder.itemView.setPadding(DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(12f), DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(12f))
            }

            if (holder is PlaceViewHolder) {
                holder.nameView.text = geoInfo.place.name
                holder.addressView.text = geoInfo.place.address
                // Uses equality with the activity's pick, so rows redraw correctly only after
                // notifyDataSetChanged.
                holder.selectedView.visibility = if (geoInfo == activity.selectedLocation) View.VISIBLE else View.INVISIBLE
            }

            holder.setOnItemClickListener(itemClickListener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
            // The add-poi row uses the plain ItemViewHolder, so onBindViewHolder sets only its
            // click listener.
            return if (viewType == 1) {
                AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.search_add_poi))
            } else {
                PlaceViewHolder(inflateView(parent, R.layout.place_picker_location_view))
            }
        }
    }

    /**
     * Looks up the row's views once, when the holder is created.
     */
    class PlaceViewHolder(itemView: View) : AppRecyclerView.ItemViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iconImageView)
        val nameView: TextView = itemView.findViewById(R.id.nameTextView)
        val addressView: TextView = itemView.findViewById(R.id.addressTextView)
        val selectedView: ImageView = itemView.findViewById(R.id.selectedImageView)
    }

    companion object {
        private val TAG = PlacePickerActivity::class.java.simpleName
    }
}
