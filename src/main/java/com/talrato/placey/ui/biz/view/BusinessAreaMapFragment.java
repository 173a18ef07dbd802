/*
 * Wraps the support map fragment for choosing a business area. onViewCreated requests the map, and
 * onMapReady later stores it, applies the raw map style and switches off compass, toolbar, indoor,
 * rotation and tilt features. It also registers camera listeners, turns on the my-location layer
 * when fine location permission is held, and tells the MapListener the map is ready. The camera
 * methods do nothing while the map is still null. When the camera stops moving, the listener
 * receives the camera's target position.
 */
package com.talrato.placey.ui.biz.view;

import android.os.Bundle;
import android.view.View;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.map.zoom.ZoomLevels;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.GeoUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class BusinessAreaMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {
	private static final String TAG = BusinessAreaMapFragment.class.getSimpleName();
	private GoogleMap googleMap;
	private MapListener mapListener;

	public interface MapListener {
		public void onMapReady();

		public void onCameraSettled(LatLng position);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		
		// Caps zoom-in at level 20.
		map.setMaxZoomPreference(20.0F);
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
		
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		
		map.setOnCameraMoveListener(this);
		map.setOnCameraIdleListener(this);

		// The permission is checked first; SecurityException is still caught because
		// setMyLocationEnabled throws it when the permission is missing at call time.
		try {
			if (LocationService.Companion.hasFineLocationPermission(getContext()))
				map.setMyLocationEnabled(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		if (mapListener != null)
			mapListener.onMapReady();
	}
	
	public void animateCenter(LatLng location) {
		if (googleMap != null)
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(location));
	}
	
    /**
     * Jumps to the location without animation, unlike animateCenter and setZoomLevel, which
     * animate.
     */
    public void moveCameraWithZoom(LatLng location, int zoomLevel) {
		Logger.debug(TAG, "centerLocation: " + location + ", " + zoomLevel);
    	if (googleMap != null)
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZoomLevels.toZoom(zoomLevel)));
    }

    public void setBoundaryCenter(LatLng place) {
		Logger.debug(TAG, "setBoundaryCenter: " + place);
    	if (googleMap != null) {
    		// Keeps the camera target inside the bounds GeoUtils.boundsAround builds around the
    		// place with an extent of 1000.0.
    		googleMap.setLatLngBoundsForCameraTarget(GeoUtils.boundsAround(place, 1000.0));
    	}
    }

	public void setMapListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onMapReady runs later, once the map is available; until then googleMap stays null.
		getMapAsync(this);
	}

	public void setZoomLevel(int zoomLevel) {
		if (googleMap != null)
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZoomLevels.toZoom(zoomLevel)));
	}
	
	@Override
	public void onCameraMove() {
		Logger.debug(TAG, "onCameraMove ...");
	}

	@Override
	public void onCameraIdle() {
		Logger.debug(TAG, "onCameraIdle ...");
		// This listener is registered only in onMapReady, so googleMap is already set when it
		// fires.
		if (mapListener != null)
			mapListener.onCameraSettled(googleMap.getCameraPosition().target);
	}
}
