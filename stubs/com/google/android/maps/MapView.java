// Stand-in for the Google Maps add-on's MapView. It draws no tiles: a plain background with the
// overlays' markers. It keeps a center and a zoom level and projects points with Web Mercator; a
// drag pans, a tap goes to the overlays, and the built-in zoom controls change the zoom level.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final ZoomControls zoomControls;
    // The center in world coordinates, 0 to 1 from west to east and from north to south.
    private double centerX = 0.5;
    private double centerY = 0.5;
    private int zoomLevel = 1;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    private final Projection projection = new Projection() {
        public GeoPoint fromPixels(int x, int y) {
            double worldX = centerX + (x - getWidth() / 2.0) / worldSize();
            double worldY = centerY + (y - getHeight() / 2.0) / worldSize();
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
            return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((worldX * 360 - 180) * 1E6));
        }

        public Point toPixels(GeoPoint in, Point out) {
            Point point = out != null ? out : new Point();
            point.x = (int) Math.round((worldX(in) - centerX) * worldSize() + getWidth() / 2.0);
            point.y = (int) Math.round((worldY(in) - centerY) * worldSize() + getHeight() / 2.0);
            return point;
        }
    };

    /**
     * The API key is ignored in this stub, whereas the add-on's MapView needs a valid key to load
     * its tiles.
     */
    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub takes any context, unlike the add-on, which throws IllegalArgumentException when a
     * MapView is built in a context that is not a MapActivity.
     */
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        zoomControls = new ZoomControls(context);
        zoomControls.setVisibility(View.GONE);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            public void onClick(View view) {
                setZoom(zoomLevel + 1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            public void onClick(View view) {
                setZoom(zoomLevel - 1);
            }
        });
        addView(zoomControls);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, zoomLevel);
    }

    private static double worldX(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360;
    }

    private static double worldY(GeoPoint point) {
        double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        centerX = worldX(point);
        centerY = worldY(point);
        invalidate();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return projection.fromPixels(getWidth() / 2, getHeight() / 2);
    }

    public Projection getProjection() {
        return projection;
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
        zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = zoomControls.getMeasuredWidth();
        int height = zoomControls.getMeasuredHeight();
        zoomControls.layout(right - left - width, bottom - top - height, right - left, bottom - top);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    // The overlays see each touch first; a drag past the touch slop pans, and a touch that never
    // dragged is a tap for the topmost overlay that takes it.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int index = overlays.size() - 1; index >= 0; index--) {
            if (overlays.get(index).onTouchEvent(event, this)) {
                return true;
            }
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                    < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                break;
            }
            dragging = true;
            centerX += (lastX - event.getX()) / worldSize();
            centerY += (lastY - event.getY()) / worldSize();
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
                for (int index = overlays.size() - 1; index >= 0; index--) {
                    if (overlays.get(index).onTap(point, this)) {
                        break;
                    }
                }
            }
            break;
        }
        return true;
    }
}
