package com.talrato.placey.ui.biz.view;

import android.os.Bundle;
import android.view.View;

import com.talrato.app.logging.Logger;
import com.talrato.placey.R;
import com.talrato.placey.map.zoom.ZoomLevels;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.GeoUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Map fragment that forwards map readiness and settled camera positions to a single MapListener.
 */
public class BusinessAreaMapFragment extends i implements OnMapReadyCallback, GoogleMap.b, GoogleMap.c_3 {
	private static final String TAG = BusinessAreaMapFragment.class.getSimpleName();
	private GoogleMap googleMap;
	private MapListener mapListener;

	public interface MapListener {
		public void onMapReady();

		public void onCameraSettled(LatLng position);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Every camera method below is a no-op until this field is set here.
		googleMap = map;
		
		map.a(20.0F);
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
		
        map.e().d(false);
        map.e().e(false);
        map.e().b(false);
        map.e().f(false);
        map.e().h(false);
        map.e().i(false);

		map.a(false);
		map.b(false);
		
		map.a((GoogleMap.b) this);
		map.a((GoogleMap.c_3) this);

		// The call runs only when LocationService allows location access. A SecurityException is
		// printed rather than rethrown, so map setup still finishes.
		try {
			if (LocationService.canAccessLocation(getContext()))
				map.c(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		// The listener is notified last, after all map settings above have been applied.
		if (mapListener != null)
			mapListener.onMapReady();
	}
	
	public void animateCenter(LatLng location) {
		if (googleMap != null)
			googleMap.a(CameraUpdateFactory.newLatLng(location));
	}
	
    public void moveCameraWithZoom(LatLng location, int zoomLevel) {
		Logger.debug(TAG, "centerLocation: " + location + ", " + zoomLevel);
    	// The zoomLevel passes through ZoomLevels.toZoom before it reaches the map.
    	if (googleMap != null)
			googleMap.b(CameraUpdateFactory.newLatLngZoom(location, ZoomLevels.toZoom(zoomLevel)));
    }

    public void setBoundaryCenter(LatLng place) {
		Logger.debug(TAG, "setBoundaryCenter: " + place);
    	if (googleMap != null) {
    		googleMap.a(GeoUtils.boundsAround(place, 1000.0));
    	}
    }

	public void setMapListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		a(this);
	}

	public void setZoomLevel(int zoomLevel) {
		if (googleMap != null)
			googleMap.a(CameraUpdateFactory.b(ZoomLevels.toZoom(zoomLevel)));
	}
	
	@Override
	public void j() {
		Logger.debug(TAG, "onCameraMove ...");
	}

	@Override
	public void k() {
		Logger.debug(TAG, "onCameraIdle ...");
		// googleMap is used without a null check, so this relies on onMapReady having run first.
		if (mapListener != null)
			mapListener.onCameraSettled(googleMap.b().a);
	}
}
