// Stand-in for Google Maps' GoogleMap: no map is drawn; it keeps the map type, the markers and the camera
// it is given and the listeners set on it, and reports itself loaded as soon as it is asked.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraUpdate camera;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** There are no tiles to wait for: the callback is posted to the main thread and runs once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** The markers added so far, oldest first (not in the real API: for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The last camera update given to moveCamera, or null (not in the real API: for tests). */
    public CameraUpdate getCameraUpdate() {
        return camera;
    }

    /**
     * Test hook (not in the real API): delivers a location fix to the my-location change listener,
     * as the map would when my-location is enabled. Returns false when nothing received it.
     */
    public boolean simulateMyLocationChange(Location location) {
        if (!myLocationEnabled || myLocationChangeListener == null) {
            return false;
        }
        myLocationChangeListener.onMyLocationChange(location);
        return true;
    }

    /**
     * Test hook (not in the real API): a tap on the marker's info window. Returns false when no
     * listener is set or the marker is not on this map.
     */
    public boolean simulateInfoWindowClick(Marker marker) {
        if (infoWindowClickListener == null || !markers.contains(marker)) {
            return false;
        }
        infoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }
}
