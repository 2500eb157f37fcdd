// Stand-in for the Google Maps add-on's ItemizedOverlay: draws a marker for each item and turns a
// tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable marker;
    private final List<Item> populated = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
    }

    // Bounds the marker so that its bottom center stands on the item's point.
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected final void populate() {
        populated.clear();
        for (int index = 0; index < size(); index++) {
            populated.add(createItem(index));
        }
    }

    // The stand-in draws no focused marker, so there is no focus to move.
    protected void setLastFocusedIndex(int index) {
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Item item : populated) {
            Point point = mapView.getProjection().toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(point.x, point.y);
            // Every item gets the default marker, and the shadow pass is ignored. The add-on draws
            // an item's own marker when it has one.
            marker.draw(canvas);
            canvas.restore();
        }
    }

    // The topmost marker under the tap gets it.
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        for (int index = populated.size() - 1; index >= 0; index--) {
            Point at = mapView.getProjection().toPixels(populated.get(index).getPoint(), null);
            if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(index);
            }
        }
        return false;
    }
}
