// Stand-in for the Google Maps add-on's MapController: sets the zoom level and moves the center.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    // Moves the center, then runs the runnable on the UI thread once the map has been laid out.
    public void animateTo(GeoPoint point, Runnable runnable) {
        // The center jumps at once in this stub. The add-on animates the move first and runs the
        // runnable afterwards.
        mapView.setCenter(point);
        mapView.post(runnable);
    }
}
