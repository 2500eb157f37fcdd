// Stand-in for the Google Maps add-on's Projection between screen pixels and points on the map.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);
}
