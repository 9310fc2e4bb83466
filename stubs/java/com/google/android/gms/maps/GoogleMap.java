/*
 * Stand-in for Google Maps' GoogleMap (see SupportMapFragment): it records the map type, the
 * marker and the camera the app sets and shows them as text in the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final String[] TYPE_NAMES = {"", "Normal", "Satellite", "", "Hybrid"};

    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private MarkerOptions marker;
    private CameraUpdate camera;
    TextView view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        show();
    }

    public void addMarker(MarkerOptions marker) {
        this.marker = marker;
        show();
    }

    public void moveCamera(CameraUpdate camera) {
        this.camera = camera;
        show();
    }

    void show() {
        if (view != null) {
            view.setText("Map: " + TYPE_NAMES[mapType]
                    + (marker != null ? "\nMarker: " + marker.getTitle() + " at " + marker.getPosition() : "")
                    + (camera != null ? "\nCamera: " + camera : ""));
        }
    }
}
