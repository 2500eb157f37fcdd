// Stand-in for the Google Maps add-on's Overlay: something drawn over the map that may take touches
// and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
