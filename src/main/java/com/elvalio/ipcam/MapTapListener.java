/*
 * Callback for a tap on a map view at a geographic point.
 */
package com.elvalio.ipcam;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

// 地图点击事件
public interface MapTapListener {
    void onMapTap(MapView mapView, GeoPoint point);
}
