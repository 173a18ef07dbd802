/*
 * Keeps one shared tracker of the device position, fed by every enabled LocationManager provider,
 * the cached last-known fixes and an IP-based lookup on the server. It also turns accelerometer
 * and magnetometer readings into a four-way compass heading. Each fix passes isBetterLocation,
 * then saveLocation, which stores it, pushes it to the server at most once per mode interval,
 * persists it in preferences and broadcasts it when the coordinates change. Callers waiting in
 * getLastLocationAsync are released on the first accepted fix or by timers posted on the
 * application handler. A mode switch re-registers updates and schedules or cancels
 * LocationMonitoringService. Only started is atomic; the other fields are plain vars used from
 * listener callbacks and handler tasks.
 */
package com.talrato.placey.service.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.util.GeoUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.Api
import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 *
 * Location and sensor service provider (use singleton pattern).
 *
 * 1. Without a location update, requireLocationByIp kicks off a timer task that dispatches the
 * pending callbacks.
 *
 * 2. Clear opened resources when stop.
 *
 * 3. When mode is set to BACKGROUND a periodic background job is scheduled which wakes up the
 * service and starts tracking.
 *
 */
class LocationService private constructor(private val context: Context) : LocationListener, SensorEventListener {

    private val locationManager: LocationManager
    private val geocoder: Geocoder

    // For compass sensor
    private val sensorManager: SensorManager
    /**
     * Null when the device lacks that sensor; requestUpdates registers only the sensors that are
     * non-null.
     */
    private val accelerometer: Sensor?
    private val magnetometer: Sensor?
    private var accelerometerValues: FloatArray
    /**
     * Both arrays start zeroed and are replaced by each event's values. Until both sensors have
     * reported, updateOrientation computes with zeros for the missing one.
     */
    private var magnetometerValues: FloatArray

    // Service status
    private val started = AtomicBoolean()
    /**
     * Starts as BACKGROUND, so a first setMode(BACKGROUND) returns early and does not schedule the
     * job.
     */
    private var mode: Mode
    // Pending callbacks once location updated
    private val pendingCallbacks = ArrayList<Consumer<LatLng>>()

    /**
     * Added to every position returned by getCurrentLatLng; within this class only resetOffsets
     * writes them, setting them back to zero.
     */
    private var latitudeOffset = 0.0
    private var longitudeOffset = 0.0

    /**
     * Holds "N", "E", "S" or "W", and reads "E" until the first sensor event arrives.
     */
    private var direction: String
    /**
     * When non-null, getDirection returns it instead of the sensor heading.
     */
    private var forcedDirection: String? = null
    private var lastLocation: Location? = null
    private var hasLocationUpdate = false
    /**
     * A negative value means no override, because getSpeedKmh uses it only when it is >= 0; -999
     * is the reset value.
     */
    private var overrideSpeed = -999.0f

    /**
     * Kept so that a repeat call to getLastLocationAsync, or an arriving fix, can remove the
     * posted task from the handler.
     */
    private var timeoutTask: Runnable? = null
    private var fallbackTask: Runnable? = null
    /**
     * Time of the last server push in epoch milliseconds. Starting at 0 lets the first fix through
     * the throttle.
     */
    private var lastUpdateTime: Long = 0

    /**
     * updateTime is in milliseconds and updateDistance in metres; both go straight to
     * requestLocationUpdates as the minimum interval and distance. updateTime also throttles
     * server pushes. FOREGROUND means 1 s or 2 m, and BACKGROUND means 1,800,000 ms (30 min) or
     * 500 m.
     */
    enum class Mode(val updateTime: Long, val updateDistance: Int) {
        FOREGROUND(1000, 2),
        BACKGROUND((30 * 60 * 1000).toLong(), 500)
    }

    /**
     * getService is the only caller of the private constructor and passes the application context,
     * so the singleton holds no Activity.
     */
    init {
        this.locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.geocoder = Geocoder(context, Locale.getDefault())
        this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        this.direction = "E"
        this.mode = Mode.BACKGROUND
        this.accelerometerValues = FloatArray(3)
        this.magnetometerValues = FloatArray(3)
    }

    private fun isEqualString(str1: String?, str2: String?) = if (str1 == null) str2 == null else str1 == str2

    private fun broadcastLocation(latLng: LatLng, speed: Float) {
        LocalBroadcast.send(context, Intent("ev_location_changed").putExtra("data", latLng).putExtra("speed", speed))
    }

    private fun broadcastSensor() {
        LocalBroadcast.send(context, Intent("ev_sensor_changed").putExtra("data", getDirection()))
    }

    /**
     * started becomes true only through startTracking, and both of its callers (start and
     * checkPermissionAndStart) check fine-location permission first.
     */
    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        Logger.debug(TAG, "requestLocationUpdates { mode: " + mode + ", started: " + started + " }")
        // Skip if not started
        if (!started.get()) return

        var isGPSEnabled = false
        // Listen for all enabled providers
        val providers = locationManager.allProviders
        if (providers != null) {
            for (name in providers) {
                Logger.debug(TAG, " - requestLocationUpdates: " + name + ":"+ locationManager.isProviderEnabled(name))
                if (locationManager.isProviderEnabled(name)) {
                    locationManager.requestLocationUpdates(name, mode.updateTime, mode.updateDistance.toFloat(), this)
                    if (LocationManager.GPS_PROVIDER == name)
                        isGPSEnabled = true
                }
            }
        }
        // Seeds lastLocation from cached fixes before any live update arrives; it does nothing
        // once a fix exists.
        useLastKnownLocation()
        // Request location from backend server if GPS provider not available
        if (!isGPSEnabled)
            // The server lookup runs only when GPS is not among the enabled providers.
            requireLocationByIp()

        // Compass sensor
        if (accelerometer != null)
            // Events from either sensor recompute the heading, the accelerometer at game rate and
            // the magnetometer at UI rate.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        if (magnetometer != null)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)

        Logger.debug(TAG, "requestLocationUpdates end")
    }

    /**
     * If a fix has already arrived, the device is offline or no access token exists, waiting
     * callbacks are released at once with getCurrentLatLng. Otherwise a 5 s timer releases them if
     * the server is slow. A server reply cancels that timer and is fed in as a NETWORK_PROVIDER
     * fix through onLocationChanged, so it must still pass isBetterLocation. The Location built
     * here has no time set (0). Against any existing fix with a real timestamp it therefore counts
     * as more than 20 s older and is rejected.
     */
    private fun requireLocationByIp() {
        Logger.debug(TAG, "requireLocationByIp ... updated=" + hasLocationUpdate)
        if (!hasLocationUpdate && NetworkUtils.isConnected(context) && UserConfig.hasAccessToken()) {
            val timeout = Runnable { dispatchPendingCallbacks() }
            ApplicationLoader.handler.postDelayed(timeout, 5000)
            AccountApi.getLocationByIp().then(object : ApiCallback<LatLng>() { override fun onCompleted(latLng: LatLng) {
                Logger.debug(TAG, "requireLocationByIp: $latLng")
                ApplicationLoader.handler.removeCallbacks(timeout)
                val loc = Location(LocationManager.NETWORK_PROVIDER)
                loc.latitude = latLng.latitude
                loc.longitude = latLng.longitude
                this@LocationService.onLocationChanged(loc)
            } })
        } else
            dispatchPendingCallbacks()
    }

    /**
     * Returns early for null or for a fix equal to lastLocation.
     */
    private fun saveLocation(location: Location?) {
        if (location == null) return
        if (location == lastLocation) return
        Logger.debug(TAG, "saveLocation: $location")
        val now = System.currentTimeMillis()
        // Throttles pushes to one per mode.updateTime. In FOREGROUND a fix 1,500 ms after the last
        // push is sent, and in BACKGROUND one 10 min later is not. Coordinates that fail
        // GeoUtils.isValid are never sent.
        if (UserConfig.hasAccessToken() && now - lastUpdateTime > mode.updateTime) {
            Logger.debug(TAG, ">> updatePosition: $location ...")
            lastUpdateTime = now
            val latLng = GeoUtils.toLatLng(location)
            if (latLng != null && GeoUtils.isValid(latLng))
                Api.updatePosition(latLng)
        }
        // A fix with the same latitude and longitude, such as one with only a new speed or time,
        // is stored and persisted but not broadcast.
        if (lastLocation == null || (lastLocation != null && !isSameLocation(lastLocation!!, location))) {
            broadcastLocation(GeoUtils.toLatLng(location), getSpeedKmh())
        }
        lastLocation = location
        // Persisting the position lets getCurrentLatLng answer before any fix comes in after a
        // restart.
        UserPrefs.getInstance(context).setLastPosition(location.latitude, location.longitude)
    }

    /**
     * Because the method returns on the same mode, job scheduling and re-registering happen only
     * on a real switch.
     */
    private fun setMode(mode: Mode) {
        if (mode == this.mode) return
        Logger.debug(TAG, "setMode: from ${ this.mode } to $mode")
        this.mode = mode
        requestUpdates()
        if (Mode.BACKGROUND == mode)
            LocationMonitoringService.scheduleJob(context)
        else
            LocationMonitoringService.cancelJob(context)
    }

    @SuppressLint("MissingPermission")
    private fun startTracking(mode: Mode) {
        Logger.debug(TAG, "start_ { started: ${started.get()}, mode: ${ this.mode } }")
        // setMode runs first so the interval is set before registration. compareAndSet lets only
        // the first start reset hasLocationUpdate and register listeners; a later call only
        // changes the mode.
        setMode(mode)
        if (started.compareAndSet(false, true)) {
            hasLocationUpdate = false
            requestUpdates()
        }
    }

    /**
     * Runs only while no fix is held, picking the best cached fix from the enabled providers by
     * isBetterLocation. It does not set hasLocationUpdate or release callbacks, so isFetching
     * stays true and waiting callers keep waiting.
     */
    private fun useLastKnownLocation() {
        if (lastLocation != null) return
        Logger.debug(TAG, "useLastKnownLocation: $lastLocation")
        var newest: Location? = null
        for (name in locationManager.allProviders) {
            if (!locationManager.isProviderEnabled(name)) continue
            val location = locationManager.getLastKnownLocation(name)
            if (isBetterLocation(location, newest)) {
                Logger.debug(TAG, "useLastKnownLocation: find better location: provider=$name, $location")
                newest = location
            }
        }
        if (newest != null) {
            saveLocation(newest)
        }
    }

    /**
     * getOrientation returns the azimuth in radians, from -π to π. After conversion to degrees it
     * falls into one of four 90° sectors. For example, 100° gives "E", -150° gives "S" and -60°
     * gives "W"; exactly 135° gives "E", since that branch is tested first.
     */
    private fun updateOrientation(accelerometerValues: FloatArray, magneticFieldValues: FloatArray) {
        val values = FloatArray(3)
        val R = FloatArray(9)
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues)
        SensorManager.getOrientation(R, values)
        values[0] = Math.toDegrees(values[0].toDouble()).toFloat()

        // Map the azimuth to a compass direction
        val compassDirection: String = when {
            values[0] >=  -45 && values[0] < 45   -> "N"
            values[0] >= 45  && values[0] <= 135  -> "E"
            values[0] >= 135 && values[0] <= 180 || values[0] >= -180 && values[0] < -135 -> "S"
            else -> "W"
        }
        this.direction = compassDirection
    }

    private fun dispatchPendingCallbacks() {
        Logger.debug(TAG, "dispatchPendingCallbacks: " + pendingCallbacks.size)
        // Iterates over a copy so the loop does not break if a callback changes the list. The
        // clear afterwards also drops anything added during dispatch. Each callback gets
        // getCurrentLatLng at that moment, which may be the stored position or (0, 0).
        pendingCallbacks.toList().forEach { callback ->
            if (callback != null)
                callback.accept(getCurrentLatLng())
        }
        pendingCallbacks.clear()
    }

    /**
     * A null candidate loses and a missing current best wins. A candidate more than 20 s newer
     * wins, and one more than 20 s older loses. Otherwise it wins if it is more accurate (smaller
     * radius), newer and not less accurate, or newer, from the same provider and at most 200 m
     * less accurate. The accuracy difference is truncated to Int: 20.4 m against 20.0 m gives 0
     * and counts as equal. A fix 10 s newer with 30 m against 20 m wins only if it comes from the
     * same provider.
     */
    private fun isBetterLocation(location: Location?, currentBestLocation: Location?): Boolean {
        Logger.debug(TAG, "isBetterLocation { location: $location, current: $currentBestLocation }")
        if (location == null) return false
        if (currentBestLocation == null) return true

        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > 20000
        val isSignificantlyOlder = timeDelta < -20000
        val isNewer = timeDelta > 0
        Logger.debug(TAG, "isBetterLocation { isSignificantlyNewer: $isSignificantlyNewer, isSignificantlyOlder: $isSignificantlyOlder }")
        if (isSignificantlyNewer) return true
        if (isSignificantlyOlder) return false

        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200
        val isFromSameProvider = isEqualString(location.provider, currentBestLocation.provider)
        Logger.debug(TAG, "isBetterLocation { timeDelta: $timeDelta, accuracyDelta: $accuracyDelta }")
        return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider
    }

    fun isForeground() = Mode.FOREGROUND == this.mode

    /** Tracking has started and no position has come yet. */
    val isFetching: Boolean
        get() = started.get() && !hasLocationUpdate

    /**
     * Both checks are skipped once AppConfig records the prompt as shown. Otherwise a prompt is
     * needed when location services are off or the permission is missing.
     */
    fun needsLocationPrompt(): Boolean {
        val alreadyPrompt = AppConfig.getInstance(context).isLocationPromptShown()
        return !alreadyPrompt && (!isLocationEnabled(context) || !hasFineLocationPermission(context))
    }

    /**
     * Null until a fix is held; getCurrentLatLng never returns null.
     */
    fun getLastLatLng(): LatLng? {
        Logger.debug(TAG, "getLastLocation")
        return if (lastLocation != null) getCurrentLatLng() else null
    }

    fun getCurrentLatLng(): LatLng {
        var latLng: LatLng? = if (lastLocation == null) null else GeoUtils.toLatLng(lastLocation!!)
        // Before any fix is saved the stored position reads as null: (0, 0), the app's "no position".
        if (latLng == null)
            latLng = UserPrefs.getInstance(context).getLastPosition() ?: LatLng(0.0, 0.0)
        return LatLng(latLng.latitude + latitudeOffset, latLng.longitude + longitudeOffset)
    }

    /**
     * With a fix held, the callback runs synchronously. Otherwise it is queued and timeoutTask is
     * posted for the next handler turn. That task asks the server if there is still no fix and the
     * device is online; otherwise it releases the queue. Each call replaces both earlier tasks, so
     * the latest caller's timeout governs the whole queue. A call with timeout 0 removes an
     * earlier fallback and adds none.
     */
    fun getLastLocationAsync(callback: Consumer<LatLng>, timeout: Long = 0) {
        Logger.debug(TAG, "getLastLocationAsync { current:$lastLocation, timeout: $timeout }")
        if (lastLocation != null) {
            callback.accept(getCurrentLatLng())
            return
        }
        pendingCallbacks.add(callback)
        if (timeoutTask != null)
            ApplicationLoader.handler.removeCallbacks(timeoutTask)
        timeoutTask = Runnable {
            if (lastLocation == null && NetworkUtils.isConnected(context))
                requireLocationByIp()
            else
                dispatchPendingCallbacks()
        }
        ApplicationLoader.handler.post(timeoutTask)
        if (fallbackTask != null)
            ApplicationLoader.handler.removeCallbacks(fallbackTask)
        if (timeout > 0) {
            fallbackTask = Runnable { dispatchPendingCallbacks() }
            ApplicationLoader.handler.postDelayed(fallbackTask, timeout)
        }
    }

    /**
     * Converts m/s to km/h as ×3600/1000, so 10 m/s gives 36 km/h. A non-negative override takes
     * precedence.
     */
    fun getSpeedKmh(): Float {
        return if (overrideSpeed >= 0) overrideSpeed else if (lastLocation != null) lastLocation!!.speed * 60f * 60f / 1000f else 0f
    }

    fun getDirection(): String {
        return forcedDirection ?: this.direction
    }

    fun isStarted() = started.get()

    /**
     * Geocoder runs on the calling thread and may do network I/O. Any exception is printed and
     * yields an empty list.
     */
    fun getAddresses(lat: Double, lng: Double, maxResults: Int): List<Address> {
        Logger.debug(TAG, "getAddresses { lat: $lat, lng: $lng }")
        try {
            return geocoder.getFromLocation(lat, lng, maxResults)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return listOf()
    }

    fun getLocationsByName(address: String, maxResults: Int): List<Address> {
        Logger.debug(TAG, "getLocation { address: $address }")
        try {
            return geocoder.getFromLocationName(address, maxResults)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return listOf()
    }

    /**
     * Only switches the mode. If tracking has not started, updates are registered with this mode
     * on the next start.
     */
    fun startForeground() {
        setMode(Mode.FOREGROUND)
    }

    /**
     * Without permission, started stays false and the server IP lookup is the only source, which
     * also releases any waiting callbacks.
     */
    fun start(mode: Mode = Mode.FOREGROUND) {
        val isGranted = hasFineLocationPermission(context)
        Logger.debug(TAG, "start { granted: $isGranted, mode: " + this.mode + " }")
        if (isGranted)
            startTracking(mode)
        else
            requireLocationByIp()
    }

    fun stop() {
        Logger.debug(TAG, "stop ...")
        // Assigns the mode directly instead of through setMode, so the periodic job is neither
        // scheduled nor cancelled here. A later start in BACKGROUND sees an unchanged mode and
        // also skips scheduling. lastLocation and queued callbacks are kept.
        mode = Mode.BACKGROUND
        locationManager.removeUpdates(this)
        sensorManager.unregisterListener(this)
        started.set(false)
    }

    fun resetForcedDirection() {
        // Broadcasts after clearing so that listeners see the sensor heading again at once.
        forcedDirection = null
        broadcastSensor()
    }

    fun resetOffsets() {
        // Broadcasts after resetting so that listeners see the raw position and real speed at
        // once.
        latitudeOffset = 0.0
        longitudeOffset = 0.0
        overrideSpeed = -999f
        broadcastLocation(getCurrentLatLng(), getSpeedKmh())
    }

    fun clearZeroLocation() {
        // Dropping a (0, 0) fix lets the next fix win isBetterLocation, since a null current best
        // always loses, and lets useLastKnownLocation run again.
        if (lastLocation != null && lastLocation!!.latitude == 0.0 && lastLocation!!.longitude == 0.0)
            lastLocation = null
    }

    /**
     * saveLocation runs before dispatch so callbacks read the new fix through getCurrentLatLng.
     * timeoutTask is then dropped because it is no longer needed. A pending fallbackTask stays
     * posted and later finds an empty queue.
     */
    override fun onLocationChanged(location: Location) {
        val isBetterLocation = isBetterLocation(location, lastLocation)
        Logger.debug(TAG, "onLocationChanged { new: " + location + ", current: " + lastLocation + ", better: " + isBetterLocation)

        if (!isBetterLocation) return

        saveLocation(location)
        hasLocationUpdate = true
        dispatchPendingCallbacks()

        if (timeoutTask != null) {
            ApplicationLoader.handler.removeCallbacks(timeoutTask)
            timeoutTask = null
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        // NOOP
    }

    override fun onProviderEnabled(provider: String) {
        Logger.debug(TAG, "onProviderEnabled { provider=" + provider + " }")
    }

    override fun onProviderDisabled(provider: String) {
        Logger.debug(TAG, "onProviderDisabled { provider=" + provider + " }")
    }

    /**
     * Each event replaces one of the two arrays, and the heading is recomputed from the latest of
     * both before being broadcast.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues = sensorEvent.values
        if (sensorEvent.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
            magnetometerValues = sensorEvent.values

        updateOrientation(accelerometerValues, magnetometerValues)
        broadcastSensor()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {

        /**
         * LOCATION_MODE 0 is LOCATION_MODE_OFF; a missing setting counts as disabled.
         */
        fun isLocationEnabled(context: Context): Boolean {
            try {
                return Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != 0
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return false
            }
        }

        /** The server can be asked about places around: signed in and online. */
        @JvmStatic
        fun canQuery(context: Context): Boolean = UserConfig.hasAccessToken() && NetworkUtils.isConnected(context)

        fun hasFineLocationPermission(context: Context) = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        private val TAG = LocationService::class.java.simpleName

        @SuppressLint("StaticFieldLeak")
        var instance: LocationService? = null

        @JvmStatic
        fun getService(context: Context): LocationService {
            var service = instance
            if (service == null) {
                synchronized(this) {
                    service = instance
                    if (service == null) {
                        service = LocationService(context.applicationContext)
                        instance = service
                    }
                }
            }
            return service!!
        }

        @JvmStatic
        fun checkPermissionAndStart(activity: Activity, callback: Consumer<LocationService>?) {
            val service = getService(activity)
            val isGranted = PermissionRequest2.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            Logger.info(TAG, "checkPermissionAndStart isGranted:" + isGranted + " instance:" + service)
            if (isGranted) {
                activity.runOnUiThread { service.startTracking(Mode.FOREGROUND) }
                if (callback != null)
                    callback.accept(service)
            } else {
                service.lastLocation = null
                if (callback != null)
                    callback.accept(null)
            }
        }

        /**
         * Asks for the location permission when it isn't granted yet, first explaining why
         * (titleRes, contentRes); then starts the service and hands it to callback (null when
         * refused). required: whether the caller can't go on without it.
         */
        @JvmStatic
        fun requestService(activity: Activity, titleRes: Int, contentRes: Int, required: Boolean, callback: Consumer<LocationService>?) {
            if (PermissionRequest2.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                checkPermissionAndStart(activity, callback)
                return
            }
            // OK starts the system permission request. Whatever its outcome,
            // checkPermissionAndStart runs again and hands over null if permission is still
            // denied. Cancel and back both hand over null.
            AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(contentRes)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    PermissionRequest2(activity).addPermission(Manifest.permission.ACCESS_FINE_LOCATION, contentRes, required)
                        .request { _, _ -> checkPermissionAndStart(activity, callback) }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback?.accept(null) }
                .setOnCancelListener { callback?.accept(null) }
                .show()
        }

        /**
         * Sends the user to the system location settings; the outcome is not tracked here.
         */
        fun showEnableLocationDialog(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.turn_on_location_services)
                .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        dialog.dismiss()
                    })
                    .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                .create()
                .show()
        }

        /** Checks both location's coordinates params for equality.  */
        private fun isSameLocation(l1: Location, l2: Location): Boolean {
            // Exact double comparison, so the smallest change in either coordinate counts as a
            // different place.
            return l1.latitude == l2.latitude && l1.longitude == l2.longitude
        }
    }
}
